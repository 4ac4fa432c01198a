/*
 * Reads the image file directory of a TIFF stream, checks its tags and turns them into the shared
 * header (size, resolution, row length, color model, image type), then decodes the pixel data
 * strip by strip. The constructor reads the directory offset and leaves the source positioned
 * there. decodeImage fills local tag values and instance fields, then calls computeStripLayout,
 * sendProperties and decodeStrips in that order, because decoding needs the per-strip row counts,
 * offsets and byte counts found during tag parsing. Uncompressed strips are copied here into a
 * block buffer and sent with update once blockSize rows are collected; compressed strips go to a
 * fax, LZW or PackBits decoder chosen by the compression code.
 */
package unnamed;

import com.garlevel.niplj.codec.ImageDecoder;
import com.garlevel.niplj.io.GrowingByteStream;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TiffImageDecoder extends ImageDecoder {

	/**
	 * Compression code from the directory; defaults to 1 when the tag is absent, and is changed
	 * from 3 to 8 when the T4 options ask for 2D coding.
	 */
	private int compression = 0;
	private int photometric = 0;
	/**
	 * Bit order inside each byte, 1 or 2; 2 is accepted only for 1-bit images. It is passed on to
	 * every strip decoder.
	 */
	public int fillOrder = 0; 
	/**
	 * stripCount is the number of strip offsets. bitsPerSample holds the whole pixel depth rather
	 * than a per-sample value: it is 24 whenever there are three or more samples per pixel.
	 */
	private int stripCount = 0, rowsPerStrip = 0, bitsPerSample = 0; 
	/**
	 * Predictor defaults to 1 and is consumed only by the LZW decoder.
	 */
	private int predictor = 1, width, height;
	/**
	 * stripLayout holds two ints per strip: the first row of the strip and its row count.
	 */
	private int[] stripOffsets=null, stripByteCounts=null, stripLayout=null; 
	/**
	 * extraSamples counts samples per pixel beyond three.
	 */
	private int ifdOffset = 0, extraSamples = 0;
    
  // Constructor ---------------------------------------------------------------
  
  public TiffImageDecoder(ImageDecodeParam param, GrowingByteStream byteStream) {
    super(param, byteStream);
    // The offset is read with the format from the decode parameters.
    ifdOffset = TiffReader.readIfdOffset(this.source, param.getFormat());
    this.source.setPosition(ifdOffset);
  }

  // Overridden methods --------------------------------------------------------

  /**
   * Called by garbage collector before this instance is removed. Releases
   * memory being held.
   */
  @Override
  public final void finalize() {
    super.finalize();
    // Drop the strip arrays so they can be collected along with the decoder.
    stripOffsets=null;
    stripByteCounts=null;
    stripLayout=null;
  }

  /**
   * Interprets header fields and decodes image pixels.
   */
  @Override
  public final void decodeImage() throws CodecException {
    // go to the position of the image file directory
    if (ifdOffset == 0) {
    	// When the stored offset is zero, the directory offset is read again, this time with
    	// format argument 1.
    	this.source.setPosition(TiffReader.readIfdOffset(this.source, 1));
    }
    else
    	this.source.setPosition(ifdOffset);

	try{
    try { // fetch all needed tags
      int[] intArray;
      byte[] redLUT = null, greenLUT = null, blueLUT = null;
      TypedValue widthValue = null, heightValue = null, bitsValue = null, compValue = null; 
      TypedValue photoValue = null, stripOffValue = null, fillOrderValue = null, sppValue = null;
      TypedValue rpsValue = null, stripByteValue = null, xresValue = null, yresValue = null; 
      TypedValue resUnitValue = null, t4Value = null, colorMapValue = null; 
      TypedValue predictValue = null, tileWidthValue = null, tileHeightValue = null;
      TypedValue tileOffsetValue = null, tileSizeValue = null, valueTag = null; 
      // TagTable reads entries from the current source position, so the seek above must come
      // first. Only the tag id decides which variable gets each entry; tags with ids not listed
      // below are ignored.
      TagTable tagTable = new TagTable(this.source); 
  	  Hashtable table = tagTable.getEntries();
      Enumeration e = table.elements();
      
      while(e.hasMoreElements()) {
    	valueTag = (TypedValue) e.nextElement();
        switch (valueTag.tagId) {
          case 256: widthValue = valueTag; break;
          case 257: heightValue = valueTag; break;
          case 258: bitsValue = valueTag; break; 
          case 259: compValue = valueTag; break;
          case 262: photoValue = valueTag; break;
          case 273: stripOffValue = valueTag; break;
          case 266: fillOrderValue = valueTag; break;
          case 277: sppValue = valueTag; break;
          case 278: rpsValue = valueTag; break;
          case 279: stripByteValue = valueTag; break;
          case 282: xresValue = valueTag; break;
          case 283: yresValue = valueTag; break;
          case 296: resUnitValue = valueTag; break;
          case 320: colorMapValue = valueTag; break; 
          case 292: t4Value = valueTag; break;
          case 317: predictValue = valueTag; break;
          case 322: tileWidthValue = valueTag; break;
          case 323: tileHeightValue = valueTag; break;
          case 324: tileOffsetValue = valueTag; break;
          case 325: tileSizeValue = valueTag; break;
        }
      }
      
	  // Width and height are the only tags whose absence is always fatal; missing resolution tags
	  // get a default rational of 96 over 1.
	  if(widthValue == null || heightValue == null)
	    throw new CodecException("NGIM_ERR_IFD_DIMRES");
	  else{
	    // A synthesized rational of 96/1, so the resolution code below can read data as int[] in
	    // every case.
	    if(xresValue == null){
          xresValue = new TypedValue();
          xresValue.tagId = 282;
          xresValue.dataType = 5;
          xresValue.length = 2;
          xresValue.value = -1; 
          intArray = new int[2];
          intArray[0] = 96;
          intArray[1] = 1;
          xresValue.data = intArray;
	    }
	    if(yresValue == null){
          yresValue = new TypedValue();
          yresValue.tagId = 283;
          yresValue.dataType = 5;
          yresValue.length = 2;
          yresValue.value = -1; 
          intArray = new int[2];
          intArray[0] = 96;
          intArray[1] = 1;
          yresValue.data = intArray;
	    }
	    
        // Single-valued tags keep their number in value; multi-valued tags keep their list in
        // data.
        height = heightValue.value; width = widthValue.value;                        
	    header.width = width; header.height = height;
		if(stripOffValue == null) 
		  throw new CodecException("NGIM_ERR_IFD_STROFF");
	    stripCount = stripOffValue.length;
	    boolean hasStripInfoSet = false, isTiled = false;
	    
	    // A single strip needs nothing more. Several strips need both rows per strip and byte
	    // counts. Tiled images without strip info are rejected with their own message.
	    if(stripCount == 1)
	      hasStripInfoSet = true; 
        else
	      hasStripInfoSet = ((rpsValue != null && stripByteValue != null) ?  true : false);
	    // Find out if image is in tile format and exit
	    isTiled = (tileWidthValue != null && tileHeightValue != null && tileSizeValue != null && tileOffsetValue != null ? true : false);
	    if(!hasStripInfoSet){
	      if(isTiled)
	        throw new CodecException("NGIM_ERR_TILE_PRESENT");
	      else
	        throw new CodecException(-7006);
	    }
	    
        // find out bitsPerSample, compression and photometric type.
		if(bitsValue != null) {
		  // With three or more samples, e.g. 4, the depth becomes 24 and extraSamples becomes 1,
		  // whatever bitsValue says.
		  if(sppValue != null){
		     if(sppValue.value >= 3) {
		        bitsPerSample = 24; // pixel depth is one byte per component
		        extraSamples = sppValue.value - 3;
		     } else
		        bitsPerSample = bitsValue.value;
		  } else bitsPerSample = bitsValue.value;
		} else {
		  // No bits tag means a bilevel image.
		  bitsPerSample = 1;
		}
		if(bitsPerSample != 1 && bitsPerSample != 4 && bitsPerSample != 8 && bitsPerSample != 24){
          throw new CodecException("NGIM_ERR_IFD_BTSPP");
        }
        compression = compValue != null ? compValue.value : 1; // uncompressed when the tag is left out
        // The accepted codes are exactly those decodeStrips builds a decoder for: 1, the fax codes
        // 2 to 4, 5 for LZW and 32773 for PackBits.
        if(compression != 1 && compression != 2 && compression != 3
        	&& compression != 4 && compression != 5 && compression != 32773) {
          throw new CodecException("NGIM_ERR_IFD_COMP"); // unsupported compression type
        }
        // fax compression methods are handled only if bpp is 1.
        if(bitsPerSample != 1 && ( compression == 2 || compression == 3 || compression == 8 || compression == 4)) {
          throw new CodecException("NGIM_ERR_IFD_COMP"); // unsupported compression type
        }

        // calculate resolutions.
	    int resUnit = 0, xNum=0, xDen=0, yNum=0, yDen=0;
		// Unit 2 uses the ratio as dots per inch. Any other unit multiplies by 2.54 and rounds:
		// 118/1 gives (int)(118*2.54+0.5) = 300.
		if(resUnitValue != null)
		  resUnit = resUnitValue.value;
		else
		  resUnit = 2; 
		intArray = (int[]) xresValue.data;
		xNum = intArray[0]; xDen=intArray[1];
		intArray = (int[]) yresValue.data;
		yNum = intArray[0]; yDen=intArray[1];
		// Zero parts are replaced, so the divisions below never divide by zero and a zero
		// numerator never yields resolution 0.
		if(xNum==0) xNum = 96;
		if(yNum==0) yNum = 96;
		if(xDen==0) xDen = 1;
		if(yDen==0) yDen = 1;
		if(resUnit == 2){
		  // Integer division truncates, e.g. 301/2 gives 150.
		  header.xResolution = xNum/xDen;
		  header.yResolution = yNum/yDen;
		}else{
		  xNum = (int)((double)xNum/xDen * 2.54 + 0.5);
		  header.xResolution = (xNum);
		  yNum = (int)((double)yNum/yDen * 2.54 + 0.5);
		  header.yResolution = (yNum);
		}

        // calculate scan line offset. bpp is one byte per component. 
        switch (bitsPerSample) {
          // Rows are byte aligned. For width 10, 1-bit rows take (10+7)>>3 = 2 bytes, 4-bit rows
          // take (10+1)>>1 = 5 bytes, and 24-bit rows take 30 bytes.
          case 1: header.bytesPerRow = (width+7)>>3; break;
          case 4: header.bytesPerRow = (width+1)>>1; break;
          case 8: header.bytesPerRow = width; break;
          case 24: header.bytesPerRow = width*3; break; 
        }
        
        // If stripByteValue is null then image is single strip, so derive its byte count from the strip offset 
		if(stripByteValue == null) {
          // Without byte counts only a single strip can be decoded, and its length is everything
          // from the strip offset to the end of the stream.
          if(stripCount != 1)
            throw new CodecException(-7006);
          
          if(stripOffValue != null){
            stripByteValue = new TypedValue();
            stripByteValue.tagId = 279;
            stripByteValue.dataType = stripOffValue.dataType;
            stripByteValue.length = 1;
            // no. of bytes in a strip = total size of tiff file  - starting offset of strip
            stripByteValue.value = this.source.getCapacity() - stripOffValue.value;
            stripByteValue.data = null; 
          }else
            throw new CodecException("NGIM_ERR_IFD_STROFF");
		}

        // enables t4option (1D/2D)
		if(t4Value != null && compression == 3) {
          // Only the low three option bits are allowed; any higher bit rejects the image. Bit 0
          // switches compression to 8, which decodeStrips sends to the 2D fax decoder with
          // end-of-line codes.
          if ((t4Value.value & ~7) > 0) {
            throw new CodecException("NGIM_ERR_NOT_DEF");
          } else {
        	// enable 2D-encoding
            if((t4Value.value & 1) > 0) 
              compression = 8;
          }
		}

        // set fill order
		if(fillOrderValue != null){
          fillOrder = fillOrderValue.value;
		  // Fill order 2 is accepted only for 1-bit images, and values above 2 are always
		  // rejected.
		  if(fillOrder == 2 && bitsPerSample != 1 || fillOrder > 2)
            throw new CodecException("NGIM_ERR_IFD_FillOrder");
		} else {
		  fillOrder = 1;
		}
        
        // set photometric value
        photometric = photoValue != null ? photoValue.value : 0;
      
        // predictor					
        if(predictValue != null)
          predictor = predictValue.value;      

        // Calculating Rows per strip
		if(stripCount == 1){
			// A rows-per-strip of -1, or one larger than the height, is clamped to the height, so
			// the single strip holds the whole image.
			if(rpsValue == null){
			  rowsPerStrip = this.height;
			} else {
			  rowsPerStrip = rpsValue.value;
			  if(rowsPerStrip==-1 || rowsPerStrip>this.height)
			    rowsPerStrip = this.height;
  		    }
		} else
		  rowsPerStrip = rpsValue.value;
		
        stripOffsets = new int[stripCount];
        stripByteCounts = new int[stripCount];
        // A single strip takes its offset and count from the value fields. Several strips replace
        // the arrays just allocated with the tag data arrays.
        if(stripCount == 1){
          stripOffsets[0] = stripOffValue.value;			
          if(stripByteValue == null)
            stripByteCounts[0] = this.source.getCapacity() - stripOffsets[0];
		  else
            stripByteCounts[0] = stripByteValue.value;
		}else{
          stripOffsets = (int[]) stripOffValue.data;
          stripByteCounts = (int[]) stripByteValue.data;
		}
		// Setting color palette
		if(photometric == 2) {
		  // Photometric 2 is read as packed 24-bit RGB with red in the high byte.
		  header.colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		  header.imageType = ImageConstants.RGB;
		}else{
		  // The red table is sized for the full depth, e.g. 256 entries for 8 bits. When a color
		  // map is present, numColors becomes a third of its length.
		  int numColors = 1 << bitsPerSample;
		  redLUT = new byte[numColors]; 
		  intArray = null;
		  if(colorMapValue != null){
		    intArray = ((int[]) colorMapValue.data);
		    numColors = (colorMapValue.length/3);
		  }

		  // Start filling palette with rgb value
		  if(bitsPerSample == 1){
            // Fax-coded images swap photometric 0 and 1, so the two-entry table below is built for
            // the opposite mapping.
            if(compression == 4 || compression == 3 || compression == 8 || compression == 2) {
              photometric = 1 - photometric; // reverse black and white
            }
            if(colorMapValue != null){
              int index = 0; 
              greenLUT = new byte[numColors];blueLUT = new byte[numColors];
              // Color map entries are 16-bit and stored as all reds, then all greens, then all
              // blues. The high byte of each entry becomes the table entry, e.g. 0xFF00 becomes
              // 0xFF.
              for(int i=0; i<numColors; i++) {
		        redLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
              }
              for(int i=0; i<numColors; i++) {
		        greenLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
              } 
              for(int i=0; i<numColors; i++) {
                blueLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
              }
              header.imageType = ImageConstants.PALETTE_1; 
		    } else {
              // Photometric 1 maps 0 to black and 1 to white, and 0 maps them the other way round.
              // All three tables share one array because gray needs equal components.
              if(photometric == 1) {
                redLUT[0] = (byte)0x0; redLUT[1] = (byte)0xFF;
              } else if(photometric == 0){
                redLUT[0] = (byte)0xFF; redLUT[1] = (byte)0x0;
              }
              greenLUT = redLUT; blueLUT = redLUT;
              header.imageType = ImageConstants.BILEVEL; 
            }
	      }else if(bitsPerSample == 4 || bitsPerSample == 8) {
              // Palette images read the color map in the same three-block order as the 1-bit case.
              if(photometric == 3){
                if(bitsPerSample == 4)
                  header.imageType = ImageConstants.PALETTE_4;
                else
  		          header.imageType = ImageConstants.PALETTE_8;
                int index = 0;
		        greenLUT = new byte[numColors];blueLUT = new byte[numColors];
                for(int i=0; i<numColors; i++)
                  redLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
  		     	for(int i=0; i<numColors; i++)
                  greenLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
                for(int i=0; i<numColors; i++)
                  blueLUT[i] = (byte) (intArray[index++] >>> 8 & 0xFF);
              } else if(photometric == 1) {
                // The gray ramp comes from the ascending BitReverse tables for photometric 1 and
                // the descending ones for 0; the three tables again share one array.
                if(bitsPerSample == 4){
                  for(int i= 0; i<numColors; i++)
                    redLUT[i] = (byte) BitReverse.ascending4[i];
                  header.imageType = ImageConstants.GRAY_4;
                }else {
                  for(int i= 0; i<numColors; i++)
                    redLUT[i] = (byte) BitReverse.ascending8[i];
		          header.imageType = ImageConstants.GRAY_8;
                }  
                greenLUT = redLUT; blueLUT = redLUT;
              } else if(photometric == 0){
                if(bitsPerSample == 4){
                  for(int i= 0; i<numColors; i++)
                    redLUT[i] = (byte) BitReverse.descending4[i];
                  header.imageType = ImageConstants.GRAY_4;
                } else {
                  for(int i= 0; i<numColors; i++)
                    redLUT[i] = (byte) BitReverse.descending8[i];
		          header.imageType = ImageConstants.GRAY_8;
                }
                greenLUT = redLUT; blueLUT = redLUT;
              } else 
                throw new CodecException("NGIM_ERR_IFD_PALETTE");
	      }
          // Every non-RGB path ends here with an indexed model over numColors entries.
          header.colorModel = new IndexColorModel(bitsPerSample, numColors, redLUT, greenLUT, blueLUT);
		}
	  }
    }catch (CodecException ae) {
      throw ae;
    }
	}catch (Exception ex) {
      // Any other failure is printed and rethrown as a CodecException carrying its text, so
      // callers see a single exception type.
      System.out.println("Exception is : " + ex.toString());
      throw ex instanceof CodecException ? (CodecException) ex : new CodecException(ex.toString());
    }
    // The order matters: the layout needs rowsPerStrip and stripCount from parsing, and
    // decodeStrips reads the layout.
    computeStripLayout();
    sendProperties();
    decodeStrips();
  }

  // Private methods -----------------------------------------------------------
  
  private void decodeStrips() throws CodecException {
	// Each decoder is created once per image and reused for every strip; blockSize rows make up
	// one output block.
	try{
      FaxDecoder faxDecoder = null;
      LzwDecoder lzwDecoder = null;
      PackBitsDecoder packBitsDecoder = null;
      byte[] bits = null, quantum = null;
      
      applyHints(14);
      
      switch(compression){
        case 1: 
     	  // Uncompressed data collects blockSize rows in bits. With extra samples, raw pixels land
     	  // first in quantum at (3 + extraSamples) bytes each.
     	  bits = new byte[this.header.bytesPerRow * blockSize]; 
   	      if(extraSamples > 0)
   	        quantum = new byte[(3 + extraSamples) * width * blockSize];
          break;
        case 2:
        case 3:
        case 4:
        case 8:	 
      	  faxDecoder = new FaxDecoder(this, this.header.bytesPerRow, blockSize, this.header.height, fillOrder, compression);
      	  break;
        case 5:
          if (extraSamples > 0)
          	lzwDecoder = new LzwDecoder(this, bitsPerSample, this.header.bytesPerRow, blockSize, this.header.height, predictor, fillOrder, extraSamples);
          else
        	lzwDecoder = new LzwDecoder(this, bitsPerSample, this.header.bytesPerRow, blockSize, this.header.height, predictor, fillOrder);
          break;
        case 32773:
          packBitsDecoder = new PackBitsDecoder(this, bitsPerSample, blockSize, this.header.bytesPerRow, this.header.height, fillOrder);  
          break;
      }
    
      int index = 0, quantumIndex = 0, lineCount = 0, lines = 0;
      for(int strip=0; strip<stripCount; strip++) {
    	// The failed flag is checked before each strip, so an abort stops decoding between strips.
    	if(failed) throw new Exception("Production aborted");
        // Each strip is read from its own offset, so strips need not be contiguous.
        this.source.setPosition(stripOffsets[strip]);
        switch(compression){
          case 1: 
            // The odd slots of stripLayout hold each strip's row count.
            lines = stripLayout[(strip << 1) + 1];
          	while(lines > 0) {
              // lines to read in this pass, limited by the space left in the block
              int passRows = blockSize - lineCount >= lines ? lines : blockSize - lineCount;
              if(extraSamples > 0) {
            	this.source.read(quantum, quantumIndex, width * (3 + extraSamples) * passRows); quantumIndex += (width * (3 + extraSamples) * passRows);
				int pos = 0;
				// keep only the first three samples of each pixel
				for(int i = 0; i < (( 3+extraSamples) * this.width * blockSize ); i += 3 + extraSamples) {
				  bits[pos++] = quantum[i];
				  bits[pos++] = quantum[i+1];
				  bits[pos++] = quantum[i+2];
				}
              } else {
                this.source.read(bits, index, this.header.bytesPerRow * passRows); index += (this.header.bytesPerRow * passRows);
              } 
  			  lineCount = lineCount + passRows;
  			  lines = lines - passRows;
  			    
  			  // A full block is handed on with update, and the buffer indexes restart at zero.
  			  if(lineCount == blockSize){
  				update(null, bits);
                // re sync all parameters with initial position
                lineCount = 0; index = 0; quantumIndex = 0;
			  }
            } 
            break;
          case 2:
	        // The fax decoders get the strip's byte count, the width and the strip's row count
	        // from stripLayout. The 2D decoder with end-of-line codes below is not given a row
	        // count.
	        faxDecoder.decode1D(source, stripByteCounts[strip], this.header.width, stripLayout[(strip << 1)+1]);
	        break;	  
          case 3:
	        faxDecoder.decode1DWithEol(source, stripByteCounts[strip], this.header.width, stripLayout[(strip << 1)+1]);
	        break;
          case 4:
            faxDecoder.decode2D(source, stripByteCounts[strip], width, stripLayout[(strip << 1)+1]);
	        break;
          case 5:
            lzwDecoder.decode(source, stripByteCounts[strip]); 
	        break;
  		  case 8:
            faxDecoder.decode2DWithEol(source, stripByteCounts[strip], width);
	        break;
		  case 32773:
	        packBitsDecoder.decode(source, stripByteCounts[strip]);
	        break;
		}
	  }
      
      // Rows left from a final partial block are sent as well. Only uncompressed decoding advances
      // lineCount, so compressed images skip this step.
      if(lineCount != 0) {
        update(null, bits); // flush the lines left in the block
        System.runFinalization();
        System.gc();
  	  }
	}catch(ArrayIndexOutOfBoundsException aobe){
	  // Every failure reaches the caller as a CodecException.
	  throw new CodecException(aobe.toString());
	}catch(Exception ex){
	  throw new CodecException(ex.toString());
    }
  }

  /**
   * Splits the height into full strips of rowsPerStrip rows plus one shorter last strip. Example:
   * height 100 with 30 rows per strip gives strips starting at rows 0, 30 and 60 with 30 rows
   * each, then a last strip at row 90 with 10 rows.
   */
  private final void computeStripLayout() {
    int lastStripHeight = 0, totalStripFullLines = 0, np = 0, offset = 0;
    
    // Two slots per strip, so the array must be large enough for the computed number of strips.
    stripLayout = new int[(stripCount << 1)]; 
    // rowsPerStrip is a divisor here and must be nonzero.
    lastStripHeight = height % rowsPerStrip;
    totalStripFullLines = height / rowsPerStrip;

    for(int i = 0; i < totalStripFullLines; i++){
      np = i << 1;
      stripLayout[np] = offset;
      stripLayout[np+1] = rowsPerStrip;
      offset += stripLayout[np+1];
    }

    // After the loop np holds the last full strip's index times two, so adding 2 moves to the next
    // pair.
    if(lastStripHeight != 0) {
      np+=2;
      stripLayout[np] = offset;
      stripLayout[np+1] = lastStripHeight;
    }
  }
}
