/*
 * Pairs a byte buffer with a BufferListener; CommandDispatcher.obtainBuffer sets both.
 */
package app.trip;

import java.nio.ByteBuffer;

public final class Packet {
	public BufferListener listener;
	public ByteBuffer buffer;
}
