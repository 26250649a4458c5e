/*
 * Computes a 16-bit CRC four bits at a time, folding each byte's low nibble and then its high
 * nibble into the running value through the sixteen-entry table.
 */
package app.calendar;

public abstract class Crc16 {
	/*
	 * Nibble lookup table for the CRC-16.
	 */
	public static final int[] CRC_TABLE = { 0x0000, 0xCC01, 0xD801, 0x1400,
			0xF001, 0x3C00, 0x2800, 0xE401, 0xA001, 0x6C00, 0x7800, 0xB401,
			0x5000, 0x9C01, 0x8801, 0x4400 };

	public static int update(final byte[] buffer, final int bufferLength,
			final int crc) {
		int calc = crc;
		for (int i = 0; i < bufferLength; i++) {
			final byte element = buffer[i];
			int tmp = (CRC_TABLE[(calc & 0xf)] & 0xFFFF)
					^ ((calc >> 4) & 0xfff) ^ CRC_TABLE[(element & 0x0F)];
			calc = ((CRC_TABLE[(tmp & 0x0F)] & 0xffff)
					^ ((tmp & 0xffff) >> 4 & 0xfff) ^ CRC_TABLE[((element & 0xff) >> 4) & 0x0F]);
			// A zero bufferLength returns crc unchanged; passing a previous result back as crc
			// continues the sum over another buffer.
			calc &= 0xFFFF;
		}
		return calc;
	}
}
