/*
 * Decodes LZW-compressed image data, read from a GrowingByteStream, into rows of pixel bytes. When
 * prediction is on, it undoes horizontal differencing on each finished row. Finished rows are
 * collected in a buffer, and the Observer is notified with that buffer once bufferRowCount rows
 * are ready or the last row arrives. decode resets the dictionary and bit state on every call, but
 * rowCount and bufferedRows carry over. Successive decode calls therefore fill one image, one
 * piece at a time. readCode supplies variable-width codes, and emitByte gathers the decoded bytes
 * into rows.
 */
package unnamed;

import com.garlevel.niplj.io.GrowingByteStream;
import java.util.Observable;
import java.util.Observer;

final class LzwDecoder extends Observable
{
  /**
   * codeBits is the current code width, from 9 to 12; bitPosition counts down from 7 within
   * currentByte.
   */
  private int inputLength, codeBits, bytesRead, bitPosition, rowOffset = 0, outputCount,
    currentByte, rowBytes = 0, bitsPerPixel, usePrediction, bitOrder, rowCount = 0,
    bufferedRows, totalRows = 0, bufferRowCount = 0;

  /**
   * Holds the prefix code and the byte for the dictionary entry being built.
   */
  private int[] lastCodes = null;

  private byte[] rowBuffer = null, imageBuffer = null, stackBuffer = null;

  /**
   * Has 4096 entries, one per 12-bit code. values[0] is the prefix code and values[1] the last
   * byte, with -1 meaning unused.
   */
  private IntPair[] dictionary = null;

  private GrowingByteStream input;

