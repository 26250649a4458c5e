package app.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the handler that MainThreadPoster posts to; it is made once, under lock.
 */
public final class TripController {
    public final Object lock = new Object();
    public volatile Handler handler;

    /**
     * From API 28 the handler is asynchronous, so its messages are not held back by sync barriers.
     */
    public static Handler create(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler.createAsync(looper);
        }
        return new Handler(looper);
    }
}
