package app.cycling.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** J37/J38/J40: the alert text frame that CyclingComputer sends to the computer. */
public class DisplayPacketTest {

    @Test
    public void alertFrameCarriesFlagModeAndAtMostTwelveBytesOfText() {
        DisplayPacket packet = new DisplayPacket();
        (packet.buffer = ByteBuffer.wrap(packet.frame = new byte[20])).order(ByteOrder.LITTLE_ENDIAN);
        packet.setMode(1);
        packet.text = "Call from Alexander";
        byte[] frame = packet.encode();

        assertEquals(16, frame[0]);
        assertEquals(1, frame[1]);
        assertEquals(12, frame[2]);
        assertArrayEquals("Call from Al".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(frame, 3, 15));

        packet.setMode(3);
        assertEquals(8, packet.encode()[0]);
        packet.setMode(4);
        assertEquals(4, packet.encode()[0]);
    }
}
