/*
 * Identifies an image format from the first eight bytes of a GrowingByteStream and returns a small
 * integer code whose meaning the inline comments give, or 0 when nothing matches. The checks run
 * in order: two-byte signatures first, then a six-character case-insensitive text match, then full
 * eight-byte signatures.
 */
package unnamed;

import com.garlevel.niplj.io.GrowingByteStream;

public final class ImageFormatDetector {
    public static int DPI_X = 96, DPI_Y = 96;
    public static int detectImageType(GrowingByteStream iStream) {
        byte[] tempBuffer = new byte[8];
        // Consumes eight bytes from the current position, blocking until they arrive, and does not
        // rewind. A completed stream with fewer bytes throws IOException.
        iStream.read(tempBuffer, 0, 8);
        if((tempBuffer[0] == 73 && tempBuffer[1] == 73) ||(tempBuffer[0] == 77 && tempBuffer[1] == 77)){
            return 1; // TIFF
        }
        else if(tempBuffer[0] == 'B' && tempBuffer[1] == 'M'){
            return 2; // BMP
        }
        else if(tempBuffer[0] == (byte)0xFF && tempBuffer[1] == (byte) 0xD8){
            return 3; // JPEG
        }
        else if(tempBuffer[0] == 10){
            return 4; // PCX
        }
        else{
            // Decoded with the platform default charset; uppercasing lets lower-case variants
            // match as well.
            String temp = new String(tempBuffer, 0, 6);
            String cTemp = temp.toUpperCase();
            if(cTemp.compareTo("GIF89A") == 0 || cTemp.compareTo("GIF87A") == 0){
                return 5; // GIF
            }
            if(tempBuffer[0] == -79 && tempBuffer[1] == 104 && tempBuffer[2] == -34 && tempBuffer[3] == 58
               && tempBuffer[4] == 4  && tempBuffer[5] == 16 && tempBuffer[6] == 0 && tempBuffer[7] == 0){
                return 6; // DCX
            }
            else if(tempBuffer[0] == -119 && tempBuffer[1] == 80 && tempBuffer[2] == 78  && tempBuffer[3] == 71
                    && tempBuffer[4] == 13 && tempBuffer[5] == 10 && tempBuffer[6] == 26  && tempBuffer[7] == 10){
                return 7; // PNG
            }
            else
                return 0; // unknown format
        }
    }

}
