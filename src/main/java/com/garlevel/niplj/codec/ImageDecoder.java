/*
 * Decodes an image from a growing byte stream and feeds it to AWT image consumers, so a Toolkit
 * can build an Image from it. startProduction makes the given consumer current, resets progress
 * and calls the subclass's decodeImage. Decoded row blocks then arrive through update as byte or
 * int arrays, are converted by decodeAs and the header's image type, and go to the consumer as
 * consecutive rows. sendProperties sends size, colour model and properties, and must precede
 * update so a zero blockSize is replaced. After an error the failed flag drops further blocks;
 * observers receive progress percentages.
 */
package com.garlevel.niplj.codec;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import unnamed.BitReverse;
import unnamed.CodecException;
import unnamed.ImageConstants;
import unnamed.PixelPacker;

/**
 * Abstract class for image decoders. This class implements the ImageProducer
 * Interface. Applets using this package can use an ImageDecoder as a
 * ImageProducer to create AWT images using Toolkit.createImage().
 */
public abstract class ImageDecoder extends Observable implements ImageProducer, Observer
{
    /**
     * A Hashtable for holding the Image properties.
     */
    private Hashtable properties;

    /**
     * The source data input stream.
     */
    public com.garlevel.niplj.io.GrowingByteStream source;

    /**
     * The list of consumers.
     */
    private Vector consumers;

    /**
     * Set when decoding or conversion fails; update ignores all later blocks while it is true, and
     * startProduction clears it for a new pass.
     */
    protected boolean failed = false;

    /**
     * The most-recently registered consumer.
     */
    private ImageConsumer consumer;

    /**
     * The decoding progress.
     */
    private float progress;

    /**
     * The header of the Image.
     */
    protected ImageConstants header;

    /**
     * Type in which the decoded data is delivered
     */
    private int decodeAs;

    /**
     * Own observer list, used by the overridden addObserver, deleteObserver, countObservers and
     * notifyObservers in place of the one inherited from Observable.
     */
    private Vector observers;

    /**
     * Index of the next row to send; update advances it by each block's row count and
     * startProduction resets it.
     */
    private int rowsDone;

    /**
     * Scratch buffers kept across blocks and reallocated only when a block needs more room.
     */
    private byte[] byteBuffer;

    /**
     * Holds int pixels for the byte paths that unpack RGB or BGR data.
     */
    private int[] intBuffer;

    /**
     * Set the number of rows needed to be decoded at a time
     */
    protected int blockSize;

    /**
     * Constructor
     */
    public ImageDecoder(DecodeParam p, com.garlevel.niplj.io.GrowingByteStream source)
    {
        // Only decodeAs and blockSize are read from the parameters; a blockSize of 0 means all
        // rows in one block, as set in sendProperties.
        this.source = source;
        consumers = new Vector(1, 1);
        observers = new Vector(1, 1);
        properties = new Hashtable(1);
        header = new ImageConstants();
        decodeAs = p.getDecodeAs();
        blockSize = p.getBlockSize();
    }

    /**
     * Free resources taken to decode the image
     */
    public void finalize()
    {
        // Drops references to buffers, stream and consumers when the decoder is collected.
        consumers = null;
        observers = null;
        consumer = null;

        properties = null;

        header = null;
        source = null;
        byteBuffer = null;
        intBuffer = null;

    }

    /**
     * Decodes the incoming image
     */
    public abstract void decodeImage() throws CodecException;

