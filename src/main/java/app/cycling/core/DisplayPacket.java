/*
 * Serializes one display update into a fixed layout: a flag byte, the mode byte, a length byte and
 * at most 12 bytes of UTF-8 text. The flag bits come from the latest setMode call. encode writes
 * through buffer and returns frame.
 */
package app.cycling.core;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class DisplayPacket {
    public byte[] frame;
    public ByteBuffer buffer;
    public boolean flag16;
    public boolean flag8;
    public boolean flag4;
    public byte mode;
    public String text;

    public final byte[] encode() {
        ByteBuffer bb = this.buffer;
        ((Buffer) bb).clear();
        byte flags = 0;
        if (this.flag4) {
            flags = (byte) (flags | 4);
        }
        if (this.flag8) {
            flags = (byte) (flags | 8);
        }
        if (this.flag16) {
            flags = (byte) (flags | 16);
        }
        bb.put(flags);
        bb.put(this.mode);
        try {
            byte[] bytes = this.text.getBytes("UTF-8");
            // The cap counts bytes, not characters. A 20-byte text is cut to 12 with a length byte
            // of 12, which can split a multi-byte character.
            int n = Math.min(bytes.length, 12);
            bb.put((byte) n);
            bb.put(bytes, 0, n);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return this.frame;
    }

    /**
     * Modes 1 to 9 set exactly one flag: 16 for 1, 2 and 5 to 9, 8 for mode 3, and 4 for mode 4.
     * Mode 0 or anything above 9 clears all three. For example, setMode(3) followed by encode
     * writes 8 as the first byte.
     */
    public final void setMode(int mode) {
        this.mode = (byte) mode;
        switch (mode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                this.flag4 = false;
                this.flag8 = false;
                this.flag16 = true;
                return;
            case 3:
                this.flag4 = false;
                this.flag8 = true;
                this.flag16 = false;
                return;
            case 4:
                this.flag4 = true;
                this.flag8 = false;
                this.flag16 = false;
                return;
            default:
                // negative modes keep the current flags
                if (mode < 0) {
                    return;
                }
                this.flag4 = false;
                this.flag8 = false;
                this.flag16 = false;
                return;
        }
    }
}
