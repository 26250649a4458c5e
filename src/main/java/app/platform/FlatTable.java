package app.platform;

import java.nio.ByteBuffer;

/**
 * A table of a flat buffer: its position in buffer and the field offsets its vtable gives.
 */
public class FlatTable {
    public int position;
    public ByteBuffer buffer;

    /**
     * Offset of the field at vtableOffset, counted from position, or 0 when the table lacks it.
     */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