    /**
     * Set the ImageConsumer as the current consumer to receive pixels
     */
    public void startProduction(ImageConsumer ic)
    {
        // Pixels go only to the consumer of the most recent call; the consumers list just records
        // registrations.
        if (!isConsumer(ic))
            addConsumer(ic);

        try
        {
            // Made current before decodeImage because update writes every block to it.
            this.consumer = ic;
            failed = false;

            // Reset state for a new decoding pass
            rowsDone = 0;
            progress = 0;
            decodeImage();

            // If Image is correctly decoded await image completion
            ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
        catch (CodecException cex)
        {
            // Decoding exceptions reach the consumer as IMAGEERROR and are not rethrown to the
            // caller.
            failed = true;
            if (this.consumer != null)
                this.consumer.imageComplete(ImageConsumer.IMAGEERROR);

        }
        catch(Exception ex)
        {
            failed = true;
            if (this.consumer != null)
                this.consumer.imageComplete(ImageConsumer.IMAGEERROR);

        }
        catch (Error ex)
        {

            // Errors are reported the same way but then rethrown.
            failed = true;
            if (this.consumer != null)
                this.consumer.imageComplete(ImageConsumer.IMAGEERROR);

            // Rethrow errors such as OutOfMemoryError
            throw ex;
        }
    }

    /**
     * Resending is not supported
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }

    /**
     * Remove an ImageConsumer from the list
     */
    public void removeConsumer(ImageConsumer ic)
    {
        consumers.removeElement(ic);
    }

    /**
     * Check whether ImageConsumer is valid or not
     */
    public boolean isConsumer(ImageConsumer ic)
    {
        return consumers.contains(ic);
    }

    /**
     * Wire us up to the ImageConsumer
     */
    public void addConsumer(ImageConsumer ic)
    {
        if (!consumers.contains(ic))
        {
            consumers.addElement(ic);
        }
    }

    /**
     * Apply hints
     */
    protected final void applyHints(int hints)
    {
        // Tells the consumer pixels come top to bottom, in one pass, as whole scanlines, which
        // matches update sending complete row blocks in order.
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
                | ImageConsumer.SINGLEPASS
                | ImageConsumer.COMPLETESCANLINES);
    }

    /**
     * Send the image header and properties to the consumer.
     *
     */
    protected final void sendProperties()
    {
        // Does nothing without a header.
        if (header == null)
            return;

        try
        {
            // The header itself is published under the key "Properties", so a consumer can read it
            // back from the image properties.
            properties.put("Properties", header);

            // Set the dimensions of the Image
            consumer.setDimensions(header.width, header.height);

            // set the image Color Model
            consumer.setColorModel(header.colorModel);

            // Send image properties
            consumer.setProperties(properties);

            //Set blocksize if user does not specify painting by block
            if (blockSize == 0)
            {
                // For example, blockSize 0 with a 3300-row image becomes 3300, so update sends the
                // whole image in one call.
                blockSize = header.height; //Send all rows at once
            }
        }
        catch (OutOfMemoryError ex)
        {
            // Finalization and garbage collection run before the OutOfMemoryError is rethrown to
            // the caller.
            System.runFinalization();
            System.gc();
            throw ex;
        }
    }

