package app.calendar;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The FIT CRC-16 of headers (TripUtil, FitHeaderPacket) and of transferred chunks (BufferHandler). */
public class Crc16Test {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void checkValueOfTheFitCrc() {
        assertEquals(0xBB3D, Crc16.update(CHECK, CHECK.length, 0));
    }

    @Test
    public void continuesAcrossChunks() {
        byte[] rest = new byte[5];
        System.arraycopy(CHECK, 4, rest, 0, 5);
        int crc = Crc16.update(CHECK, 4, 0);
        assertEquals(0xBB3D, Crc16.update(rest, 5, crc));
    }
}
