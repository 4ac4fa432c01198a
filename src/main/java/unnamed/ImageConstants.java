/*
 * Static integer codes for image types, plus public fields that describe one image's size, type,
 * resolution, row length and colour model. BGR and TRUE_COLOR share one value.
 */
package unnamed;

import java.awt.image.ColorModel;

public final class ImageConstants {

	public static int GRAY = 128;
	public static int PALETTE = 2;
	public static int BILEVEL = 1;
	public static int PALETTE_1 = 3;
	public static int PALETTE_8 = 10;
	public static int GRAY_8 = 136;
	public static int RGB = 96;
	public static int BGR = 32;
	public static int GRAY_4 = 132;
	public static int PALETTE_4 = 6;
	public static int TRUE_COLOR = 32;

	public int width, height, imageType, xResolution, yResolution, bytesPerRow;
	public ColorModel colorModel;

}
