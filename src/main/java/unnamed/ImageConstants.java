package unnamed;

import java.awt.image.ColorModel;

public final class ImageConstants {

	public static int MAX_LENGTH = 128;
	public static int SAMPLE_MODE = 2;
	public static int PLANAR_FLAG = 1;
	public static int PALETTE_LIMIT = 3;
	public static int BLOCK_SIZE = 10;
	public static int OUTPUT_CAPACITY = 136;
	public static int HEADER_SIZE = 96;
	public static int ROW_ALIGN = 32;
	public static int TILE_CAPACITY = 132;
	public static int LEVEL_COUNT = 6;
	public static int SCAN_LINES = 32;

	public int width, height, bitCount, samplesPerPixel, rowStride, dataOffset;
	public ColorModel colorModel;

}
