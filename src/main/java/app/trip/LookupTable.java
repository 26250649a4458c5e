/*
 * Two fixed byte tables, each read by row and by a 1-based position counted from the end of the
 * row. An out-of-range row or position yields 0, which no table entry equals, so 0 marks a miss.
 */
package app.trip;

public final class LookupTable {
	public final static byte[][] primaryTable = {
			{ 38, 28 },
			{ 36, 26 },
			{ 34, 24 },
			{ 40, 30, 22 },
			{ 52, 39 },
			{ 52, 36 },
			{ 50, 34 },
			{ 54, 42 },
			{ 55, 42 },
			{ 53, 39 },
			{ 52, 38 },
			{ 46, 36 } };

	public static final byte[][] secondaryTable = {
			{ 11, 13, 15, 17, 19, 21, 24, 27, 31, 35, 40 },
			{ 11, 13, 15, 17, 19, 21, 24, 28, 32, 37, 42 },
			{ 11, 12, 13, 14, 15, 16, 17, 19, 21, 23, 25 },
			{ 11, 12, 13, 14, 15, 17, 19, 21, 23, 25, 28 },
			{ 11, 12, 13, 14, 15, 17, 19, 21, 24, 27, 30 },
			{ 12, 13, 14, 15, 16, 17, 18, 19, 21, 23, 25 },
			{ 12, 13, 14, 15, 16, 17, 19, 21, 23, 25, 28 },
			{ 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 23 },
			{ 11, 12, 13, 14, 16, 18, 20, 22, 25, 28, 32 },
			{ 14, 15, 16, 17, 18, 19, 20, 21, 23, 25, 28 },
			{ 11, 13, 15, 17, 19, 21, 23, 25, 27, 30, 34 } };

	public byte firstValue;
	public byte secondValue;

	// Rows are read back to front: position 1 is the last entry of the row.
	public static byte lookupPrimary(final int index, int length)
	{
		// length is decremented inside the test. For example, index 3 with length 1 gives src[2] =
		// 22, length 3 gives src[0] = 40, and length 0 or 4 gives 0.
		if ((index >= 0 && index < 12) && (length -= 1) >= 0) {
			final byte[] src = primaryTable[index];
			final int dstIndex = length;
			if (dstIndex < src.length) {
				return src[src.length - length - 1];
			}
		}
		return 0;
	}
	
	public static byte lookupSecondary(final int index, int length) {
		// Every row here holds 11 values: index 0 with length 1 gives 40, and length 11 gives 11.
		if ((index >= 0 && index < 11) && (length -= 1) >= 0) {
			final byte[] src = secondaryTable[index];
			final int dstIndex = length;
			if (dstIndex < src.length) {
				return src[src.length - length - 1];
			}
		}
		return 0;
	}
}