    /**
     * Method will be called by Observable instance as soon as block of rows get
     * decoded
     */
    public void update(Observable o, Object arg)
    {
        // Blocks that arrive after a failure are dropped.
        if (failed) return;
        // Update Data according to Image Decode Type
        try
        {
            // The last block is trimmed to the rows left: blockSize 20 and height 50 give blocks
            // of 20, 20 and 10 rows and progress of 40, 80 and 100 percent.
            int rows = 0;
            // Sent pixels to consumer
            if ((rowsDone + blockSize) < header.height)
                rows = blockSize;
            else
                rows = header.height - rowsDone;

            // check incoming data type and decode Image accordingly
            if (arg instanceof byte[])
            {
                byte bData[] = (byte[]) arg;
                // decodeAs 0 hands packed bytes to the consumer, while 128 first expands them to
                // one byte per pixel.
                switch (decodeAs)
                {
                case 0:
                    // Packed rows are passed with a scanline length in bytes from the width: with
                    // flag bit 1 eight pixels share a byte, so width 1700 gives (1700+7)>>3 = 213;
                    // with bit 4 two pixels share a byte, so width 5 gives 3; with bit 8 each
                    // pixel is one byte.
                    if((header.imageType & 1) > 0)
                    {
                            consumer.setPixels(0, rowsDone, header.width,
                                               rows, header.colorModel, bData,
                                               0,
                                               (header.width + 7) >> 3);
                    }
                    else if ((header.imageType & 4) >0)
                    {
                        consumer.setPixels(0, rowsDone, header.width, rows, header.colorModel, bData, 0, (header.width + 1) >> 1);
                    }
                    else if ((header.imageType & 8) >
                                 0)
                    {
                        consumer.setPixels(0, rowsDone, header.width,
                                               rows, header.colorModel, bData,
                                               0, header.width);
                    }
                    else if ((header.imageType & 0x10) >0)
                    {
                        throw new CodecException("PIXELDEPTH_NOT_SUPPORTED");
                    }
                    else
                    {
                        // Remaining types are unpacked into ints with PixelPacker for RGB or BGR
                        // byte order, growing the int buffer to width times rows when it is too
                        // small.
                        if (intBuffer == null || intBuffer.length < ((header.width) * rows))
                        {
                            intBuffer = null;
                            intBuffer = new int[header.width * rows];
                        }
                        if (header.imageType == ImageConstants.RGB)
                            PixelPacker.unpackRgb(bData, 0, intBuffer, 0,(header.width * rows));
                        else if (header.imageType == ImageConstants.BGR)
                            PixelPacker.unpackBgr(bData, 0, intBuffer, 0,(header.width * rows));
                            consumer.setPixels(0, rowsDone, header.width,
                                               rows, header.colorModel,
                                               intBuffer, 0, header.width);
                    }
                    break;
                case 128:
                {
                    // Eight spare bytes are added because rows are expanded a whole source byte at
                    // a time and may run past the row end before the next row starts.
                    if (byteBuffer == null || byteBuffer.length < (header.width * rows))
                    {
                        byteBuffer = null;
                        byteBuffer = new byte[(header.width * rows) + 8];
                    }
                    if ((header.imageType & 1) > 0)
                    {
                        int k = 0;
                        // Each source byte copies the eight entries of BitReverse.bitExpansion
                        // starting at its value times 8, one output byte per pixel; after each row
                        // k jumps to the next multiple of width, so the next row overwrites
                        // padding. Example: width 10 and 2 bytes per row write 16 bytes for row 0,
                        // then row 1 starts at 10.
                        for (int i = 0; i < rows; i++)
                        {
                            for (int j = 0; j < header.bytesPerRow; j++)
                            {
                                int m = (bData[(i * header.bytesPerRow) + j] & 0xFF) << 3;

                                System.arraycopy(BitReverse.bitExpansion, m, byteBuffer, k, 8);
                                k = k + 8;
                            }
                            k = header.width * (i + 1);
                        }
                        consumer.setPixels(0, rowsDone, header.width, rows, header.colorModel, byteBuffer, 0,header.width);
                    }
                    else if ((header.imageType & 4) > 0)
                    {
                            int k = 0;
                        // Same scheme with two entries of BitReverse.nibbleExpansion per source
                        // byte: width 5 and 3 bytes per row write 6 bytes, and the next row starts
                        // at 5.
                        for (int i = 0; i < rows; i++)
                        {
                            for (int j = 0; j < header.bytesPerRow; j++)
                            {
                              int m = (bData[(i * header.bytesPerRow) + j] & 0xFF) << 1;
                              System.arraycopy(BitReverse.nibbleExpansion, m, byteBuffer, k, 2);
                              k = k + 2;
                            }
                                k = header.width * (i + 1);
                        }
                        consumer.setPixels(0, rowsDone, header.width,rows, header.colorModel, byteBuffer, 0, header.width);
                    }
                    else if ((header.imageType & 8) > 0)
                    {
                        // Bytes pass through unchanged, using the header's bytesPerRow as scanline
                        // length so any row padding is skipped.
                        consumer.setPixels(0, rowsDone, header.width, rows, header.colorModel, bData, 0, header.bytesPerRow);
                    }
                    else
                    {
                        if (intBuffer == null || intBuffer.length < ((header.width) * rows))
                        {
                            intBuffer = null;
                            intBuffer = new int[header.width * rows];
                        }
                        if (header.imageType == ImageConstants.RGB)
                        {
                            PixelPacker.unpackRgb(bData, 0, intBuffer, 0,(header.width * rows));
                        }
                        else if (header.imageType == ImageConstants.BGR)
                        {
                            PixelPacker.unpackBgr(bData, 0, intBuffer, 0,(header.width * rows));
                        }
                        consumer.setPixels(0, rowsDone, header.width, rows,header.colorModel, intBuffer, 0, header.width);
                    }
                    break;
                }

                default:
                    throw new CodecException("DECODEAS_TYPE.. not Supported");

                }
                // rowsDone advances only after the block is sent, so the next block lands directly
                // below it.
                rowsDone = rowsDone + rows;
            }
            else if (arg instanceof int[])
            {
                int iData[] = (int[]) arg;
                // Header must support integer pixel data
                if ((header.imageType & ImageConstants.TRUE_COLOR) == 0)
                {
                    throw new CodecException("INVALID DECODEASTYPE");
                }
                // Sent pixels to consumer

                switch (decodeAs)
                {
                case 0:
                case 128:
                    // Both values pass the ints through unchanged.
                    consumer.setPixels(0, rowsDone, header.width, rows,
                                         header.colorModel, iData, 0,
                                         header.width);
                    break;
                case 2:
                case 4:
                {
                    // Values 2 and 4 convert to three bytes per pixel, which is why the scanline
                    // length below is width times 3.
                    if (byteBuffer == null || byteBuffer.length < 3 * header.width * rows)
                    {
                        byteBuffer = null;
                        byteBuffer = new byte[3 * header.width * rows];
                    }
                    if (decodeAs == 2)
                    {
                        // Pack each int pixel into three bytes: red, green, blue
                        int count = header.width * rows;
                        // Length checks throw before packing; the generic catch below turns that
                        // into IMAGEABORTED.
                        if (count > iData.length)
                            throw new ArrayIndexOutOfBoundsException(count);
                        if (count * 3 > byteBuffer.length)
                            throw new ArrayIndexOutOfBoundsException(count);
                        int pos = 0;
                        for (int px = 0; px < count; px++)
                        {
                            // Bits 16-23, 8-15 and 0-7 of each int become three bytes, so
                            // 0x00336699 becomes 0x33, 0x66, 0x99.
                            byteBuffer[pos++] = (byte) (iData[px] >> 16 & 0xFF);
                            byteBuffer[pos++] = (byte) (iData[px] >> 8 & 0xFF);
                            byteBuffer[pos++] = (byte) iData[px];
                        }
                    }
                    else
                        PixelPacker.packRgb(iData, 0, byteBuffer, 0, header.width * rows);
                    consumer.setPixels(0, rowsDone, header.width, rows,
                                         header.colorModel, byteBuffer, 0,
                                         header.width * 3);
                    break;
                }
                default:
                    throw new CodecException("DECODEAS_TYPE.. not Supported");
                }
                rowsDone = rowsDone + rows;
            }
            // Set the progress variable
            progress = ((float) rowsDone) / header.height;
            // The percentage is truncated, so a third of the rows reports 33.
            int status = (int) (progress * 100);
            notifyObservers(new Integer(status));
        }catch(CodecException ex)
        {
            // The consumer gets IMAGEABORTED and later blocks are ignored; nothing is rethrown to
            // the caller of update.
            consumer.imageComplete(ImageConsumer.IMAGEABORTED);
            failed = true;

        }
        catch (Exception ex)
        {
            consumer.imageComplete(ImageConsumer.IMAGEABORTED);
            failed = true;

        }
    }

    public synchronized void addObserver(Observer o)
    {
        // Adding the same observer twice has no effect.
        if (!observers.contains(o))
            observers.addElement(o);
    }

    public synchronized int countObservers()
    {
        return observers.size();
    }

    public synchronized void deleteObserver(Observer o)
    {
        if (observers.contains(o))
            observers.removeElement(o);
    }

    public void notifyObservers(Object o)
    {
            // Unlike Observable.notifyObservers, each call notifies every observer without needing
            // setChanged, passing this decoder as the source.
            Enumeration e = observers.elements();
            while (e.hasMoreElements())
            {
                Observer ob = (Observer) e.nextElement();
                ob.update(this, o);
            }
    }

}
