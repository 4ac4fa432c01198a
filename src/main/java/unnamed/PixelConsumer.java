/*
 * Collects an image from an ImageProducer into a raw pixel buffer: run, executed on this Thread,
 * starts production, and the producer then calls the ImageConsumer methods back. setDimensions
 * must come before setColorModel, which sizes pixels as one int per pixel for a DirectColorModel,
 * or otherwise as a packed 1, 4 or 8 bit byte array with expanded palette tables and a grayscale
 * flag. setPixels copies rows into that buffer and advances status, and imageComplete detaches the
 * consumer. Every callback does nothing once this consumer is no longer registered with the
 * producer.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class PixelConsumer extends Thread implements ImageConsumer
{
	public PixelConsumer(ImageProducer producer)
	{
		pixels = null;
		size = new Dimension();
		scanline = 0;
		bitsPerPixel = 0;
		nResX = 96;
		nResY = nResX;
		paletteSize = 0;
		redTable = null;
		greenTable = null;
		blueTable = null;
		status = 0;
		ready = false;
		complete = false;
		grayscale = false;
		this.producer = producer;
		props = null;
		model = null;
		hints = 0;
		progressive = false;
		pending = false;
		nHeightOffset = 0;
		nCumulativeDelta = 0;
		status_disp = null;
		msgLoading = null;
		msgInit = null;
	}

	@Override
	public void run()
	{
		try
		{
			producer.startProduction (this);
		}
		catch (OutOfMemoryError error)
		{
			// Ask for finalization and collection to reclaim memory, then rethrow so the failure
			// still reaches the thread.
			System.runFinalization();
			System.gc();
			throw error;
		}
	}

	public synchronized void imageComplete(int done)
	{
		// Only the first terminal status counts: errors and aborts end without touching status, a
		// finished frame or image sets status to the full height, and any other code returns early
		// and keeps the consumer registered.
		if (complete)
			return;
		switch (done)
		{
			case IMAGEERROR:
			case IMAGEABORTED:
				complete = true;
				break;
			case STATICIMAGEDONE:
			case SINGLEFRAMEDONE:
				complete = true;
				if (size != null)
				{
					status = size.height;
				}
				else
				{
					status = 0;
				}
				break;
			default:
				return;
		}
		producer.removeConsumer (this);
	}

	public void setColorModel(ColorModel model)
	{
		if (!producer.isConsumer (this))
			return;
		this.model = model;
		try
		{
			if (model instanceof DirectColorModel)
			{
				bitsPerPixel = 24;
				colorModel = (DirectColorModel) model;
				pixels = new int[size.width * size.height];
				scanline = size.width;
			}
			else
			{
				IndexColorModel indexColorModel = (IndexColorModel) model;
				paletteSize = indexColorModel.getMapSize();
				byte components[] = new byte[paletteSize];
				blueTable = new int[components.length];
				greenTable = new int[components.length];
				redTable = new int[components.length];
				indexColorModel.getBlues (components);
				expandPalette (components, blueTable);
				indexColorModel.getGreens (components);
				expandPalette (components, greenTable);
				indexColorModel.getReds (components);
				expandPalette (components, redTable);
				if (paletteSize <= 2)
				{
					bitsPerPixel = 1;
					scanline = size.width + 7 >> 3;
				}
				else if (paletteSize <= 16)
				{
					bitsPerPixel = 4;
					scanline = size.width + 1 >> 1;
				}
				else if (paletteSize <= 256)
				{
					bitsPerPixel = 8;
					scanline = size.width;
				}
				pixels = new byte[scanline * size.height];
			}
			try
			{
				// The palette is grayscale when every entry has equal red, green and blue
				if (bitsPerPixel != 24)
				{
					int i = 0;
					do
					{
						if (i >= paletteSize)
						{
							grayscale = true;
							break;
						}
						// XOR is zero only for equal values; reaching the end, including with an
						// empty palette, means grayscale.
						if ((redTable[i] ^ blueTable[i]) == 0 && (redTable[i] ^ greenTable[i]) == 0)
						{
							i++;
						}
						else
						{
							grayscale = false;
							break;
						}
					}
					while (true);
				}
				else
				{
					grayscale = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (OutOfMemoryError outofmemoryerror)
		{
			// Detach from the producer and drop the buffers through finalize before rethrowing;
			// ready stays false.
			System.runFinalization();
			System.gc();
			producer.removeConsumer (this);
			try
			{
				finalize();
			}
			catch (Throwable throwable)
			{
			}
			throw outofmemoryerror;
		}
		ready = true;
	}

	public void setDimensions(int width, int height)
	{
		if (!producer.isConsumer (this))
			return;
		try
		{
			size.width = width;
			// The previous height is kept as nHeightOffset and added to status by setPixels; the
			// first call saves the initial 0.
			nHeightOffset = size.height;
			size.height = height;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			producer.removeConsumer(this);
		}
		if (model != null)
			ready = true;
	}

	public void setHints(int flags)
	{
		if (!producer.isConsumer (this))
			return;
		hints = flags;
		// Flag 1 is ImageConsumer.RANDOMPIXELORDER; with it set, setPixels stops advancing status.
		if ((hints & 1) != 0)
		{
			progressive = true;
		}
	}

	public void setProperties(Hashtable props)
	{
		if (!producer.isConsumer (this))
			return;
		// Resolution floor: 96 dpi, or 72 on screens at most 640 pixels wide.
		int minDpi = 96;
		if (Toolkit.getDefaultToolkit().getScreenSize().width <= 640)
			minDpi = 72;
		Object obj;
		// A producer-supplied ImageConstants under Properties keeps its own values with
		// resolutions raised to the floor; otherwise one is built from the current size, scanline,
		// detector DPI and color model.
		if ((obj = props.get ("Properties")) != null)
		{
			if (obj instanceof ImageConstants)
				this.props = (ImageConstants) obj;
			this.props.xResolution = this.props.xResolution >= minDpi ? this.props.xResolution : minDpi;
			this.props.yResolution = this.props.yResolution >= minDpi ? this.props.yResolution : minDpi;
			nResX = this.props.xResolution;
			nResY = this.props.yResolution;
			return;
		}
		else
		{
			this.props = new ImageConstants();
			this.props.width = size.width;
			this.props.height = size.height;
			this.props.bytesPerRow = scanline;
			nResX = ImageFormatDetector.DPI_X >= minDpi ? ImageFormatDetector.DPI_X : minDpi;
			nResY = ImageFormatDetector.DPI_Y >= minDpi ? ImageFormatDetector.DPI_Y : minDpi;
			this.props.xResolution = nResX >= minDpi ? nResX : minDpi;
			this.props.yResolution = nResY >= minDpi ? nResY : minDpi;
			this.props.colorModel = model;
			// colorModel is only set for direct models; indexed images get their bit depth plus
			// the GRAY or PALETTE constant, e.g. 8 + GRAY for an 8-bit gray palette.
			if (colorModel == null)
				this.props.imageType = bitsPerPixel +
								(grayscale ?
								ImageConstants.GRAY :
								ImageConstants.PALETTE);
			else
				this.props.imageType = ImageConstants.TRUE_COLOR;
			return;
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
	{
		if (!producer.isConsumer (this))
			return;
		int srcOffs = off;
		// Rows start at y*scanline + x ints; the source steps by scansize and the destination by
		// scanline.
		int dstOffs = y * scanline + x + nCumulativeDelta;
		for (int row = 0; row < h; row++)
		{
			try
			{
				if (this.pixels != null)
					System.arraycopy (pixels, srcOffs, this.pixels, dstOffs, w);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			srcOffs += scansize;
			dstOffs += scanline;
		}
		// status becomes the last row delivered plus the height offset: y 10 and h 5 give 15 when
		// there is no offset.
		if (!progressive)
			status = y + h + nHeightOffset;
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
	{
		if (!producer.isConsumer (this))
			return;
		int srcOffs = off;
		// x becomes a byte offset by bit depth: at 4 bits, x 3 gives 12>>3 = byte 1, and each row
		// copies w*bits rounded up to bytes, so w 5 copies 3.
		int dstOffs = y * scanline + (x * bitsPerPixel >> 3) + nCumulativeDelta;
		for (int row = 0; row < h; row++)
		{
			try
			{
				System.arraycopy (pixels, srcOffs, this.pixels, dstOffs, w * bitsPerPixel + 7 >> 3);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			srcOffs += scansize;
			dstOffs += this.scanline;
		}
		if (!progressive)
			status = y + h + nHeightOffset;
	}

	@Override
	public void finalize()
		throws Throwable
	{
		redTable = null;
		greenTable = null;
		blueTable = null;
		pixels = null;
		colorModel = null;
		size = null;
		super.finalize();
	}

	/**
	 * Widens signed bytes to 0-255, so -1 becomes 255.
	 */
	private static void expandPalette(byte components[], int table[])
	{
		for (int i = 0; i < components.length; i++)
			table[i] = components[i] & 0xff;

	}

	/**
	 * int[] for direct color models, packed byte[] for indexed ones; null until setColorModel.
	 */
	public Object pixels;
	public Dimension size;
	public int scanline;
	public int bitsPerPixel;
	private int nResX;
	private int nResY;
	public int paletteSize;
	public int redTable[];
	public int greenTable[];
	public int blueTable[];
	public DirectColorModel colorModel;
	public volatile int status;
	private volatile boolean ready;
	private volatile boolean complete;
	public boolean grayscale;
	private ImageProducer producer;
	public ImageConstants props;
	public ColorModel model;
	private int hints;
	private boolean progressive;
	private boolean pending;
	private int nHeightOffset;
	private int nCumulativeDelta;
	private MessageDialog status_disp;
	private String msgLoading;
	private String msgInit;
}
