package app.core2;

import java.nio.ByteBuffer;

// Interface to write data into buffer.
public interface BufferWriter {

	/**
	 * Writes into the given buffer; the caller sizes it, so writes must fit its capacity.
	 */
	void writeTo(ByteBuffer chunk);

}
