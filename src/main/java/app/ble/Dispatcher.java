/*
 * Runs a Runnable now or after a delay. mode is fixed to Thread, so each call creates a new thread
 * and either starts it at once or hands it to a BlinkTask posted with the delay.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;

import app.task.BlinkTask;

public abstract class Dispatcher {
	public static final ThreadMode mode;

	static {
		mode = ThreadMode.Thread;
	}

	public static void dispatch(Handler handler, final long delay,
			final Runnable runnable) {
		if (mode == ThreadMode.Post) {
			if (handler == null)
				handler = new Handler(Looper.myLooper());

			if (delay > 0)
				handler.postDelayed(runnable, delay);
			else
				handler.post(runnable);
		} else if (mode == ThreadMode.Thread) {
			final Thread t = new Thread(runnable);

			if (delay > 0) {
				// A null handler is replaced by one on the calling thread's Looper, which must
				// exist.
				if (handler == null)
					handler = new Handler(Looper.myLooper());

				handler.postDelayed(new BlinkTask(t, 3), delay);
			} else
				t.start();
		}
	}

}
