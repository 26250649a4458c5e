package app.net;

import app.calendar.Crc16;
import app.trip.BufferListener;
import app.trip.DeviceCommandExecutor;
import app.ui.BluetoothHandler;
import app.ui.ResultDialogRunnable;
import app.ui.UploadServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Listener of the first command packet sent to a DeviceCommandExecutor: the path of a FIT file
 * chosen in the debug file list. On the executor's thread it checks the file (parts: bytes present
 * of the size its header gives, header and CRC included; CRC: the CRC-16 over the whole file,
 * which is 0 when the stored CRC matches) and posts the result dialog to the side menu.
 */
public final class RegistrationClient implements BufferListener {
    public final DeviceCommandExecutor executor;

    public RegistrationClient(DeviceCommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void onBuffer(ByteBuffer buffer) {
        File file = new File(DeviceCommandExecutor.readCString(buffer));
        int current = (int) file.length();
        int total = 0;
        int crc = 0;
        byte[] chunk = new byte[1024];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            boolean first = true;
            for (;;) {
                int read = in.read(chunk);
                if (read <= 0)
                    break;
                // FIT header: its size in byte 0, the data size (little-endian) at bytes 4-7;
                // the file ends with a 2-byte CRC.
                if (first && read >= 8) {
                    ByteBuffer header = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    total = (chunk[0] & 0xFF) + header.getInt(4) + 2;
                }
                first = false;
                crc = Crc16.update(chunk, read, crc);
            }
        } catch (IOException e) {
            // a file that cannot be read reports what was read so far
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        UploadServiceProvider callbacks = executor.callbacks;
        ((BluetoothHandler) callbacks.scheduler).owner.post(
                new ResultDialogRunnable(callbacks, current, total, crc == 0, file.getName(), file.lastModified()));
    }
}
