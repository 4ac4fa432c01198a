package unnamed;

/**
 * FaxCodeTables : the ITU-T T.4 run length code words. Entries 0 to 63 are the terminating
 * codes of runs 0 to 63, 64 to 90 the make-up codes of runs 64 to 1728 and 91 to 103 the
 * extended make-up codes of runs 1792 to 2560, each as its numeric value and its length in bits.
 * The run tables are the decoding trees that FaxDecoder.readCode walks: a node at index n holds
 * in [n] the child for a 0 bit and in [n+1] the one for a 1 bit, each as twice the child's index
 * or negative for a leaf, and in [n+2] and [n+3] the run length of the leaf, -1 where no code
 * word ends.
 */
final class FaxCodeTables
{
	public static final int[] whiteCodes = {
		53, 7, 7, 8, 11, 12, 14, 15, 19, 20, 7, 8, 8, 3, 52, 53,
		42, 43, 39, 12, 8, 23, 3, 4, 40, 43, 19, 36, 24, 2, 3, 26,
		27, 18, 19, 20, 21, 22, 23, 40, 41, 42, 43, 44, 45, 4, 5, 10,
		11, 82, 83, 84, 85, 36, 37, 88, 89, 90, 91, 74, 75, 50, 51, 52,
		27, 18, 23, 55, 54, 55, 100, 101, 104, 103, 204, 205, 210, 211, 212, 213,
		214, 215, 216, 217, 218, 219, 152, 153, 154, 24, 155, 8, 12, 13, 18, 19,
		20, 21, 22, 23, 28, 29, 30, 31
	};
	public static final int[] whiteLengths = {
		8, 6, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6,
		6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8,
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
		5, 5, 6, 7, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9,
		9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 9, 11, 11, 11, 12, 12,
		12, 12, 12, 12, 12, 12, 12, 12
	};
	public static final int[] blackCodes = {
		55, 2, 3, 2, 3, 3, 2, 3, 5, 4, 4, 5, 7, 4, 7, 24,
		23, 24, 8, 103, 104, 108, 55, 40, 23, 24, 202, 203, 204, 205, 104, 105,
		106, 107, 210, 211, 212, 213, 214, 215, 108, 109, 218, 219, 84, 85, 86, 87,
		100, 101, 82, 83, 36, 55, 56, 39, 40, 88, 89, 43, 44, 90, 102, 103,
		15, 200, 201, 91, 51, 52, 53, 108, 109, 74, 75, 76, 77, 114, 115, 116,
		117, 118, 119, 82, 83, 84, 85, 90, 91, 100, 101, 8, 12, 13, 18, 19,
		20, 21, 22, 23, 28, 29, 30, 31
	};
	public static final int[] blackLengths = {
		10, 3, 2, 2, 3, 4, 4, 5, 6, 6, 7, 7, 7, 8, 8, 9,
		10, 10, 10, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12,
		12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
		12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
		10, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13,
		13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 11, 11, 11, 12, 12,
		12, 12, 12, 12, 12, 12, 12, 12
	};

	public static final short[] whiteRunTable = runTable(whiteCodes, whiteLengths);
	public static final short[] blackRunTable = runTable(blackCodes, blackLengths);

	private static short[] runTable(int[] codes, int[] lengths)
	{
		short[] tree = new short[4 * 256];
		java.util.Arrays.fill(tree, (short) -1);
		int nodes = 4;
		for (int i = 0; i < codes.length; i++)
		{
			int node = 0;
			for (int bit = lengths[i] - 1; bit > 0; bit--)
			{
				int next = node + ((codes[i] >> bit) & 1);
				if (tree[next] < 0)
				{
					tree[next] = (short) (nodes << 1);
					nodes += 4;
				}
				node = tree[next] >> 1;
			}
			tree[node + 2 + (codes[i] & 1)] = (short) (i < 64 ? i : (i - 63) << 6);
		}
		return java.util.Arrays.copyOf(tree, nodes);
	}
}
