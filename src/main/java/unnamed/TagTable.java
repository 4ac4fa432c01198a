/*
 * Reads one table of tagged entries from a byte stream positioned at its count. The layout is a
 * 16-bit entry count, then that many 12-byte entries (tag id, type, count, and a 4-byte value or
 * offset), then a 4-byte offset of the next table. Byte order comes from the stream. Values that
 * fit in four bytes are decoded from the entry itself. Larger values are read at the offset, after
 * which the position is restored so the next entry follows on. Each entry is stored as a
 * TypedValue keyed by its unsigned tag id.
 */
package unnamed;

import java.util.Hashtable;

import com.garlevel.niplj.io.GrowingByteStream;

public final class TagTable {
    private short entryCount;
    private Hashtable entries;

    /**
     * Offset read after the last entry; only exposed through toString.
     */
    private int nextIfdOffset;

    public TagTable(GrowingByteStream growingByteStream) {
        this.entryCount = growingByteStream.readShort();
        // Capacity is the count; a count read as negative makes the Hashtable constructor throw
        // IllegalArgumentException, and zero gives an empty table.
        this.entries = new Hashtable(this.entryCount);
        for (int i = 0; i < this.entryCount; ++i) {
            final TypedValue typedValue = new TypedValue();
            typedValue.tagId = growingByteStream.readShort();
            typedValue.dataType = growingByteStream.readShort();
            typedValue.length = growingByteStream.readInt();
            // Types are grouped by element size: 1, 2, 6 and 7 are bytes; 3 and 8 are 16-bit; 4, 9
            // and 11 are 32-bit; 5, 10 and 12 take two 32-bit words each.
            switch (typedValue.dataType) {
                case 1:
                case 2:
                case 6:
                case 7: {
                    byte[] data;
                    // More than four bytes cannot fit in the value field, so it holds an offset
                    // where length bytes are read.
                    if (typedValue.length > 4) {
                        data = new byte[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        // Saved so reading resumes at the next entry after the jump to the offset.
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        growingByteStream.read(data);
                        growingByteStream.setPosition(position);
                    }
                    else {
                        // Up to four bytes lie in the value field itself; data then always has
                        // four entries, whatever the length.
                        data = new byte[4];
                        growingByteStream.read(data);
                        if (typedValue.length == 1) {
                            typedValue.value = (data[0] & 0xFF);
                        }
                        else {
                            // Packs the bytes from high to low, and the swap below reverses them
                            // for little-endian streams: bytes 01 02 03 04 give 0x01020304, or
                            // 0x04030201 when little-endian.
                            typedValue.value = ((data[0] << 24 & 0xFF000000) | (data[1] << 16 & 0xFF0000) | (data[2] << 8 & 0xFF00) | (data[3] & 0xFF));
                        }
                        if (growingByteStream.isLittleEndian()) {
                            typedValue.value = ((typedValue.value << 24 & 0xFF000000) | (typedValue.value << 8 & 0xFF0000) | (typedValue.value >> 8 & 0xFF00) | typedValue.value >>> 24);
                        }
                    }
                    typedValue.data = data;
                    break;
                }
                case 3:
                case 8: {
                    // One 16-bit value sits in the first half of the field and is read unsigned,
                    // so 0xFFFF stays 65535.
                    if (typedValue.length <= 1) {
                        final int[] data = new int[1];
                        data[0] = growingByteStream.readShort() & 0xFFFF;
                        typedValue.data = data;
                        // skip the unused half of the 4 byte value field
                        growingByteStream.setPosition(growingByteStream.getPosition() + 2);
                        typedValue.value = (data[0] & 0xFFFF);
                        break;
                    }
                    else if (typedValue.length == 2) {
                        final int[] data = new int[2];
                        data[0] = growingByteStream.readShort() & 0xFFFF;
                        data[1] = growingByteStream.readShort() & 0xFFFF;
                        typedValue.data = data;
                        // Two values fill the field; value packs the first into the high half, so
                        // 1 and 2 give 0x00010002.
                        typedValue.value = (data[0] << 16 | (data[1] & 0xFFFF));
                        break;
                    }
                    else {
                        // Three or more values need over four bytes, so the field is an offset;
                        // value keeps that offset while data gets the values.
                        final int[] data = new int[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        for (int j = 0; j < typedValue.length; ++j) {
                            data[j] = growingByteStream.readShort() & 0xFFFF;
                        }
                        typedValue.data = data;
                        growingByteStream.setPosition(position);
                        break;
                    }
                }
                case 4:
                case 9:
                case 11: {
                    // A single 32-bit value is the field itself; more are read from the offset it
                    // holds.
                    if (typedValue.length <= 1) {
                        final int[] data = new int[1];
                        data[0] = growingByteStream.readInt();
                        typedValue.value = data[0];
                        typedValue.data = data;
                        break;
                    }
                    else {
                        final int[] data = new int[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        for (int k = 0; k < typedValue.length; ++k) {
                            data[k] = growingByteStream.readInt();
                        }
                        typedValue.data = data;
                        growingByteStream.setPosition(position);
                        break;
                    }
                }
                case 5:
                case 10:
                case 12: {
                    // These types always use an offset, and each element takes two ints, so a
                    // count of 3 reads 6.
                    final int[] data = new int[2 * typedValue.length];
                    typedValue.value = growingByteStream.readInt();
                    final int position = growingByteStream.getPosition();
                    growingByteStream.setPosition(typedValue.value);
                    for (int l = 0; l < data.length; ++l) {
                        data[l] = growingByteStream.readInt();
                    }
                    typedValue.data = data;
                    growingByteStream.setPosition(position);
                    break;
                }
                default:
                    // a type not read here still takes its four byte value field
                    typedValue.value = growingByteStream.readInt();
            }
            // Masking makes the key unsigned: a tag read as -30871 becomes 34665. A repeated tag
            // id replaces the earlier entry.
            this.entries.put(new Integer(typedValue.tagId & 0xFFFF), typedValue);
        }
        // Read after the loop, so these are the four bytes following the last entry.
        this.nextIfdOffset = growingByteStream.readInt();
    }
    
    /**
     * Returns the table itself, so changes made by the caller show here too.
     */
    public final Hashtable getEntries() {
        return this.entries;
    }
    
    /**
     * Count, table and next offset, one per line.
     */
    public final String toString() {
        return this.entryCount + "\n" + this.entries.toString() + "\n" + this.nextIfdOffset;
    }
}
