/*
 * Decodes run-length fax image data in several codings into packed rows, collects rows in
 * outputBuffer and hands the buffer to an Observer once per block of rowsPerBlock rows or at the
 * last row. decode1D, decode1DWithEol and decode2D share one bit reader: readCode and the mode
 * reader in decode2D pull bits through currentByte, bitPos, bytesRead and streamLength. They also
 * share one row writer: consumeRun turns each run into bits of rowBuffer at bytePos and bitsLeft,
 * and the current color decides what it writes. decode2DWithEol takes a separate path. It unpacks
 * the whole stream to one byte per bit, builds each row with one byte per pixel, and packs the row
 * into outputBuffer once it is complete. rowCount and outPos are never reset, so one instance
 * keeps counting rows across successive decode calls.
 */
package unnamed;

import com.garlevel.niplj.io.GrowingByteStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Observers get the outputBuffer array itself on every notification, and the rows of the next
 * block overwrite it.
 */
final class FaxDecoder extends Observable {

  private boolean closed = false;
  /**
   * bytePos and bitsLeft are the write cursor in rowBuffer; bitsLeft is the index of the next bit
   * to fill, where 7 is the most significant bit. bitPos is the index of the next unread bit of
   * currentByte, and 7 means a fresh byte must be fetched before any bit is used. bytesRead is
   * compared with streamLength so that reads stop at the end of the coded data.
   */
  private int bytePos = 0, bytesRead = 0, bitsLeft = 7, bitPos = 7;

  /**
   * color is 0 for white and 1 for black; it selects both the code table in readCode and the
   * action in consumeRun. rowCount modulo rowsPerBlock picks the slot of the next row in
   * outputBuffer.
   */
  private int color = 0, streamLength = 0, rowCount = 0;
  /**
   * runLength is the run handed to consumeRun through this field rather than as an argument, so it
   * must be set just before each call.
   */
  private int runLength = 0, rowsPerBlock = 0, totalRows = 0;
  /**
   * For decode1D, decode1DWithEol and decode2D, width is the byte count of one row.
   * decode2DWithEol overwrites it with its width argument and uses it as a pixel count. A bitOrder
   * of 2 reverses the bits of every input byte before decoding.
   */
  private int width, bitOrder, currentByte;
  private byte[] outputBuffer, rowBuffer;

  private GrowingByteStream stream = null;
  /**
   * Pairs of (position, color after the change): changingElements is the row being decoded and
   * previousChanges is the reference row. They are allocated only when the constructor gets
   * compression 4, which decode2D needs.
   */
  private int[] changingElements, previousChanges;
  /**
   * Tables for decode2DWithEol, indexed by code length minus the shortest length and then by code
   * value; -1 marks an unused slot.
   */
  private byte[][] whiteTable, blackTable;
  private short[][] whiteExtTable, blackExtTable;
  /**
   * Number of pixels fillRun has written into the current one-dimensional row of decode2DWithEol.
   */
  private int columnCount = 0;
  /**
   * Previous completed row, one byte per pixel; decode2DWithEol searches it for the b1 and b2
   * changes.
   */
  private byte[] refRow;
  private int mode = 0;
  /**
   * Pixel index of a0 in decode2DWithEol; -1 stands for the imaginary pixel before the row. While
   * it is 0 or more, rowBuffer[refIndex] holds the color of a0.
   */
  private int refIndex = -1;
  /**
   * codingPos is where the last coded change landed, which is the end of the first run in
   * horizontal mode; nextPos is the end of the second horizontal run.
   */
  private int codingPos = 0, nextPos = 0;
  private int b1Index = 0, b2Index = 0;
  /**
   * Next byte index in outputBuffer for packed rows; it is taken modulo the block size, so it
   * wraps from one block to the next.
   */
  private int outPos = 0;

  /**
   * length becomes width, rowBuffer holds one row and outputBuffer holds rowsPerBlock rows.
   * totalRows lets the last, possibly short, block be delivered.
   */
  public FaxDecoder(Observer observer, int length, int rowsPerBlock, int totalRows, int bitOrder, int compression) {
    this.rowsPerBlock = rowsPerBlock;
    width = length;
    this.totalRows = totalRows;
    this.bitOrder = bitOrder;
    rowBuffer = new byte[width];
    outputBuffer = new byte[width * rowsPerBlock];
    // changing element buffers used by the 2D decoder
    if(compression == 4) {
      // 12288 ints give room for 6144 (position, color) pairs per row, including the two sentinel
      // pairs appended at the end of each row.
      changingElements = new int[12288];
      previousChanges = new int[12288];
    }
    addObserver(observer);
  }

  /**
   * setChanged is required because Observable.notifyObservers does nothing while the changed flag
   * is clear.
   */
  private void notifyRow(byte[] row) {
    setChanged();
    notifyObservers(row);
    clearChanged();
  }

