package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.trip.DeviceCommandExecutor;
import app.trip.Packet;
import app.util.TypedHandler;

/**
 * Runs the command executor's packets on its thread: each message carries a Packet, whose
 * listener reads the buffer before the packet goes back to the executor's reply pool.
 */
public final class CommandHandler extends Handler {
    public final DeviceCommandExecutor owner;
    public final int kind;

    public CommandHandler(DeviceCommandExecutor owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        Packet packet = (Packet) msg.obj;
        packet.listener.onBuffer(packet.buffer);
        ((TypedHandler) owner.replies.target).release(packet);
    }
}
