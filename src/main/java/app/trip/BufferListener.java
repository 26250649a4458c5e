/*
 * Callback that receives a ByteBuffer; a Packet carries one with its buffer.
 */
package app.trip;

import java.nio.ByteBuffer;

public abstract interface BufferListener {
	abstract public void onBuffer(ByteBuffer buffer);
}
