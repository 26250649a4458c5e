/*
 * Streaming SipHash-2-4 keyed by two longs. update packs bytes little-endian into an 8-byte word
 * and compresses each full word, and finish pads the rest, adds the length and runs the final
 * rounds. Construct it, call update any number of times, then call finish once.
 */
package app.core2;

// SipHash-2-4 hasher.
public final class SipHasher {

	public SipHasher(long k0, long k1) {
		v0 = 0x736f6d6570736575L ^ k0;
		v1 = 0x646f72616e646f6dL ^ k1;
		v2 = k0 ^ 0x6c7967656e657261L;
		v3 = 0x7465646279746573L ^ k1;
		tailLength = 0;
		totalLength = 0;
		tail = 0;
	}

	public final void update(byte[] data, int offset, int length) {
		byte unsignedByte;
		while (length > 0) {
			unsignedByte = data[offset];
			// Only the length modulo 256 is kept, since that is all the final word carries: 300
			// bytes give 44.
			totalLength = (totalLength + 1) & 0xFF;
			tail |= (unsignedByte & 0xFFL) << (8 * tailLength);
			tailLength++;
			if (tailLength >= 8) {
				processBlock();
				tailLength = 0;
				tail = 0;
			}
			offset++;
			length--;
		}
	}

	public final long finish() {
		while (tailLength < 7) {
			tail |= 0;
			tailLength++;
		}
		// The loop leaves tailLength at 7, which puts the length byte in bits 56 to 63.
		tail |= (long) totalLength << (8 * tailLength);
		processBlock();
		v2 ^= 0xff;
		for (int i = 0; i < 4; i++) sipRound();
		return v0 ^ v1 ^ v2 ^ v3;
	}

	public final void processBlock() {
		v3 ^= tail;
		for(int i = 0; i < 2; i++) sipRound();
		v0 ^= tail;
	}

	public final void sipRound() {
		v0 += v1;
		v2 += v3;
		v1 = rotateLeft(13, v1);
		v3 = rotateLeft(16, v3);
		v1 ^= v0;
		v3 ^= v2;
		v0 = rotateLeft(32, v0);
		v2 += v1;
		v0 += v3;
		v1 = rotateLeft(17, v1);
		v3 = rotateLeft(21, v3);
		v1 ^= v2;
		v3 ^= v0;
		v2 = rotateLeft(32, v2);
	}

	public static long rotateLeft(int s, long x) {
		return x << s | x >>> (64 - s); // java don't have unsigned integer types
	}

	public long v0;
	public long v1;
	public long v2;
	public long v3;

	public int tailLength;
	public int totalLength;
	public long tail;

}
