package app.net;

import app.trip.BufferListener;
import app.trip.DeviceCommandExecutor;

import java.nio.ByteBuffer;

/**
 * Listener of the command packets sent to a DeviceCommandExecutor (the file path of an upload):
 * each packet is handed, on the executor's thread, to the executor's reply handler.
 */
public final class RegistrationClient implements BufferListener {
    public final DeviceCommandExecutor executor;

    public RegistrationClient(DeviceCommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void onBuffer(ByteBuffer buffer) {
        executor.ackHandler.onBuffer(buffer);
    }
}
