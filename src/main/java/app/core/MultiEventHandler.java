package app.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread for the service's events. start makes the thread and its handler; the
 * owner quits the thread and clears the fields when it stops.
 */
public final class MultiEventHandler {
    public final int kind;
    public Object callback;
    public Object thread;
    public Handler looperHandler;

    public MultiEventHandler(int kind) {
        this.kind = kind;
    }

    public final void start() {
        HandlerThread handlerThread = new HandlerThread("MultiEventHandler");
        handlerThread.start();
        this.thread = handlerThread;
        this.looperHandler = new Handler(handlerThread.getLooper());
    }
}