  /**
   * Decodes rows of alternating white and black run codes with no EOL; rowWidth is the pixel count
   * of a row. bitPos is reset to 7 for every row, so each row's codes start on a fresh byte. It
   * returns 1 whether or not every code was valid.
   */
  final int decode1D(GrowingByteStream rowStream, int rowStreamLength, int rowWidth, int rows) {
    int k=0, run_length, len, width_rem;
    bitPos = 7;
    bytePos = 0;
    bytesRead = 0;
    bitsLeft = 7;
    bitPos = bitsLeft;
    color = 0;
    runLength = 0;
    streamLength = rowStreamLength;
    stream = rowStream;

    while (k < rows) {
      k++;
      // len and width_rem both start at rowWidth and drop by the same runLength, so they always
      // hold the same value.
      len = rowWidth;
      width_rem = rowWidth;
      bytePos = 0;
      bitsLeft = 7;
      bitPos = 7;
      run_length = 0;
      color = 0;
      // The buffer is prepared before any run because consumeRun changes bits only for black runs
      // and leaves white runs as they are.
      PixelPacker.fill(rowBuffer);
      while (len > 0) {
        // A result of -1 stops this row early; the partly built row is still copied out and
        // counted.
        run_length = readCode();
        runLength = run_length;
        if (runLength == -1) break;
        // Values above 63 are makeup codes, and reading continues in the same color until a
        // terminating value of 63 or less arrives. For example, 128 followed by 5 gives a
        // runLength of 133.
        while(run_length > 63) {
          run_length = readCode();
          if(run_length == -1) break;
          runLength += run_length;
        }
        len -= runLength;
        width_rem -= runLength;
        // This clamps the run to the pixels left in the row. With rowWidth 100 and runs of 90 and
        // 20, len becomes -10 and runLength becomes 20 - 10 = 10.
        if (len < 0) {
          runLength += width_rem;
        }
        consumeRun();
        // Runs alternate color, and every row starts with white.
        color = color ^ 1;
      }
      System.arraycopy(rowBuffer, 0, outputBuffer, rowCount%rowsPerBlock*width, width);
      rowCount++;
      // With rowsPerBlock 8 and totalRows 20, the observer is called after rows 8, 16 and 20; the
      // last call carries only 4 new rows.
      if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
        notifyRow(outputBuffer);
      }
    }
    return 1;
  }

  /**
   * Like decode1D, but every row must be preceded by an EOL of eleven zero bits and a one. It
   * returns 0 as soon as no EOL is found before streamLength bytes are used, and 1 after all rows.
   * bitPos is not reset per row, so a row starts at the bit right after its EOL, which need not be
   * on a byte boundary.
   */
  final int decode1DWithEol(GrowingByteStream rowStream, int rowStreamLength, int rowWidth, int rows) {
    int k = 0, run_length, count;
    bytePos = 0;
    bytesRead = 0;
    bitsLeft = 7;
    bitPos = 7;
    color = 0;
    runLength = 0;
    streamLength = rowStreamLength;
    stream = rowStream;

    while (k < rows) {
      k++;
      bytePos = 0;
      bitsLeft = 7;
      count = 0;

      // search for the EOL code (eleven zero bits followed by a one)
      int shift = 14 - bitPos;
      if (bitPos == 7) {
        currentByte = (bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff;
        bytesRead++;
      }
      // bits holds up to three bytes: currentByte in bits 23 to 16, then the next two stream bytes
      // below it.
      int bits = (currentByte & 0xff) << 16;
      boolean eolFound;
      if (bytesRead != streamLength) {
        if (bytesRead + 1 == streamLength) {
          bits |= ((bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff) << 8;
          bytesRead++;
        } else if (bytesRead <= streamLength - 2) {
          bits = bits | (((bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff) << 8)
            | ((bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff);
          bytesRead += 2;
        }
        while (true) {
          shift++;
          // The mask covers the 12 bits from 31 - shift down to 20 - shift, and the match needs
          // only the lowest of them set, which is eleven zeros and then a one.
          if ((bits & (-1048576 >>> shift)) == (1048576 >>> shift)) {
            // At shift 20 the EOL ends at bit 0 of bits, so the next row starts with a fresh byte.
            if (shift == 20) {
              bitPos = 7;
            } else {
              // remaining is the index in bits of the final one bit of the EOL. If the EOL fills
              // the top 12 bits of three freshly read bytes, shift is 8 and remaining is 12, so
              // the next bit is bit 3 of the middle byte.
              int remaining = 32 - shift - 12;
              // When remaining is 8 to 12, the next bit lies in the middle byte or is the top bit
              // of the low byte, so the low byte is pushed back into the stream to be read again.
              if ((remaining & 8) != 0) {
                currentByte = (bits >> 8) & 0xff;
                stream.setPosition(stream.getPosition() - 1);
                bytesRead--;
              } else {
                currentByte = bits & 0xff;
              }
              bitPos = (remaining - 1) & 7;
            }
            eolFound = true;
            break;
          }
          // The window has reached bit 0 without a match, so another byte is shifted in and the
          // window moves back 8 places.
          if (shift == 20) {
            if (bytesRead == streamLength) {
              eolFound = false;
              break;
            }
            bits = (bits << 8) | ((bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff);
            bytesRead++;
            shift -= 8;
          }
        }
      } else {
        eolFound = false;
      }
      if (!eolFound) {
        return 0;
      }

      color = 0;
      PixelPacker.fill(rowBuffer);
      while (count < rowWidth) {
        run_length = readCode();
        runLength = run_length;
        if (runLength == -1) break;
        while (run_length > 63) {
          run_length = readCode();
          if (run_length == -1) break;
          runLength += run_length;
        }
        count += runLength;
        // Clamps the last run so that the run total equals rowWidth exactly.
        if (count >= rowWidth) {
          runLength += rowWidth - count;
        }
        consumeRun();
        color = color ^ 1;
      }
      System.arraycopy(rowBuffer, 0, outputBuffer, rowCount%rowsPerBlock*width, width);
      rowCount++;
      if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
        notifyRow(outputBuffer);
      }
    }
    return 1;
  }

  /**
   * Decodes rows coded only against the previous row, with no EOL codes, using 1-based pixel
   * positions and changing-element lists. It needs an instance built with compression 4. A mode
   * value of 6 makes it return at once, without emitting the row in progress.
   */
  final void decode2D(GrowingByteStream rowStream, int rowStreamLength, int rowWidth, int rows) {
    int prevMode = 0;
    int row = 0;
    // binary decoding tree for the 2D mode codes
    int[] modeTree = {8, -1, 6, 0, 24, 16, 6, 6, -1, -1, -1, 1, 32, -1, 6, 5, 40, -1, 6, 4, 56, 48, 6, 6, -1, -1, -2, 2,
      -1, 64, 6, 6, -1, -1, -3, 3};
    stream = rowStream;
    bytesRead = 0;
    bitPos = 7;
    streamLength = rowStreamLength;
    // Positions run from 1 to the row width, so after this increment rowWidth is one past the last
    // pixel and serves as the sentinel position.
    rowWidth++;
    // The first reference row is all white: it holds only the two sentinel pairs, one for each
    // color.
    previousChanges[0] = rowWidth;
    previousChanges[1] = 0;
    previousChanges[2] = rowWidth;
    previousChanges[3] = 1;
    // Position of the first change to black in the reference row; vertical codes at the start of a
    // white row use it as b1.
    int firstChange = rowWidth;
    while (row < rows) {
      int changeCount = 0;
      int refPos = 0;
      bytePos = 0;
      bitsLeft = 7;
      color = 0;
      int pos = 1;
      int a0 = 1;
      PixelPacker.fill(rowBuffer);
      boolean overflow = false;
      while (pos < rowWidth) {
        int node = 0;
        int code;
        while (true) {
          int bits;
          if (bitPos == 7) {
            currentByte = (bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff;
            bytesRead++;
            bits = currentByte;
          } else {
            // Shifts the current bit up to bit 7, so the test below reads it as the next bit.
            bits = currentByte << (7 - bitPos);
          }
          code = node + ((bits & 0x80) >>> 6);
          if (bitPos == 0) {
            bitPos = 7;
          } else {
            bitPos--;
          }
          if (modeTree[code >>> 1] < 0) {
            break;
          }
          node = modeTree[code >>> 1];
        }
        code += 4;
        int modeCode = modeTree[code >>> 1];
        // A negative modeCode is a left vertical mode, where a1 lies left of b1, so the reference
        // cursor backs up one same-color step before the next search.
        if (prevMode < 0 && refPos > 0) {
          refPos -= 4;
          if (refPos < 0) {
            refPos = 0;
          }
        }
        if (modeCode == 6) {
          return;
        }
        try {
          switch (modeCode) {
            // Pass mode: b1 is found as for vertical mode, b2 is the entry after it, and a0 jumps
            // to b2 in the current color with no change recorded.
            case 4: // pass mode
              {
                if (color == 0) {
                  if (pos != 1) {
                    if (previousChanges[refPos + 1] != 1) {
                      refPos += 2;
                    }
                    // refPos moves 4 at a time, a whole pair of pairs, so it stays on entries
                    // whose color field matches the one chosen just above.
                    for (; previousChanges[refPos] <= a0; refPos += 4) {}
                  }
                } else {
                  if (previousChanges[refPos + 1] != 0) {
                    refPos += 2;
                  }
                  for (; previousChanges[refPos] <= a0; refPos += 4) {}
                }
                int b2 = previousChanges[refPos + 2];
                int run = b2 - a0;
                pos += run;
                skipBits(run);
                a0 = b2;
                break;
              }
            case 5: // horizontal mode
              {
                // Horizontal mode: two explicit runs follow, first in the current color and then
                // in the other, each recorded as a change.
                int code1;
                if ((code1 = readCode()) == -1) {
                  System.out.println("InValid runlength");
                  break;
                }
                int run1 = code1;
                while (code1 > 63) {
                  if ((code1 = readCode()) == -1) {
                    System.out.println("InValid runlength");
                    break;
                  }
                  run1 += code1;
                }
                pos += run1;
                skipBits(run1);
                color ^= 1;
                changingElements[changeCount] = pos;
                changingElements[changeCount + 1] = color;
                int code2;
                if ((code2 = readCode()) == -1) {
                  System.out.println("InValid runlength");
                  break;
                }
                int run2 = code2;
                while (code2 > 63) {
                  if ((code2 = readCode()) == -1) {
                    System.out.println("InValid runlength");
                    break;
                  }
                  run2 += code2;
                }
                pos += run2;
                skipBits(run2);
                color ^= 1;
                changingElements[changeCount + 2] = pos;
                changingElements[changeCount + 3] = color;
                a0 = pos;
                changeCount += 4;
                break;
              }
            // Vertical mode: a1 = b1 + modeCode. For example, b1 10 and modeCode -2 give a1 8, and
            // with a0 at 3 a run of 5 pixels is consumed.
            default: // vertical mode, modeCode is the offset from b1
              {
                int b1;
                if (color == 1) {
                  if (previousChanges[refPos + 1] != 0) {
                    refPos += 2;
                  }
                  for (; previousChanges[refPos] <= a0; refPos += 4) {}
                  b1 = previousChanges[refPos];
                } else {
                  // At the start of a white row no search is needed; b1 is the first change to
                  // black found after the previous row.
                  b1 = firstChange;
                  if (pos != 1) {
                    if (previousChanges[refPos + 1] != 1) {
                      refPos += 2;
                    }
                    for (; previousChanges[refPos] <= a0; refPos += 4) {}
                    b1 = previousChanges[refPos];
                  }
                }
                int a1 = b1 + modeCode;
                int run = a1 - a0;
                a0 = a1;
                pos += run;
                skipBits(run);
                changingElements[changeCount] = pos;
                changeCount++;
                color ^= 1;
                changingElements[changeCount] = color;
                changeCount++;
                break;
              }
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          break;
        }
        // A row whose a0 passes the width is counted in row but never copied to outputBuffer.
        if (a0 > rowWidth) {
          System.out.println(" a0 goes beyond the width boundaries");
          overflow = true;
          break;
        }
        prevMode = modeCode;
      }
      // Two sentinel pairs at rowWidth, one for each color, stop the b1 and b2 searches on the
      // next row.
      changingElements[changeCount] = rowWidth;
      changingElements[changeCount + 1] = color;
      changingElements[changeCount + 2] = rowWidth;
      changingElements[changeCount + 3] = color ^ 1;
      // the current changes become the reference for the next row
      int[] swap = previousChanges;
      previousChanges = changingElements;
      changingElements = swap;
      // If the first recorded change goes to black, its position is firstChange; otherwise the
      // second entry's position is used.
      if (previousChanges[1] == 1) {
        firstChange = previousChanges[0];
      } else {
        firstChange = previousChanges[2];
      }
      row++;
      if (!overflow) {
        System.arraycopy(rowBuffer, 0, outputBuffer, rowCount%rowsPerBlock*width, width);
        rowCount++;
        if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
          notifyRow(outputBuffer);
        }
      }
    }
  }

  /**
   * Decodes rows that are each preceded by an EOL followed by a tag bit. A tag of 1 means the row
   * is coded as white and black runs, and a tag of 0 means it is coded against refRow with the
   * mode codes. It throws CodecException when six zero bits appear where a mode code is expected,
   * and otherwise returns 1.
   */
  public final int decode2DWithEol(GrowingByteStream stream, int rowStreamLength, int width) throws CodecException {
    this.width = width;
    this.stream = stream;
    // In this method rowBuffer and refRow hold one byte per pixel, 1 for white and 0 for black;
    // fillRun and the modes below write those values.
    rowBuffer = new byte[this.width];
    refRow = new byte[this.width];
    byte[] runBuffer;

    boolean whitePixels = true;
    byte termCode = -1;
    short ext = -1;
    int codedLength = 0, eolCode = 0;
    int temp = 0;

    byte r = -1;
    int k;
    int runL=0;
    int codedIn2D=0,lastcode=0;

    int runLength = 0;
    int i;

    whiteTable = new byte[5][92];
    blackTable = new byte[11][220];

    for (i=0;i<5;i++) for (int j=0;j<92;j++) whiteTable[i][j] = -1;
    for (i=0;i<11;i++) for (int j=0;j<220;j++) blackTable[i][j] = -1;
    // Terminating codes: the entry for a code length and code value is the run, 0 to 63, and every
    // other entry stays -1.
    for (i = 0; i < 64; i++) whiteTable[FaxCodeTables.whiteLengths[i]-4][FaxCodeTables.whiteCodes[i]] = (byte)i;
    for (i = 0; i < 64; i++) blackTable[FaxCodeTables.blackLengths[i]-2][FaxCodeTables.blackCodes[i]] = (byte)i;

    // The number of makeup codes loaded depends on the width. A width of 1728 gives 1728/64 + 64 =
    // 91, so indexes 64 to 90 are loaded.
    int whiteIsMax = Math.min(this.width/64+64, 104);
    int blackIsMax = Math.min(this.width/64+64, 104);

    whiteExtTable = new short[8][220];
    blackExtTable = new short[4][202];

    for(int ii=0; ii<8; ii++) for(int jj=0; jj<220; jj++)
      whiteExtTable[ii][jj] = -1;
    for(int ii=0; ii<4; ii++) for(int jj=0; jj<202; jj++)
      blackExtTable[ii][jj] = -1;

    for(i=64;i<whiteIsMax;i++)
      whiteExtTable[FaxCodeTables.whiteLengths[i]-5][FaxCodeTables.whiteCodes[i]] = (short)((i-63)<<6);
    for(i=64;i<blackIsMax;i++)
      blackExtTable[FaxCodeTables.blackLengths[i]-10][FaxCodeTables.blackCodes[i]] = (short)((i-63)<<6);

    try {
      runBuffer = new byte[rowStreamLength];
      this.stream.read(runBuffer, 0, rowStreamLength);
    } catch(Exception e) {
      System.out.println("Error  : " + e.toString());
      throw new RuntimeException(e);
    }

      // Gives one array element per input bit, most significant bit first.
      byte[] bitValues = unpackBits(runBuffer, rowStreamLength);

      // fill order 2: reverse the bit order within each byte
      if(bitOrder == 2) {
        // Within each group of 8 bits, positions 0 and 7, 1 and 6, 2 and 5, and 3 and 4 are
        // swapped.
        for(int l=0; l<bitValues.length/8; l++) {
          int nBit = 7;
          for(int m=0; m<4; m++) {
            int x1 = (l<<3)+m, y1 = x1+nBit;
            byte temp1 = bitValues[x1];
            bitValues[x1] = bitValues[y1];
            bitValues[y1] = temp1;
            nBit = nBit - 2;
          }
        }
      }


      // The limit allows reading 8 bits past the coded data; unpackBits pads the array with 24
      // zero entries for lookahead.
      while(codedLength < (rowStreamLength<<3) + 8) {

        eolCode = 0;
        // Reads 13 bits: 12 EOL bits plus the tag bit. 3 means EOL with tag 1, 2 means EOL with
        // tag 0, and 0 means thirteen zeros.
        for(i=0; i<13; i++) eolCode += bitValues[i+codedLength] << (12-i);

        if(eolCode == 0) {
          // an all-zero code word ends the data: flush the current row, unless
          // it was coded 1D and so flushed when it was complete
          if(codedIn2D == 0) break;
          byte pixel = (byte)0;
          byte additionalBits = (byte)0;
          for (i = 0; i < this.width; i++) {
            // Packs pixels most significant bit first, so pixel i goes to bit 7 - i%8 of the
            // current byte.
            pixel = (byte) (pixel | (byte) (rowBuffer[i]<<(7-(i%8))));
            // A byte is written after every eighth pixel and after the last pixel of the row.
            if(((i%8 == 7) && (i != 0)) || (i%(this.width-1) == 0) && (i != 0)) {
              additionalBits = 0;
              // Unused low bits of a row's last byte are set to 1, which is white. With width 10,
              // pixels 8 and 9 fill bits 7 and 6 and the mask sets bits 5 to 0.
              if(this.width%8 != 0 && i == this.width-1) for(int bit=0; bit<8-this.width%8; bit++) additionalBits = (byte) (additionalBits | (byte)(1<<bit));
              // The modulus is bytes per packed row times rowsPerBlock, so a width of 10 with 8
              // rows per block wraps every 16 bytes.
              outputBuffer[outPos++%((this.width/8 + Math.min(this.width%8, 1))*rowsPerBlock)] = (byte) (pixel | additionalBits);
              pixel = 0;
            }
          }
          rowCount++;

          if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
            notifyRow(outputBuffer);
          }
          break;
        } else if(eolCode == 0x0003) {
          // A row coded against refRow is known to be complete only when the next EOL arrives, so
          // it is packed and emitted here.
          if(codedIn2D == 1) {

          byte pixel = (byte)0;
          byte additionalBits = (byte)0;
          for (i = 0; i < this.width; i++) {
            pixel = (byte) (pixel | (byte) (rowBuffer[i]<<(7-(i%8))));
            if(((i%8 == 7) && (i != 0)) || (i%(this.width-1) == 0) && (i != 0)) {
              additionalBits = 0;
              if(this.width%8 != 0 && i == this.width-1) for(int bit=0; bit<8-this.width%8; bit++) additionalBits = (byte) (additionalBits | (byte)(1<<bit));
              outputBuffer[outPos++%((this.width/8 + Math.min(this.width%8, 1))*rowsPerBlock)] = (byte) (pixel | additionalBits);
              pixel = 0;
            }
          }
          rowCount++;

          if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
            notifyRow(outputBuffer);
          }
          }

          lastcode = eolCode;
          codedLength += 13;
          whitePixels = true;
          // A row that was started but filled with fewer than width pixels before this EOL is
          // reported.
          if((columnCount < this.width) && (rowCount > 0)) {
            System.out.println("Error : Incorrect Pixel Width found..");
          } else {
            columnCount = 0;
          }
          runLength = 0;
          codedIn2D = 0;

          if(rowCount == totalRows-1) {
          byte pixel = (byte)0;
          byte additionalBits = (byte)0;
          for (i = 0; i < this.width; i++) {
            pixel = (byte) (pixel | (byte) (rowBuffer[i]<<(7-(i%8))));
            if(((i%8 == 7) && (i != 0)) || (i%(this.width-1) == 0) && (i != 0)) {
              additionalBits = 0;
              if(this.width%8 != 0 && i == this.width-1) for(int bit=0; bit<8-this.width%8; bit++) additionalBits = (byte) (additionalBits | (byte)(1<<bit));

              outputBuffer[outPos++%((this.width/8 + Math.min(this.width%8, 1))*rowsPerBlock)] = (byte) (pixel | additionalBits);
              pixel = 0;
            }
          }
          rowCount++;

          if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
            notifyRow(outputBuffer);
          }
          return 1;
          }
          continue; // the next code may be an EOL again, as in RTC
        } else if(eolCode == 0x0002) {
          lastcode = eolCode;
          codedLength += 13;
          whitePixels = true;
          if (codedIn2D == 1) {
            byte pixel = (byte)0;
            byte additionalBits = (byte)0;
            for (i = 0; i < this.width; i++) {
                pixel = (byte) (pixel | (byte) (rowBuffer[i]<<(7-(i%8))));
                // fillRun does not handle rows coded against refRow, so refRow is copied here
                // while packing.
                refRow[i] = rowBuffer[i];
              if(((i%8 == 7) && (i != 0)) || (i%(this.width-1) == 0) && (i != 0)) {
                additionalBits = 0;
                if(this.width%8 != 0 && i == this.width-1) for(int bit=0; bit<8-this.width%8; bit++) additionalBits = (byte) (additionalBits | (byte)(1<<bit));
              outputBuffer[outPos++%((this.width/8 + Math.min(this.width%8, 1))*rowsPerBlock)] = (byte) (pixel | additionalBits);
                pixel = 0;
              }
            }

            rowCount++;
            if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
              notifyRow(outputBuffer);
            }
            if(rowCount == totalRows) {
              return 1;
            }
          }
          // Resets the per-row state: a0 goes back before the first pixel and no run is pending.
          refIndex = -1;
          codingPos = 0;
          nextPos = 0;
          b1Index = 0;
          b2Index = 0;
          r = -1;
          runLength = 0;
          codedIn2D = 1;
        }

        // Run-coded row: reads one code, accumulates it and fills pixels once a terminating code
        // arrives.
        if (lastcode == 3) {
          temp = codedLength;
          k = 1;

          // Counts leading zeros up to and including the first one bit. The bits 0, 1, 1 give k =
          // 3 and runL = 3, which is the value of those three bits.
          do {
            k++;
          } while (bitValues[temp++] != 1);

          runL = 2 + bitValues[temp];

          do {
            if(whitePixels) {
              ext = -1;
              termCode = -1;
              // Only lengths that exist in each table are looked up: 4 to 8 bits for white
              // terminating codes and 5 to 13 bits for white makeup codes.
              if((k >= 4) && (k <= 8) && (runL < 92)) termCode = whiteTable[k - 4][runL];
              if((termCode == -1) && (k >= 5) && (k <= 13) && (runL < 220)) {
                ext = whiteExtTable[k - 5][runL];
              }
              if((termCode != -1) || (ext != -1)) break;
            } else {
              termCode = -1;
              ext = -1;
              if((k >= 2) && (k <  13) && (runL < 220))	termCode = blackTable[k - 2][runL];
              if((termCode == -1) && (k >= 10) && (k <= 13) && (runL < 202)) {
                ext = blackExtTable[k - 10][runL];
              }
              if((termCode != -1) || (ext != -1)) break;
            }
            // No code matched at this length, so the candidate grows by one bit. From k 3 and runL
            // 3, a next bit of 1 gives k 4 and runL 7.
            temp++;
            k++;
            runL = (runL << 1) + bitValues[temp];
          } while(true);
          codedLength += k;
          if (termCode != -1) {
            runLength = runLength + termCode;
          }
          if (ext != -1) {
            runLength = runLength + ext;
          }
          // A makeup code only adds to runLength; the run is filled and the color switched only
          // when a terminating code arrives.
          if (termCode != -1) {
            fillRun(whitePixels,runLength);
            whitePixels = !whitePixels;
            runLength = 0;
          }
          continue;
        }

        // Reads the mode code bit by bit. Each case then advances codedLength by the code's
        // length: V0 1, VR1 and VL1 3, VR2 and VL2 6, VR3 and VL3 7, HR 3 plus its runs, PASS 4.
        int modePos = codedLength;
        if (bitValues[modePos] == 0) {
          if(bitValues[modePos + 1] == 0) {
            if(bitValues[modePos + 2] == 0) {
              if(bitValues[modePos + 3] == 0) {
                if(bitValues[modePos + 4] == 0) {
                  if(bitValues[modePos + 5] == 0) {
                    System.out.println("Error : Continuous 0's btained while determining the mode.");
                    throw new CodecException("NGIM_ERR_NOT_DEF");
                  } else if(bitValues[modePos + 6] == 0){
                    mode = 7;   //7=VL3
                  } else {
                    mode = 6;   //6=VR3
                  }
                } else if(bitValues[modePos + 5] == 0) {
                  mode = 5;   //5=VL2
                } else {
                  mode = 4;   //4=VR2
                }
              } else {
                mode = 9;   //9=PASS
              }
            } else {
              mode = 8;   //8=HR
            }
          } else if (bitValues[modePos + 2] == 0) {
            mode = 3;   //3=VL1
          } else {
            mode = 2;   //2=VR1
          }
        } else {
          mode = 1;   //1=V0
        }
        switch(mode) {
          case 1:         //V0

            boolean pass = false;

            // At the row start, b1 is the first pixel where refRow turns from white to black, or 0
            // if refRow begins black.
            if(refIndex == -1) {
              for(i=0; i<this.width; i++) {

                if(refRow[0] == 0) {
                  b1Index = 0;
                  pass = true;
                  break;
                }

                if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                  pass = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              // r keeps a0's color; the left vertical modes use it when no b1 is found.
              r = rowBuffer[refIndex];
              // b1 is the first pixel after a0 where refRow changes to the color opposite a0's
              // color.
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    pass = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    pass = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }

            if (pass != true) {
              // With no change found, b1 is placed at the width, just past the last pixel.
              b1Index = this.width;
            }
            codingPos =b1Index;
            // Pixels between a0 and a1 take a0's color, or white when the row has just started.
            for (i = (refIndex+1); i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            // The pixel at a1 takes b1's color, the new color, which is also the color read as
            // a0's color on the next step.
            if ((pass)  && (codingPos < this.width)) {
              rowBuffer[codingPos] = refRow[b1Index]  ;
            }
            refIndex=codingPos;
            codedLength++;
            break;

          case 2: //VR1

            boolean pass1 = false;

            if(refIndex == -1) {
              for(i=0; i<this.width; i++) {

                if(refRow[0] == 0) {
                  b1Index = 0;
                  pass1 = true;
                  break;
                }

                if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                  pass1 = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    pass1 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    pass1 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            if (pass1 != true) {
              b1Index = this.width;
            }
            // a1 lies one pixel right of b1; it is written only if it falls inside the row.
            codingPos = b1Index + 1;
            if (codingPos < this.width) {
              rowBuffer[codingPos] = refRow[b1Index];
            }
            for (i = (refIndex+1); i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 3;
            break;

          case 3: //VL1

            boolean pass2 = false;

            if (refIndex == -1) {
              for (i = 0; i < this.width; i++) {
                if (refRow[i] == 0) {
                  pass2 = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for (i = refIndex + 1; i < this.width; i++) {
                if (rowBuffer[refIndex] == 0) {
                  if ((refRow[i] == 1)
                    && (refRow[i - 1] == 0)) {
                    pass2 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if ((refRow[i] == 0)
                    && (refRow[i - 1] == 1)) {
                    pass2 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            if (pass2 != true) {
              b1Index = this.width;
            }
            // a1 lies one pixel left of b1. With no b1 found, a1 is width - 1 and gets the color
            // opposite r.
            codingPos = b1Index - 1;
            if (pass2) {
              rowBuffer[codingPos] = refRow[b1Index];
            } else {
              if (r == 0) {
                rowBuffer[codingPos] = (byte) (1);
              } else {
                rowBuffer[codingPos] = (byte) (0);
              }
            }
            for (i = refIndex + 1; i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 3;
            break;

          case 4: //VR2

            boolean pass4 = false;

            if(refIndex == -1) {
              for(i=0; i<this.width; i++) {

                if(refRow[0] == 0) {
                  b1Index = 0;
                  pass4 = true;
                  break;
                }

                if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                  pass4 = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    pass4 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    pass4 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }

            if (pass4 != true) {
              b1Index = this.width;
            }
            // a1 lies two pixels right of b1.
            codingPos = b1Index + 2;
            if (codingPos < this.width) {
              rowBuffer[codingPos] = refRow[b1Index];
            }
            for (i = (refIndex+1); i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 6;
            break;

          case 5: //VL2

            boolean pass5 = false;

            if (refIndex == -1) {
              for (i = 0; i < this.width; i++) {
                if (refRow[i] == 0) {
                  pass5 = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for (i = refIndex + 1; i < this.width; i++) {
                if (rowBuffer[refIndex] == 0) {
                  if ((refRow[i] == 1) && (refRow[i - 1] == 0)) {
                    pass5 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if ((refRow[i] == 0) && (refRow[i - 1] == 1)) {
                    pass5 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            if (pass5 != true) {
              b1Index = this.width;
            }
            // a1 lies two pixels left of b1.
            codingPos = b1Index - 2;
            if (pass5) {
              rowBuffer[codingPos] = refRow[b1Index];
            } else {
              if (r == 0) {
                rowBuffer[codingPos] = (byte) (1);
              } else {
                rowBuffer[codingPos] = (byte) (0);
              }
            }
            for (i = refIndex + 1; i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 6;
            break;

          case 6: //VR3

            boolean pass6 = false;

            if(refIndex == -1) {
              for(i=0; i<this.width; i++) {
                if(refRow[0] == 0) {
                  b1Index = 0;
                  pass6 = true;
                  break;
                }
                if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                  pass6 = true;
                  b1Index = i;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    pass6 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    pass6 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            if (pass6 != true) {
              b1Index = this.width;
            }
            // a1 lies three pixels right of b1.
            codingPos = b1Index + 3;
            if(codingPos < this.width) {
              rowBuffer[codingPos] = refRow[b1Index];
            }
            for(i=refIndex+1; i< codingPos; i++) {
              if(refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 7;
            break;

          case 7: //VL3

            boolean pass7 = false;

            if(refIndex == -1) {
              for(i=0; i<this.width; i++) {
                if((refRow[i] == 0)) {
                  b1Index = i;
                  pass7 = true;
                  break;
                }
              }
            } else {
              r = rowBuffer[refIndex];
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    pass7 = true;
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    pass7 = true;
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            if (pass7 != true) {
              b1Index = this.width;
            }
            // a1 lies three pixels left of b1.
            codingPos = b1Index - 3;
            if (pass7) {
              rowBuffer[codingPos] = refRow[b1Index];
            } else {
              if (r == 0) {
                rowBuffer[codingPos] = (byte) (1);
              } else {
                rowBuffer[codingPos] = (byte) (0);
              }
            }
            for (i = refIndex + 1; i < codingPos; i++) {
              if (refIndex == -1) {
                rowBuffer[i] = (byte) (1);
              } else {
                rowBuffer[i] = rowBuffer[refIndex];
              }
            }
            refIndex = codingPos;
            codedLength = codedLength + 7;
            break;

          case 8: //HR
            // Horizontal mode: skips the 3 mode bits, then reads one run of each color, each
            // possibly made of makeup codes plus a terminating code.
            codedLength = codedLength + 3;

            boolean blackRunDone = false, whiteRunDone = false;
            boolean firstRun = true;

            do {

              temp = codedLength;
              k = 1;

              do {
                k++;
              } while (bitValues[temp++] != 1);

              runL = 2 + bitValues[temp];
              // The first run has a0's color, or white at the row start.
              if(firstRun) {
                if(refIndex != -1) {
                  if(rowBuffer[refIndex] == 0) whitePixels = false;
                  else whitePixels = true;
                } else {
                  whitePixels = true;
                }
              }

              do {
                if(whitePixels) {
                  // Once a color's terminating code has been read, that color is not looked up
                  // again, so the loop ends after one run of each.
                  if(!whiteRunDone) {
                    ext = -1;
                    termCode = -1;

                    if((k >= 4) && (k <= 8) && (runL < 92)) termCode = whiteTable[k - 4][runL];
                    if((termCode == -1) && (k >= 5) && (k <= 13) && (runL < 220)) {
                      ext = whiteExtTable[k - 5][runL];
                    }

                    if((termCode != -1) || (ext != -1)) {
                      if (termCode != -1) {
                        whiteRunDone = true;
                      }
                      break;
                    }
                  }
                } else {
                  if (!blackRunDone) {
                    termCode = -1;
                    ext = -1;
                    if((k >= 2) && (k <  13) && (runL < 220))	termCode = blackTable[k - 2][runL];
                    if((termCode == -1) && (k >= 10) && (k <= 13) && (runL < 202)) {
                      ext = blackExtTable[k - 10][runL];
                    }
                    if ((termCode != -1) || (ext != -1)) {
                      if(termCode != -1) {
                        blackRunDone = true;
                      }
                      break;
                    }
                  }
                }
                temp++;
                k++;
                runL = (runL << 1) + bitValues[temp];
              } while(true);

              codedLength += k;

              if (termCode != -1) {
                runLength = runLength + termCode;
              }

              if (ext != -1) {
                runLength = runLength + ext;
              }

              // With refIndex -1, a white run of 3 and then a black run of 2: pixels 0 to 2 become
              // 1, pixels 3 and 4 become 0, pixel 5 is set to 1 and refIndex becomes 5.
              if(firstRun && termCode != -1) {
                if (refIndex != -1) {
                  codingPos = refIndex + runLength;
                } else {
                  codingPos = refIndex + 1 + runLength;
                }
                for (i = refIndex; i < codingPos; i++) {
                  if(whitePixels) rowBuffer[Math.max(i, 0)] = (byte) (1);
                  else rowBuffer[Math.max(i, 0)] = (byte)(0);
                }
                runLength = 0;
              } else if (termCode != -1) {
                nextPos = codingPos + runLength;
                for (i = codingPos; i < nextPos; i++) {
                  if(whitePixels) rowBuffer[i] = (byte) (1);
                  else rowBuffer[i] = (byte)(0);
                }
                // The pixel at a2 takes the color opposite the second run, so that the next mode
                // reads it as a0's color.
                if (nextPos < this.width) {
                  if(whitePixels) rowBuffer[nextPos] = (byte) (0);
                  else rowBuffer[nextPos] = (byte)(1);
                }
                refIndex = nextPos;
              }
              if(firstRun && termCode != -1) {
                firstRun = false;
              }
              if (termCode != -1) {
                whitePixels = !whitePixels;
                runLength = 0;
              }
            } while(!(blackRunDone && whiteRunDone));
            break;

          case 9: //PASS

            // Pass mode: finds b1 as in the vertical modes, then b2 as the next change in refRow
            // after b1.
            boolean pass9 = false;

            if(refIndex == -1) {
              if(refRow[0] != 0) {
                for (i = 0; i < width; i++) {
                  if ((refRow[i] == 0) && (refRow[i - 1] == 1)) {
                    b1Index = i;
                    break;
                  }
                }
              } else {
                b1Index = 0;
              }
            } else {
              for(i=refIndex+1; i<this.width; i++) {
                if(rowBuffer[refIndex] == 0) {
                  if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                    b1Index = i;
                    break;
                  }
                } else {
                  if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                    b1Index = i;
                    break;
                  }
                }
              }
            }
            byte colorB = refRow[b1Index];
            // b2 is the first pixel after b1 where refRow leaves b1's color, or the width when
            // there is none.
            for (i = b1Index + 1; i < this.width; i++) {
              if(colorB == 0) {
                if((refRow[i] == 1) && (refRow[i-1] == 0)) {
                  pass9 = true;
                  b2Index = i;
                  break;
                }
              } else {
                if((refRow[i] == 0) && (refRow[i-1] == 1)) {
                  pass9 = true;
                  b2Index = i;
                  break;
                }
              }
            }
            if (pass9 != true) {
              b2Index = this.width;
            }
            // Pixels up to and including b2 take a0's color, and the index is clamped to the last
            // pixel; a0 then moves to b2.
            for (i = refIndex + 1; i <= b2Index; i++) {
              if (refIndex == -1) {
                rowBuffer[Math.min(i, width - 1)] = (byte) (1);
              } else {
                rowBuffer[Math.min(i, width - 1)] = rowBuffer[refIndex];
              }
            }
            refIndex = b2Index;
            codedLength = codedLength + 4;
            break;
          default:
            System.out.println("Default of Switch in G3_2D");
            break;
        }

    }

    return 1;
  }

  /**
   * Expands len bytes to len * 8 entries of 0 or 1, most significant bit first. The 24 extra zero
   * entries let the 13-bit EOL window and code lookahead read past the data.
   */
  private static byte[] unpackBits(byte[] src, int len) {
    byte[] bArray = new byte[(len<<3)+24];
    int i;

    for(i=0; i<len; i++) {
      bArray[(i<<3)] = (byte) ((src[i]&0x80)>>7);
      bArray[(i<<3)+1] = (byte) ((src[i]&(byte)0x40)>>6);
      bArray[(i<<3)+2] = (byte) ((src[i]&(byte)0x20)>>5);
      bArray[(i<<3)+3] = (byte) ((src[i]&(byte)0x10)>>4);
      bArray[(i<<3)+4] = (byte) ((src[i]&(byte)0x08)>>3);
      bArray[(i<<3)+5] = (byte) ((src[i]&(byte)0x04)>>2);
      bArray[(i<<3)+6] = (byte) ((src[i]&(byte)0x02)>>1);
      bArray[(i<<3)+7] = (byte) (src[i]&(byte)0x01);
    }

    return bArray;
  }

  /**
   * Writes length pixels of white (1) or black (0) at columnCount. When the row reaches exactly
   * width pixels, it copies the row to refRow, packs it into outputBuffer and counts it.
   */
  private void fillRun(boolean pixel, int length) {
    byte col = 0;
    if(pixel) col = 1;
    for(int i=columnCount; i<columnCount+length; i++) rowBuffer[i] = (byte) (col);
    columnCount += length;
    if(columnCount == width) {
      byte pixel1 = (byte)0;
      byte additionalBits = (byte)0;
      for (int i = 0; i < this.width; i++) {
        refRow[i] = rowBuffer[i];
        pixel1 = (byte) (pixel1 | (byte) (rowBuffer[i]<<(7-(i%8))));
        if(((i%8 == 7) && (i != 0)) || (i%(this.width-1) == 0) && (i != 0)) {
          additionalBits = 0;
          if(this.width%8 != 0 && i == this.width-1) for(int bit=0; bit<8-this.width%8; bit++) additionalBits = (byte) (additionalBits | (byte)(1<<bit));
          outputBuffer[outPos++%((this.width/8 + Math.min(this.width%8, 1))*rowsPerBlock)] = (byte) (pixel1 | additionalBits);
          pixel1 = 0;
        }
      }
      rowCount++;

      if((rowCount%rowsPerBlock == 0 && rowCount != 0) || (rowCount == totalRows)) {
        notifyRow(outputBuffer);
      }
    }
    if(columnCount > width) {
      System.out.println("Error : Incorrect Pixel Width found..");
    }
  }

  /**
   * Walks the white or black code tree one bit at a time from the current bit position and returns
   * the run value stored for the leaf. It leaves bitPos on the bit after the code.
   */
  private int readCode() {
    short sTable[];
    short sCode = 0;
    int nCount, nTemp;

    if(color == 1) sTable = FaxCodeTables.blackRunTable;
    else sTable = FaxCodeTables.whiteRunTable;

    if(bitPos == 7) {
      currentByte = (bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff;
      bytesRead++;
    }
    // Shifts the current bit up to bit 7 of nCount; from here each step takes bit 7 and shifts
    // left.
    nCount = currentByte << (7 - bitPos);
    while (true) {
      // Adds 2 for a 1 bit, so that nTemp >> 1 selects the node's 0 or 1 child slot.
      nTemp = sCode + ((nCount & 0x80) >> 6);
      nCount <<= 1;
      short next = sTable[nTemp >> 1];
      // a negative entry marks a leaf of the code tree
      if (next < 0) break;
      sCode = next;
      if(bitPos == 0) {
        bitPos = 7;
        // A new byte is fetched only while bytesRead is below streamLength.
        if(bytesRead < streamLength) {
          currentByte = (bitOrder == 2 ? BitReverse.reversed[stream.read() & 0xff] : stream.read()) & 0xff;
          bytesRead++;
          nCount = currentByte;
        }
        continue;
      }
      bitPos--;
    }
    // Skips past the last bit of the code, because the break left bitPos on that bit.
    if(bitPos == 0) bitPos = 7;
    else bitPos--;
    // The run value of a leaf sits two slots after the leaf's own slot.
    nTemp = nTemp + 4;
    return sTable[nTemp >> 1];
  }

  /**
   * Moves the write cursor by run pixels in the current color; a zero or negative run changes
   * nothing.
   */
  private void skipBits(int run) {

    if (run<=0) return;
    runLength=run;
    consumeRun();
    return;
  }

  /**
   * Applies runLength pixels of the current color at bytePos and bitsLeft and moves the cursor
   * past them. White only moves the cursor; black inverts the covered bits.
   */
  private void consumeRun() {
    int    nRemainingRunLength, nMask1, tailBits;

   switch (color) {
    case 0:                                 /* white */

      // From bitsLeft 7, a white run of 10 moves bytePos forward by 1 and leaves bitsLeft at 5.
      if(runLength >= bitsLeft + 1) {
        bytePos += ((runLength - (bitsLeft + 1)+8)>>3);
        runLength -= bitsLeft + 1;
        runLength &= 7;
        bitsLeft = 7 - runLength;
      } else {
        bitsLeft -= runLength;
      }
      break;

    case 1:                                /* black */

      // The run fits inside the current byte. With bitsLeft 5 and a run of 3, the mask is 0x38,
      // which covers bits 5 to 3, and bitsLeft becomes 2.
      if(runLength < bitsLeft + 1) {
        nMask1 = (1 << (runLength)) - 1;
        nMask1 = nMask1 << (bitsLeft + 1 - runLength);
        rowBuffer[bytePos] = (byte)(rowBuffer[bytePos]^nMask1);
        bitsLeft -= runLength;
      } else if(runLength == bitsLeft + 1) {
        // The run ends exactly at bit 0: the low bitsLeft + 1 bits are inverted and the cursor
        // moves to the next byte.
        nMask1 = (255 >>> (7 - bitsLeft));
        rowBuffer[bytePos] = (byte)(rowBuffer[bytePos]^nMask1);
        bitsLeft = 7;

      /* point to next byte ... */
        bytePos++;
      } else {
        // The run crosses a byte boundary: the rest of this byte is inverted, then whole bytes,
        // then tailBits top bits of the final byte. With bitsLeft 5 and a run of 20, that is 6
        // bits, 1 whole byte and 6 tail bits, leaving bitsLeft at 1.
        nMask1 = (255 >> (7 - bitsLeft));
        rowBuffer[bytePos] = (byte)(rowBuffer[bytePos]^nMask1);

        /* point to next byte ... */
        bytePos++;
        runLength -= bitsLeft + 1;

        nRemainingRunLength = runLength >> (3);
        tailBits = runLength % 8;

        while (nRemainingRunLength>0) {

          rowBuffer[bytePos] = (byte) ~rowBuffer[bytePos];

          bytePos++;
          nRemainingRunLength--;
        }

        if (tailBits > 0)
          rowBuffer[bytePos] ^= 255 << (8 - tailBits);

        bitsLeft = 8 - tailBits - 1;
      }
      break;
    }
  }
}
