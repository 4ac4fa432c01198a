package unnamed;

import com.garlevel.niplj.io.GrowingByteStream;
import java.util.Observable;
import java.util.Observer;

/**
 * PackBitsDecoder : unpacks the PackBits rows of a TIFF strip and hands its observer a block of
 * rows each time one is full and when the last row of the image is in.
 */
final class PackBitsDecoder extends Observable
{
  private int rowBytes, blockSize, totalRows, bitOrder, rowCount = 0, blockPos = 0;

  private byte[] block;

  public PackBitsDecoder(Observer observer, int bitsPerSample, int blockSize, int rowBytes, int totalRows, int bitOrder)
  {
    this.blockSize = blockSize;
    this.rowBytes = rowBytes;
    this.totalRows = totalRows;
    this.bitOrder = bitOrder;
    block = new byte[rowBytes * blockSize];
    addObserver(observer);
  }

  public final void decode(GrowingByteStream input, int inputLength)
  {
    int bytesRead = 0;
    while(bytesRead < inputLength && rowCount < totalRows)
    {
      int n = (byte)next(input);
      bytesRead++;
      if(n >= 0)
      {
        for(int i = 0; i <= n; i++) emitByte(next(input));
        bytesRead += n + 1;
      }
      else if(n != -128)
      {
        int value = next(input);
        bytesRead++;
        for(int i = 0; i <= -n; i++) emitByte(value);
      }
    }
  }

  // the next byte of the strip, its bits reversed for fill order 2
  private int next(GrowingByteStream input)
  {
    int value = input.read();
    return bitOrder == 2 ? BitReverse.reversed[value] & 0xff : value;
  }

  private void emitByte(int value)
  {
    block[blockPos++] = (byte)value;
    if(blockPos % rowBytes == 0)
    {
      rowCount++;
      if(blockPos == block.length || rowCount == totalRows)
      {
        blockPos = 0;
        setChanged();
        notifyObservers(block);
        clearChanged();
      }
    }
  }
}
