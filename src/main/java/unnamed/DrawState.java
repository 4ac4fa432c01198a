/*
 * Plain holder of seven public numeric fields for size, bit depth, compression, horizontal
 * resolution and color counts, all zeroed on construction.
 */
package unnamed;

final class DrawState
{
	public int width;
	public int height;
	public short bitCount;
	public int compression;
	public int xPixelsPerMeter;
	public int colorsUsed;
	public int colorsImportant;

	public DrawState()
	{
		width = 0;
		height = 0;
		bitCount = 0;
		compression = 0;
		xPixelsPerMeter = 0;
		colorsUsed = 0;
		colorsImportant = 0;
	}
}
