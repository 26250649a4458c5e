package app.cycling.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J35: the segment frames that the phone sends to the computer's display. */
public class SegmentDisplayWriterTest {

    private static SegmentDisplayWriter writer() {
        SegmentDisplayWriter writer = new SegmentDisplayWriter();
        writer.buffer = new byte[32];
        writer.scratchBuffer = new byte[32];
        return writer;
    }

    @Test
    public void twoDigitsWithTheHundredsIcon() {
        SegmentDisplayWriter writer = writer();
        writer.writeTwoDigits(123, 1);
        assertEquals(SegmentDisplayWriter.DIGIT_TABLE[3], writer.buffer[6]);
        assertEquals(SegmentDisplayWriter.DIGIT_TABLE[2], writer.buffer[5]);
        assertEquals(1, (writer.buffer[22] >> 6) & 3);
    }

    @Test
    public void negativeNumberShowsOneMinusSignThenBlanks() {
        SegmentDisplayWriter writer = writer();
        writer.writeNumber(false, -7, 0, 1);
        assertEquals(SegmentDisplayWriter.DIGIT_TABLE[7], writer.buffer[9]);
        assertEquals(64, writer.buffer[8]);
        assertEquals(0, writer.buffer[7]);
    }
}
