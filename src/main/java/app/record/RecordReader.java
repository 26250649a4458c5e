package app.record;

import app.sensor.PacketSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads and writes the records of a track (.trk) file, one fixed-size record per sample. Each
 * record starts with a 16-bit word holding the file type in its top 4 bits (TripUtil.readFileType
 * reads it from the first record) and the sensor flags in its low 12 bits: 2 cadence, 8 heart
 * rate, 0x10 power, 0x200 slope, 0x400 gear.
 */
public final class RecordReader {
    /** The type this version writes. */
    public static final int FILE_TYPE = 1;
    /** Bytes per record: head, time, position, altitude, distance, speed, four sensor values, gears, calories, accuracy. */
    public static final int RECORD_SIZE = 2 + 8 + 4 + 4 + 8 + 4 + 4 + 2 * 4 + 2 + 4 + 4;

    public BufferedInputStream input;
    public FileOutputStream output;
    public BufferedOutputStream bufferedOutput;
    /** The flags of the record read last. */
    public int flags;
    /** The type of the file being read, from TripUtil.readFileType. */
    public int fileType;
    public final byte[] record = new byte[RECORD_SIZE];
    public final ByteBuffer buffer = ByteBuffer.wrap(record);

    /**
     * Returns the next record, or null at the end of the file, on a short record or on an error.
     */
    public PacketSnapshot next() {
        InputStream in = input;
        if (in == null) {
            return null;
        }
        try {
            int read = 0;
            while (read < RECORD_SIZE) {
                int n = in.read(record, read, RECORD_SIZE - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer b = buffer;
        ((Buffer) b).clear();
        flags = b.getShort() & 0xfff;
        PacketSnapshot snapshot = new PacketSnapshot();
        snapshot.time = b.getLong();
        snapshot.latitude = b.getFloat();
        snapshot.longitude = b.getFloat();
        snapshot.altitude = b.getDouble();
        snapshot.distance = b.getFloat();
        snapshot.speed = b.getFloat();
        snapshot.cadence = b.getShort();
        snapshot.heartRate = b.getShort();
        snapshot.power = b.getShort();
        snapshot.slope = b.getShort();
        snapshot.frontGear = b.get();
        snapshot.rearGear = b.get();
        snapshot.calories = b.getInt();
        snapshot.accuracy = b.getFloat();
        return snapshot;
    }

    /**
     * Writes snapshot with the given sensor flags to bufferedOutput. With a null snapshot the record
     * read last is copied unchanged. Returns false when there is no output or the write fails.
     */
    public boolean fill(PacketSnapshot snapshot, int sensorFlags) {
        OutputStream out = bufferedOutput;
        if (out == null) {
            return false;
        }
        if (snapshot != null) {
            ByteBuffer b = buffer;
            ((Buffer) b).clear();
            b.putShort((short) ((FILE_TYPE << 12) | (sensorFlags & 0xfff)));
            b.putLong(snapshot.time);
            b.putFloat((float) snapshot.latitude);
            b.putFloat((float) snapshot.longitude);
            b.putDouble(snapshot.altitude);
            b.putFloat(snapshot.distance);
            b.putFloat(snapshot.speed);
            b.putShort((short) snapshot.cadence);
            b.putShort((short) snapshot.heartRate);
            b.putShort((short) snapshot.power);
            b.putShort((short) snapshot.slope);
            b.put(snapshot.frontGear);
            b.put(snapshot.rearGear);
            b.putInt(snapshot.calories);
            b.putFloat(snapshot.accuracy);
        }
        try {
            out.write(record);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void flush() {
        try {
            if (bufferedOutput != null) {
                bufferedOutput.flush();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Asks for the records written so far, already flushed from bufferedOutput, to be forced to
     * storage, so that a recording survives the app being stopped. Errors are ignored.
     */
    public void markFlushed() {
        try {
            if (output != null) {
                output.getFD().sync();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Closes input, then the buffered output, each on its own; errors are ignored and the fields
     * are cleared, so a second call does nothing.
     */
    public void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        input = null;
        try {
            if (bufferedOutput != null) {
                bufferedOutput.close();
            }
        } catch (IOException e) {
        }
        bufferedOutput = null;
        output = null;
    }
}
