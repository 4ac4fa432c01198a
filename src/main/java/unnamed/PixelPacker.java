/*
 * Converts between packed 0xAARRGGBB ints and byte arrays holding three bytes per pixel, in RGB or
 * BGR order. Unpacking always sets alpha to opaque. fill sets every byte of an array to 0xFF.
 */
package unnamed;

public final class PixelPacker {
    public static void unpackRgb(byte[] source, int sourceOffset, int[] dest, int destOffset, int count) {
        // Each pixel takes three source bytes, so count pixels need count * 3 bytes.
        if(count * 3 > source.length) throw new ArrayIndexOutOfBoundsException(count);
        if(count > dest.length) throw new ArrayIndexOutOfBoundsException(count);
        for(int i=0;i<count;i++) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 rather than spilling
            // ones into the higher channels when ORed.
            int r = ((int) source[sourceOffset++]) & 0xFF;
            int g = ((int) source[sourceOffset++]) & 0xFF;
            int b = ((int) source[sourceOffset++]) & 0xFF;
            // Alpha is forced to 0xFF, so bytes 0x12, 0x34, 0x56 give 0xFF123456.
            dest[destOffset++] = (0xFF000000) | (r << 16) | (g<<8) | b;
        }
    }

    // writes the low, middle and high byte of each pixel; the offsets are not applied
    public static void packRgb(int[] source, int sourceOffset, byte[] dest, int destOffset, int count) {
        if(count > source.length) throw new ArrayIndexOutOfBoundsException(count);
        if(count * 3 > dest.length) throw new ArrayIndexOutOfBoundsException(count);
        int destIndex = 0;
        for(int i=0;i<count;i++) {
            // The byte cast keeps only the low eight bits, so no mask is needed here.
            byte r = (byte) source[i];
            dest[destIndex++] = r;
            byte g = (byte) ((source[i]>>8) & 0xFF);
            dest[destIndex++] = g;
            byte b = (byte) ((source[i]>>16) & 0xFF);
            dest[destIndex++] = b;
        }
    }

    public static void unpackBgr(byte[] source, int sourceOffset, int[] dest, int destOffset, int count) {
        if(count * 3 > source.length) throw new ArrayIndexOutOfBoundsException(count);
        if(count > dest.length) throw new ArrayIndexOutOfBoundsException(count);
        for(int i=0;i<count;i++) {
            // The byte order is reversed from unpackRgb, so bytes 0x12, 0x34, 0x56 give
            // 0xFF563412.
            int b = ((int) source[sourceOffset++]) & 0xFF;
            int g = ((int) source[sourceOffset++]) & 0xFF;
            int r = ((int) source[sourceOffset++]) & 0xFF;
            dest[destOffset++] = (0xFF000000) | (r << 16) | (g<<8) | b;
        }
    }
	
	public static final void fill(byte[] pixels) {
		for(int i=0; i<pixels.length; i++){
		  // Casting 255 stores byte value -1, whose bit pattern is 0xFF.
		  pixels[i] = (byte)255;
		}
	}
}
