package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.MultiTaskHandler;
import app.core2.BufferWriter;
import app.core2.PayloadBuffer;

/**
 * Handler of a MultiTaskHandler buffer queue. Each message carries a PayloadBuffer, whose writer
 * reads it on this handler's thread before the buffer goes back to the queue's pool. Timed tasks
 * are posted to it with postDelayed.
 */
public class TimedHandler extends Handler {
    public final MultiTaskHandler queue;

    public TimedHandler(Looper looper, MultiTaskHandler queue) {
        super(looper);
        this.queue = queue;
    }

    @Override
    public void handleMessage(Message msg) {
        PayloadBuffer buffer = (PayloadBuffer) msg.obj;
        BufferWriter writer = buffer.writer;
        try {
            writer.writeTo(buffer.buffer);
        } finally {
            queue.releaseBuffer(buffer);
        }
    }
}
