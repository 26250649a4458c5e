/*
 * Holds a byte array and assembles the four bytes starting at a position into an int, lowest byte
 * first.
 */
package app.trip;

import java.util.ArrayList;

public final class BufferReader
{
	public ArrayList items;
	public byte[] data;
	
	// Little-endian 32-bit read.
	public final int readInt32(final int pos)
	{
		final byte[] src = data;
		return (((src[pos+3] & 0xFF) << 24) + ((src[pos+2] & 0xFF) << 16) + ((src[pos+1] & 0xFF) << 8) + (src[pos] & 0xFF));
	}
}
