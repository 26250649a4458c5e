/*
 * Copies incoming byte chunks into the packets array in arrival order, rewriting the first byte of
 * each copy so that a first or last packet carries its flag bits; count is the next free slot and
 * grows by one on each add.
 */
package app.cycling.core;

public final class PacketCollector {
    public final boolean lastPacket;
    public final Object[] packets;
    public final boolean firstPacket;
    public int count;
    public final int mode;

    public PacketCollector(final boolean firstPacket, final boolean lastPacket, final Object[] packets, final int mode) {
        this.mode = mode;
        this.firstPacket = firstPacket;
        this.lastPacket = lastPacket;
        this.packets = packets;
        this.count = 0;
    }

    public final void add(final byte[] data, final int size) {
        switch (mode) {
            case 0: {
                // Only the first size bytes are copied, so size must not exceed data.length, and a
                // full packets array makes the store throw. Example with both flags and first byte
                // 0x07: masking gives 0x01, then clearing bit 2 and setting bit 1 gives 0x03.
                // Every mode takes the same steps.
                final byte[] ack = new byte[size];
                System.arraycopy(data, 0, ack, 0, size);
                if (this.firstPacket) {
                    ack[0] = (byte) (ack[0] & 0x01);
                }
                if (this.lastPacket) {
                    ack[0] = (byte) ((ack[0] & ~0x04) | 0x02);
                }
                this.packets[this.count++] = ack;
                break;
            }
            default: {
                final byte[] ack = new byte[size];
                System.arraycopy(data, 0, ack, 0, size);
                if (this.firstPacket) {
                    ack[0] = (byte) (ack[0] & 0x01);
                }
                if (this.lastPacket) {
                    ack[0] = (byte) ((ack[0] & ~0x04) | 0x02);
                }
                this.packets[this.count++] = ack;
                break;
            }
        }
    }
}
