package app.trip;

import com.fenmeno.cycling.type.Lap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds the streams of a lap file and converts laps to and from fixed-size binary records
 * of 18 fields.
 *
 * <p>The record size is given by {@link #RECORD_SIZE}.
 *
 * @see Lap
 */
public final class LapStream {

    /**
     * Closes input, then output, each in its own try so a failure on one still lets the other
     * close. Errors are ignored, and fields are nulled so a repeated call does nothing.
     */
    public void close() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (Exception e) {
        }
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception e) {
        }
        this.fileOutput = null;
    }

    /**
     * Number of bytes per lap record, computed from the bit sizes of its 18 fields.
     */
    public static final int RECORD_SIZE;

    static {
        // Field sizes in bits, in record order
        int[] fieldBits = {32, 16, 64, 64, 32, 32, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
        int totalBits = 0;
        for (int i = 0; i < 18; i++) totalBits += fieldBits[i];
        // The 18 fields total 688 bits, so each record is 86 bytes.
        RECORD_SIZE = totalBits / 8;
    }

    public FileOutputStream fileOutput;
    public BufferedInputStream input;
    public BufferedOutputStream output;
    /**
     * One shared buffer per instance, so reads on the same instance must not overlap.
     */
    public final byte[] buffer = new byte[RECORD_SIZE];
    public final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

    /**
     * Serializes a {@link Lap} object into the provided ByteBuffer.
     *
     * @param lap    the lap to encode
     * @param buffer the output buffer
     */
    public static void encodeLap(Lap lap, ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        // After clear the buffer is written from position 0. The order is ByteBuffer's default
        // big-endian and must follow the field table behind RECORD_SIZE; the 18 puts fill exactly
        // 86 bytes.
        buffer.putInt(lap.lapType);
        // startIndex is narrowed to 16 bits and read back signed, so 40000 comes back as -25536.
        buffer.putShort((short) lap.startIndex);
        buffer.putLong(lap.startTime);
        buffer.putLong(lap.endTime);
        buffer.putFloat(lap.speedAverage);
        buffer.putFloat(lap.speedMax);
        buffer.putDouble(lap.distanceStart);
        buffer.putDouble(lap.distanceEnd);
        buffer.putFloat(lap.startPosition.coordA);
        buffer.putFloat(lap.startPosition.coordB);
        buffer.putFloat(lap.startPosition.coordC);
        buffer.putFloat(lap.startPosition.coordD);
        buffer.putFloat(lap.startPosition.coordE);
        buffer.putFloat(lap.endPosition.coordA);
        buffer.putFloat(lap.endPosition.coordB);
        buffer.putFloat(lap.endPosition.coordC);
        buffer.putFloat(lap.endPosition.coordD);
        buffer.putFloat(lap.endPosition.coordE);
    }

    /**
     * Deserializes a {@link Lap} object from the provided ByteBuffer.
     * Masks lapType with 3 to keep only the lower 2 bits.
     *
     * @param lap    the lap to populate
     * @param buffer the input buffer
     */
    public static void decodeLap(Lap lap, ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        // Reading starts at position 0 with no check of how much data is present, so callers fill
        // all 86 bytes first. Fields of startPosition and endPosition are overwritten in place, so
        // both must already exist. The mask keeps lapType in 0..3.
        lap.lapType = buffer.getInt() & 3;
        lap.startIndex = buffer.getShort();
        lap.startTime = buffer.getLong();
        lap.endTime = buffer.getLong();
        lap.speedAverage = buffer.getFloat();
        lap.speedMax = buffer.getFloat();
        lap.distanceStart = buffer.getDouble();
        lap.distanceEnd = buffer.getDouble();
        lap.startPosition.coordA = buffer.getFloat();
        lap.startPosition.coordB = buffer.getFloat();
        lap.startPosition.coordC = buffer.getFloat();
        lap.startPosition.coordD = buffer.getFloat();
        lap.startPosition.coordE = buffer.getFloat();
        lap.endPosition.coordA = buffer.getFloat();
        lap.endPosition.coordB = buffer.getFloat();
        lap.endPosition.coordC = buffer.getFloat();
        lap.endPosition.coordD = buffer.getFloat();
        lap.endPosition.coordE = buffer.getFloat();
    }

    /**
     * Reads the next lap record from the input stream.
     *
     * @return the next Lap, or null if no full record could be read
     */
    public Lap readLap() {
        byte[] bytes = this.buffer;
        InputStream in = this.input;
        if (in != null) {
            try {
                // A short read, end of stream (-1) and an exception all yield null, and a partial
                // record is not retried.
                if (in.read(bytes) == bytes.length) {
                    // byteBuffer wraps the same array that was just read into, so no copy is
                    // needed.
                    ByteBuffer bb = this.byteBuffer;
                    Lap lap = new Lap();
                    decodeLap(lap, bb);
                    return lap;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
