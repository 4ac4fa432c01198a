package unnamed;

import com.garlevel.niplj.codec.ImageDecoder;
import com.garlevel.niplj.io.GrowingByteStream;

/**
 * BmpDecoder : Decodes a BMP image data stream and calls the update method of ImageConsumer to compose it.
 * Also send image properties and pixel information to registered ImageConsumers
 */
public final class BmpDecoder extends ImageDecoder{
	private int bitDepth = 0, width = 0, height = 0, imageType = 0, paletteOffset = 0, xPixelsPerMeter = 0, yPixelsPerMeter = 0, bytesPerRow = 0, paddedRowBytes = 0, paletteSize = 0, compression = 0;
	private java.awt.image.ColorModel colorModel = null;
	private DrawState infoHeader = null;
	//end of variable declarations

	public BmpDecoder(BmpDecodeParam bmpParams, GrowingByteStream manager){
		super(bmpParams, manager);
		//set little endian as BMPs store data in little endian byte order
		source.setPosition(0);
		// Every multi-byte read in this decoder depends on this byte order.
		source.setLittleEndian();
	}

    @Override
    public final void finalize(){
    	super.finalize();
    	colorModel = null;
    	infoHeader = null;
    }

    @Override
    public final void decodeImage() throws CodecException{
    	//Local variable declarations
    	byte[] reds = null, greens = null, blues = null;
    	//end of local declarations

    	//read 2 byte magic ID
    	source.setPosition(0);

    	// This comparison depends on the little-endian order set in the constructor.
    	if (source.readShort() != 0x4d42){
    		throw new CodecException(-7026);
    	}

		infoHeader = new DrawState();
		readInfoHeader(infoHeader);

		//skip over the palette of indexed images
		if (infoHeader.bitCount == 1 || infoHeader.bitCount == 4 || infoHeader.bitCount == 8){
			source.setPosition(paletteOffset);
			byte[] palette = new byte[infoHeader.colorsUsed * 4];
			source.read(palette, 0, palette.length);
		}

		//image width
		this.width = infoHeader.width;
		//image height
		this.height = infoHeader.height;
		//check if dimensions are valid
		if (this.width <= 0){
	   		throw new CodecException(-7023);
		}

		// A negative height, which marks a top-down BMP, is rejected along with zero.
		if (this.height <= 0){
			throw new CodecException(-7024);
		}

		this.bitDepth = infoHeader.bitCount;
		//check if bit depth is valid
		if (this.bitDepth != 1 && this.bitDepth != 4 && this.bitDepth != 8 && this.bitDepth != 24){
			throw new CodecException(-7020);
        }

		//Compute X & Y res
		this.xPixelsPerMeter = (int)(infoHeader.xPixelsPerMeter/39.37 + 0.5);
		this.yPixelsPerMeter = (int)(this.yPixelsPerMeter/39.37 + 0.5);

		// Pixels per meter divided by 39.37 gives dots per inch, rounded, so 3780 becomes 96. A
		// zero or missing value falls back to 96.
		if (this.xPixelsPerMeter <= 0){
			this.xPixelsPerMeter = 96;
		}

		if (this.yPixelsPerMeter <= 0){
			this.yPixelsPerMeter = 96;
		}
		//compression
		this.compression = infoHeader.compression;
		//create a color model
	    //the indexed color palette, if used, immediately follows the header
		if (this.bitDepth == 1 || this.bitDepth == 4 || this.bitDepth == 8 || this.bitDepth == 24){
			//the palette size is the colors used entry, else the important colors entry, else the bit depth's maximum
			int headerPaletteSize = infoHeader.colorsUsed;
			int headerImportantColors = infoHeader.colorsImportant;

			// If neither count is given, an 8 bit image gets 1 << 8 = 256 entries. A 24 bit image
			// gets no default.
			if (headerPaletteSize != 0){
				this.paletteSize = headerPaletteSize;
			}else{
			    if (this.bitDepth != 24){
				    if (headerImportantColors != 0){
					this.paletteSize = headerImportantColors;
				    }else{
				   	this.paletteSize = 1 << this.bitDepth;
				    }
			    }
		    }

			// A palette stored with a 24 bit image is read past and dropped, leaving paletteSize
			// at 0.
			if (this.bitDepth == 24 && this.paletteSize != 0){
				source.setPosition(paletteOffset);
				byte[] junk = new byte[this.paletteSize * 4];
				source.read(junk);
			    this.paletteSize = 0;
			}else{
				reds = new byte[this.paletteSize];
				greens = new byte[this.paletteSize];
				blues = new byte[this.paletteSize];
				source.setPosition(paletteOffset);
				// read Color table
				for(int i=0; i<this.paletteSize; i++){
					// Each palette entry is four bytes: blue, green, red, then one unused byte.
					blues[i]=(byte)source.read();
					greens[i]=(byte)source.read();
					reds[i]=(byte)source.read();
					source.read();
				}
			}
		}

		if (this.bitDepth == 24){
			//create a direct color model for true color images
			this.colorModel = new java.awt.image.DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
	    }else{
		    // an indexed ColorModel will be used for 1-8 bits per sample images
		    colorModel = new  java.awt.image.IndexColorModel(this.bitDepth, this.paletteSize, reds, greens, blues);
		}

		if (this.bitDepth != 24){
			boolean isGrayImage = isGrayPalette(blues, greens, reds);

			if (isGrayImage == true){
				this.imageType = ImageConstants.GRAY + this.bitDepth;
			}else{
				this.imageType = ImageConstants.PALETTE + this.bitDepth;
			}
	        }else{
	        	this.imageType = ImageConstants.BGR;
		}
		//determine the number of bytes per row in the image data
		if (this.bitDepth == 24){
			this.bytesPerRow = (this.width * 3);
		}else{
			// Partial bytes round up. Width 3 at 1 bit gives 3/8 = 0, then 1. Width 10 at 4 bits
			// gives exactly 5.
			this.bytesPerRow = this.width * this.bitDepth/8;

			if ((this.width * this.bitDepth) % 8 != 0){
				++this.bytesPerRow;
			}
	    }
		//find padded row bytes to get next multiple of 4
		if (this.bytesPerRow % 4 == 0){
			this.paddedRowBytes = this.bytesPerRow;
		}else{
			// Rows in the file are padded to a multiple of 4 bytes, so 30 bytes become 32.
			this.paddedRowBytes = this.bytesPerRow + (4 - (this.bytesPerRow % 4));
		}
		//set the width of the image
		this.header.width = this.width;
		//set the height of the image
		this.header.height = this.height;
		//set the type of the image
		this.header.imageType = this.imageType;
		//set the X pixels per meter
		this.header.xResolution = this.xPixelsPerMeter;
		//set the Y pixels per meter
		this.header.yResolution = this.yPixelsPerMeter;
		//set the bytes per row
		this.header.bytesPerRow = this.bytesPerRow;
		//set the color model for the image
		this.header.colorModel = this.colorModel;
		//send properties to ImageConsumers
		sendProperties();

		//call helper method that decodes pixels in blocks of rows
		decodePixels();
    }

