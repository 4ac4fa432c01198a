package unnamed;

/**
 * BitReverse : byte tables the decoders look up.
 */
public final class BitReverse
{
	/** Each byte with its bits in reverse order */
	public static final byte[] reversed = new byte[256];

	/** The bits of each byte, high bit first, as 0 and 1 bytes: 8 entries a byte */
	public static final byte[] bitExpansion = new byte[256 * 8];

	/** The high and the low nibble of each byte: 2 entries a byte */
	public static final byte[] nibbleExpansion = new byte[256 * 2];

	/** Gray ramps, black to white and white to black, for 4 and 8 bit gray images */
	public static final int[] ascending4 = new int[16], descending4 = new int[16];
	public static final int[] ascending8 = new int[256], descending8 = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			for (int bit = 0; bit < 8; bit++)
			{
				bitExpansion[(i << 3) + bit] = (byte) ((i >> (7 - bit)) & 1);
				reversed[i] |= (byte) (((i >> bit) & 1) << (7 - bit));
			}
			nibbleExpansion[i << 1] = (byte) (i >> 4);
			nibbleExpansion[(i << 1) + 1] = (byte) (i & 0x0F);
			ascending8[i] = i;
			descending8[i] = 255 - i;
		}
		for (int i = 0; i < 16; i++)
		{
			ascending4[i] = i * 17;
			descending4[i] = 255 - i * 17;
		}
	}
}
