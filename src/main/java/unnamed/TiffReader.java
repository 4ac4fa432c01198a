/*
 * Walks the chain of TIFF directory offsets in a GrowingByteStream to find where a requested
 * directory starts. readTiffHeaderOffset rewinds to byte 0, checks the byte-order pair and the
 * value 42, switches the stream to little-endian when needed and returns the first offset.
 * readNextIfdOffset follows one link without moving the cursor, and readIfdOffset counts the
 * chain, then walks it again to the requested entry. Failures raise CodecException, which
 * readIfdOffset rethrows unchecked.
 */
package unnamed;

import com.garlevel.niplj.io.GrowingByteStream;

public final class TiffReader {
    public static int readTiffHeaderOffset(GrowingByteStream iStream) throws CodecException {
        int offset = 0;
        if(iStream == null)
            throw new CodecException(-7036);
        // Always reads the header from byte 0, whatever the current position.
        iStream.setPosition(0);
        byte currentByte1 = (byte)iStream.read();
        byte currentByte2 = (byte)iStream.read();
        if((((currentByte1 == 73 && currentByte2 == 73) || (currentByte1 == 77 && currentByte2 == 77)) == false)){
            iStream.close();
            throw new CodecException(-8001);
        }
        // The 73,73 pair switches every later readShort and readInt to little-endian, while 77,77
        // keeps big-endian.
        if(currentByte1 == 73 && currentByte2 == 73)
            iStream.setLittleEndian();
        // Read in the byte order just chosen: bytes 42,0 under little-endian give 42.
        short id = iStream.readShort();
        if(id != 42){
            iStream.close();
            throw new CodecException(-8002);
        }
        offset = iStream.readInt();
        return offset;
    }

    private static int readNextIfdOffset(GrowingByteStream iStream)
    throws CodecException {
        int ifdOffset = 0;
        if(iStream == null)
            throw new CodecException(-7036);
        int currentOffset = iStream.getPosition();
        // Skips the two-byte count and count twelve-byte entries; a count of 3 at offset 8 reads
        // the link at 8 + 2 + 36 = 46.
        iStream.setPosition(currentOffset + 2 + (iStream.readShort()*12));
        ifdOffset = iStream.readInt();
        // Restores the cursor so the caller stays at the directory start.
        iStream.setPosition(currentOffset);
        return ifdOffset;
    }

    public static final int readIfdOffset(GrowingByteStream iStream, int requestedIfd) {
        try {
            if(iStream == null)
                throw new CodecException(-7055);
            int currentOffset = 0;
            int numberOfIfds = 0;
	    // First pass counts the directories in the chain.
	    currentOffset = readTiffHeaderOffset(iStream);
            while(currentOffset != 0){
                numberOfIfds++;
                iStream.setPosition(currentOffset);
		    currentOffset = readNextIfdOffset(iStream);
                // an IFD takes at least 6 bytes, so more IFDs than that is a chain that loops
                if(currentOffset >= iStream.getCapacity() || numberOfIfds > iStream.getCapacity() / 6)
            	    break;
            }
            // Directories are numbered from 1: a chain of 3 accepts 1 to 3, while 0 or 4 closes
            // the stream and throws.
            if (requestedIfd <= 0 || requestedIfd > numberOfIfds) {
                iStream.close();
                throw new CodecException(-7081);
            }
            int loc = 0;
            // Second pass restarts from the header; requesting 1 returns the header's offset
            // without following any link.
            currentOffset = readTiffHeaderOffset(iStream);
            while(currentOffset != 0){
                loc++;
                if (loc >= requestedIfd)
                    return currentOffset;
                else
                    iStream.setPosition(currentOffset);
                currentOffset = readNextIfdOffset(iStream);
            }

            //check if the loc is invalid
            if (loc < requestedIfd)
                return 0;


            return 0;
        } catch (CodecException e) {
            // Rethrows the CodecException unchecked, so callers receive it without a throws
            // clause.
            throw TiffReader.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
