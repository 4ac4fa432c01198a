package unnamed;

import java.util.Hashtable;

import com.garlevel.niplj.io.GrowingByteStream;

public final class TagTable {
    private short entryCount;
    private Hashtable entries;

    private int nextIfdOffset;

    public TagTable(GrowingByteStream growingByteStream) {
        this.entryCount = growingByteStream.readShort();
        this.entries = new Hashtable(this.entryCount);
        for (int i = 0; i < this.entryCount; ++i) {
            final TypedValue typedValue = new TypedValue();
            typedValue.tagId = growingByteStream.readShort();
            typedValue.dataType = growingByteStream.readShort();
            typedValue.length = growingByteStream.readInt();
            switch (typedValue.dataType) {
                case 1:
                case 2:
                case 6:
                case 7: {
                    byte[] data;
                    if (typedValue.length > 4) {
                        data = new byte[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        growingByteStream.read(data);
                        growingByteStream.setPosition(position);
                    }
                    else {
                        data = new byte[4];
                        growingByteStream.read(data);
                        if (typedValue.length == 1) {
                            typedValue.value = (data[0] & 0xFF);
                        }
                        else {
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
                    if (typedValue.length <= 1) {
                        final int[] data2 = new int[1];
                        data2[0] = growingByteStream.readShort() & 0xFFFF;
                        typedValue.data = data2;
                        // skip the unused half of the 4 byte value field
                        growingByteStream.setPosition(growingByteStream.getPosition() + 2);
                        typedValue.value = (data2[0] & 0xFFFF);
                        break;
                    }
                    else if (typedValue.length == 2) {
                        final int[] data3 = new int[2];
                        data3[0] = growingByteStream.readShort() & 0xFFFF;
                        data3[1] = growingByteStream.readShort() & 0xFFFF;
                        typedValue.data = data3;
                        typedValue.value = (data3[0] << 16 | (data3[1] & 0xFFFF));
                        break;
                    }
                    else {
                        final int[] data4 = new int[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        for (int j = 0; j < typedValue.length; ++j) {
                            data4[j] = growingByteStream.readShort() & 0xFFFF;
                        }
                        typedValue.data = data4;
                        growingByteStream.setPosition(position);
                        break;
                    }
                }
                case 4:
                case 9:
                case 11: {
                    if (typedValue.length <= 1) {
                        final int[] data7 = new int[1];
                        data7[0] = growingByteStream.readInt();
                        typedValue.value = data7[0];
                        typedValue.data = data7;
                        break;
                    }
                    else {
                        final int[] data5 = new int[typedValue.length];
                        typedValue.value = growingByteStream.readInt();
                        final int position = growingByteStream.getPosition();
                        growingByteStream.setPosition(typedValue.value);
                        for (int k = 0; k < typedValue.length; ++k) {
                            data5[k] = growingByteStream.readInt();
                        }
                        typedValue.data = data5;
                        growingByteStream.setPosition(position);
                        break;
                    }
                }
                case 5:
                case 10:
                case 12: {
                    final int[] data6 = new int[2 * typedValue.length];
                    typedValue.value = growingByteStream.readInt();
                    final int position = growingByteStream.getPosition();
                    growingByteStream.setPosition(typedValue.value);
                    for (int l = 0; l < data6.length; ++l) {
                        data6[l] = growingByteStream.readInt();
                    }
                    typedValue.data = data6;
                    growingByteStream.setPosition(position);
                    break;
                }
                default:
                    // a type not read here still takes its four byte value field
                    typedValue.value = growingByteStream.readInt();
            }
            this.entries.put(new Integer(typedValue.tagId & 0xFFFF), typedValue);
        }
        this.nextIfdOffset = growingByteStream.readInt();
    }
    
    public final Hashtable getEntries() {
        return this.entries;
    }
    
    public final String toString() {
        return this.entryCount + "\n" + this.entries.toString() + "\n" + this.nextIfdOffset;
    }
}
