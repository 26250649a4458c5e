package app.trip2;

import app.drive.DriveBackupManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffers sized 1040 bytes. done starts true.
 */
public final class FitReader {

    public final DeviceController owner;
    public final DriveBackupManager listener;
    public final File file;
    public final long size;
    public final BufferedInputStream stream;

    public final ByteBuffer buffer;
    public final byte[] bytes;

    public boolean done;

    public FitReader(DeviceController owner, DriveBackupManager listener, File file, long size, BufferedInputStream stream) {

        this.owner = owner;
        this.listener = listener;
        this.file = file;
        this.size = size;
        this.stream = stream;

        done = true;

        // Multi-byte values in this buffer are read and written little-endian. The upload clears it
        // through array(): a heap buffer, as Android's direct ones are and the JVM's are not.
        buffer = ByteBuffer.allocate(1040).order(ByteOrder.LITTLE_ENDIAN);
        bytes = new byte[1040];
    }
}