	//reads the info header that follows the 14 byte file header
	private void readInfoHeader(DrawState header){
		// Fields are read in order: size, width, height, planes (skipped), bit count, compression,
		// image size (skipped), x and y pixels per meter, colors used, colors important. A 40 byte
		// header puts the palette at 54.
		source.setPosition(14);
		//the palette follows the info header, whose size is its first field
		paletteOffset = 14 + source.readInt();
		header.width = source.readInt();
		header.height = source.readInt();
		source.readShort();
		header.bitCount = source.readShort();
		header.compression = source.readInt();
		source.readInt();
		header.xPixelsPerMeter = source.readInt();
		// This is stored straight into the field, and decodeImage converts it from there.
		yPixelsPerMeter = source.readInt();
		header.colorsUsed = source.readInt();
		header.colorsImportant = source.readInt();
	}

	private static boolean isGrayPalette(byte[] blues, byte[] greens, byte[] reds){
		for (int i = 0 ; i < blues.length ; i++){
			// XOR is nonzero exactly when two channels differ. An empty palette counts as gray.
			if ((reds[i] ^ blues[i]) != 0 || (reds[i] ^ greens[i]) != 0){
				return false;
			}
	    }
		return true;
	}

	private void decodePixels(){
		byte[] block = null;

		try{
			applyHints(14);

			// A failure flagged while applying hints stops decoding before any row is read.
			if (failed){
				throw new java.lang.Exception("Production aborted");
			}

			//get the data position in the stream, kept in the file header
			source.setPosition(10);
			// Offset 10 of the 14 byte file header holds the start of the pixel data.
			int startPos = source.readInt();
			int remainingRows = height, localIndex = 0;
			int numRows = 0;
			// send image in pieces
			while (remainingRows > 0){
	            		int rows = 0;
				//take a full block if enough rows remain, else the rest
				if (remainingRows - blockSize >= 0){
					rows = blockSize;
				}else{
					rows = remainingRows;
				}
				block = new byte[bytesPerRow * rows];

				for(int i=0;i<rows;i++){
					//move to position for reading a row, rows are stored bottom up
					source.setPosition(startPos + ((height - localIndex - i - 1)* paddedRowBytes));
					//read a row
					source.read(block, bytesPerRow * i, bytesPerRow);
				}

				numRows = numRows + rows;
				//update decremental counter with number of rows read
				remainingRows = remainingRows - rows;
				//update row index
				localIndex = localIndex + rows;
				//send rows
				if (numRows == blockSize){
					// numRows reaches blockSize only on a full block, because every block before
					// the last is full. Each full block is sent as soon as it is read.
					update(null, block);
					block = null;
					java.lang.System.runFinalization();
					java.lang.System.gc();
					numRows = 0;
				}
			}
			//if data has remained unsent, send it off
			if (numRows != 0){
				// The final block, which has fewer than blockSize rows, is sent here.
				update(null, block);
				java.lang.System.runFinalization();
				java.lang.System.gc();
			}
		}catch (Throwable localThrowable){
			throw BmpDecoder.<RuntimeException>rethrow(localThrowable);
		}
	}

	//rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		// The cast to T is unchecked, so a checked throwable passes out without being declared.
		// The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
