package app.core2;

import java.nio.ByteBuffer;

// Holds a fixed-size buffer together with its writer.
public final class PayloadBuffer {

	/**
	 * Capacity is fixed at construction; writer stays null until assigned.
	 */
	public final ByteBuffer buffer;
	public BufferWriter writer;

	public PayloadBuffer(int size) {
		buffer = ByteBuffer.allocate(size);
	}

}