  // Top-bit mask for each code width, indexed by the width in bits.
  private static final int[] topBitMasks = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 256, 512, 1024, 2048};
  /**
   * Selects one bit of currentByte by bitPosition, where 7 is the most significant bit.
   */
  private static final int[] bitMasks = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80};

  public LzwDecoder(Observer observer, int bitsPerPixel, int rowBytes, int bufferRows, int totalRows, int usePrediction, int bitOrder)
  {
    this.bitOrder = bitOrder;
    this.totalRows = totalRows;
    this.bufferRowCount = bufferRows;
    this.rowBytes = rowBytes;
    this.bitsPerPixel = bitsPerPixel;
    // Prediction is turned on only when the argument is 2.
    if(usePrediction == 2) this.usePrediction = 1;
    dictionary = new IntPair[4096];
    for(int w=0;w<4096;w++) dictionary[w] = new IntPair();
    rowBuffer = new byte[rowBytes];
    imageBuffer = new byte[rowBytes * this.bufferRowCount];
    stackBuffer = new byte[4096];
    lastCodes = new int[2];
    addObserver(observer);
  }

  private int extraChannels = 0;

  public LzwDecoder(Observer observer, int bitsPerPixel, int rowBytes, int bufferRows, int totalRows, int usePrediction, int bitOrder, int extraChannels)
  {
    this.bitOrder = bitOrder;
    this.totalRows = totalRows;
    this.bufferRowCount = bufferRows;
    this.extraChannels = extraChannels;
    if(this.extraChannels > 0)
    {
      // Each pixel grows from 3 bytes to 3 + extraChannels bytes. For example, a 30-byte row (10
      // pixels) with one extra channel becomes 40 bytes.
      this.rowBytes = ((rowBytes/3)*(3+this.extraChannels));
    }
    else
    {
      this.rowBytes = rowBytes;
    }
    this.bitsPerPixel = bitsPerPixel;
    if(usePrediction == 2) this.usePrediction = 1;
    dictionary = new IntPair[4096];
    for(int w=0;w<4096;w++) dictionary[w] = new IntPair();
    imageBuffer = new byte[rowBytes * this.bufferRowCount];
    if(this.extraChannels > 0)
    {
      rowBuffer = new byte[(rowBytes/3)*(3+this.extraChannels)];
      // predictorBuffer keeps the full rows, extra channels included, while imageBuffer receives
      // only the first three bytes of each pixel.
      predictorBuffer = new byte[((rowBytes/3)*(3+this.extraChannels))*this.bufferRowCount];
    }
    else
    {
      rowBuffer = new byte[rowBytes];
    }
    stackBuffer = new byte[4096];
    lastCodes = new int[2];
    addObserver(observer);
  }

  public final int decode(GrowingByteStream input, int inputLength)
  {
    int incode = 0,
      oldcode = 0;
    this.input = input;
 
    IntPair[] dictionary = this.dictionary;
    
    for(int p=0;p<4096;p++)
    {
      dictionary[p].values[0] = -1;
      dictionary[p].values[1] = -1;
    }
          
    codeBits = 9; // Reset codeBits.
    bytesRead = 0; bitPosition = 7; outputCount = 0;
    rowOffset = 0;
    this.inputLength = inputLength;
    currentByte = 0;
    
    int freeCode = 0;
    // Code 257 ends the data; readCode also returns it once inputLength bytes have been used up.
    while((incode = readCode()) !=  257)
    {
      switch(incode)
      {
        // Code 256 clears the table: numbering restarts at 258 with 9-bit codes, and the next code
        // is a single byte that is emitted as it is.
        case 256:
          freeCode = 258;
          codeBits = 9;
          if((incode = readCode()) != 257)
          {
            stackBuffer[0] = (byte)incode;
            stackBuffer[1] = -1;
            emitByte(stackBuffer[0]);
            oldcode = incode;
          }
          break;
        default:
          // The entry to be added will be the previous code followed by the first byte of this
          // code's string.
          lastCodes[0] = oldcode; lastCodes[1] = incode;
          if(incode < freeCode)
          {
            if(incode > 257)
            {
              // Walks the prefix chain once to count the length, then again to write bytes from
              // the end of stackBuffer backward, so the string comes out in order. For example,
              // code 300 = (258, 'c') with 258 = ('a', 'b') gives length 3 and writes c, b and a
              // into slots 2, 1 and 0.
              int thisLength = 0, recursiveCode = incode;
              while(recursiveCode>=258)
              {
                thisLength++;
                recursiveCode = dictionary[recursiveCode].values[0];
              }
              thisLength++;
              recursiveCode = incode; int stackCounter = thisLength-1;
              while(recursiveCode>=258)
              {
                stackBuffer[stackCounter--] = (byte)dictionary[recursiveCode].values[1];
                recursiveCode = dictionary[recursiveCode].values[0];
              }
              stackBuffer[stackCounter] = (byte)recursiveCode;
              for(int q=0;q < thisLength;q++) emitByte(stackBuffer[q]);
              lastCodes[1] = stackBuffer[0];
            }
            else
            {
              stackBuffer[0] = (byte)incode;
              stackBuffer[1] = -1;
              emitByte(stackBuffer[0]);
            }
            dictionary[freeCode].values[0] = lastCodes[0];
            dictionary[freeCode].values[1] = lastCodes[1];
            freeCode++;
            // The code width grows when freeCode reaches 511, 1023 and 2047, each one less than a
            // power of two.
            if(freeCode>=2047) codeBits = 12;
            else if(freeCode>=1023) codeBits = 11;
            else if(freeCode>=511) codeBits = 10;
            oldcode = incode;
          }
          else
          {
            // The code is not in the table yet, so its string must be the previous string followed
            // by that string's own first byte.
            if(oldcode > 257)
            {
              int thisLength = 0,
                recursiveCode = oldcode;
              while(recursiveCode>=258)
              {
                thisLength++;
                recursiveCode = dictionary[recursiveCode].values[0];
              }
              thisLength++;
              recursiveCode = oldcode;
              int stackCounter = thisLength-1;
              while(recursiveCode>=258)
              {
                stackBuffer[stackCounter--] = (byte)dictionary[recursiveCode].values[1];
                recursiveCode = dictionary[recursiveCode].values[0];
              }
              stackBuffer[stackCounter] = (byte)recursiveCode;
              stackBuffer[thisLength++] = stackBuffer[0];
              for(int q=0;q < thisLength;q++) emitByte(stackBuffer[q]);
              lastCodes[1] = stackBuffer[0];
            }
            else
            {
              // The previous code is a single byte b, so the new string is b followed by b.
              stackBuffer[0] = (byte)oldcode;
              stackBuffer[1] = (byte)oldcode;
              emitByte(stackBuffer[0]); emitByte(stackBuffer[1]);
              lastCodes[1] = oldcode;
            }
            dictionary[freeCode].values[0] = lastCodes[0];
            dictionary[freeCode].values[1] = lastCodes[1];
            freeCode++;
            if(freeCode>=2047) codeBits = 12;
            else if(freeCode>=1023) codeBits = 11;
            else if(freeCode>=511) codeBits = 10;
            oldcode = incode;
          }
      }
    }
    return outputCount;
  }

  private int readCode()
  {
    int nextCode = 0;
    // Bits are read most significant first. For 9-bit codes the mask starts at 256, so bit 7 of
    // the byte becomes bit 8 of the code.
    int curMask = topBitMasks[codeBits];
    for(int w = 0; w < codeBits; w++)
    {
      if(bitPosition==7)
      {
        // Running out of input at a byte boundary acts as the end code.
        if(bytesRead==inputLength) return 257;
        // When bitOrder is 2, each byte is mapped through BitReverse.reversed before its bits are
        // taken.
        currentByte = (bitOrder == 2) ?
          BitReverse.reversed[input.read() & 0xff] :
          input.read();
        currentByte = currentByte & 0xff;
        bytesRead++;
      }
      if((currentByte & bitMasks[bitPosition])!=0)
        nextCode |= curMask;
      curMask>>>=1;
      if(bitPosition==0) bitPosition = 7;
      else bitPosition--;
    }
    return nextCode;
  }

  private byte[] predictorBuffer = null;

  private void emitByte(byte aByte)
  {
    rowBuffer[rowOffset++] = aByte;
    
    // Once a row is full, prediction is undone and the row is copied into the buffers.
    if(rowOffset == rowBytes)
    {
      if(usePrediction == 1)
      {
        if(bitsPerPixel==4)
        {
          // For 4-bit pixels, each nibble adds the nibble to its left; across a byte boundary it
          // adds the low nibble of the previous byte.
          rowBuffer[0] = (byte)(rowBuffer[0] & 0xF0 | (rowBuffer[0] + ((rowBuffer[0] & 0xF0)>>4)) & 0x0F);
          for(int w=1;w<rowBytes;w++)
          {
            byte leftByte = (byte)(rowBuffer[w] & 0x0F), rightByte = 
              (byte)((rowBuffer[w] & 0xF0)>>4), byteToSet = 
              (byte)(rightByte + (byte)(rowBuffer[w-1] & 0x0F));
            rowBuffer[w] = (byte)((byte)(byteToSet << 4)&0xF0 | (byte)(leftByte + byteToSet)&0x0F);
          }
        } 
        else if(bitsPerPixel==8)
        {
          // Each byte adds the one before it, so [5, 1, 1] becomes [5, 6, 7], with sums wrapping
          // at 8 bits.
          for(int w=1;w<rowBytes;w++) rowBuffer[w] += rowBuffer[w-1];
        }
        else if(bitsPerPixel==24)
        {
          if(extraChannels > 0)
          {
            // Each channel adds the same channel of the pixel before it, stepping 3 +
            // extraChannels bytes per pixel.
            for(int w=3+extraChannels;w<rowBytes;w += 3+extraChannels)
            {
              for(int q=0;q<(3+extraChannels);q++)
              {
                rowBuffer[w+q] += rowBuffer[w-((3+extraChannels)-q)];
              }
            }
          }
          else
          {
            for(int w=3;w<rowBytes;w+=3)
            {
              rowBuffer[w] += rowBuffer[w-3];
              rowBuffer[w+1] += rowBuffer[w-2];
              rowBuffer[w+2] += rowBuffer[w-1];
            }
          }
        }
      }
      outputCount+=rowOffset;
      rowOffset = 0;
      
      if(extraChannels > 0)
      {
        System.arraycopy(rowBuffer, 0, predictorBuffer, bufferedRows*rowBytes, rowBytes);
        bufferedRows++;
        // Rebuilds the RGB-only image from every row buffered so far, leaving out the extra
        // channel bytes.
        for(int w=0, jj=0;w<bufferedRows*rowBytes;w+=3+extraChannels)
        {
          imageBuffer[jj++] = predictorBuffer[w];
          imageBuffer[jj++] = predictorBuffer[w+1];
          imageBuffer[jj++] = predictorBuffer[w+2];
        }
      }
      else
      {
        System.arraycopy(rowBuffer, 0, imageBuffer, bufferedRows*rowBytes, rowBytes);
        bufferedRows++;
      }
      rowCount++;

      // Observers receive imageBuffer itself, and the next batch of rows overwrites that same
      // array.
      if(bufferedRows == bufferRowCount || rowCount == totalRows)
      {
        bufferedRows = 0;
        setChanged();
        notifyObservers(imageBuffer);
        clearChanged();
      }
    }
  }
}
