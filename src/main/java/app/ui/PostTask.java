/*
 * Runs a timer task whose behaviour is picked by an integer mode. Mode 0 posts a login view's
 * timeout runnable to that view's handler. Any other mode advances a device view's retry counter
 * and posts a refresh once the counter passes a limit. Both branches hand their UI work to a
 * Handler instead of touching views from the timer thread.
 */
package app.ui;

import android.view.ViewGroup;

import java.util.TimerTask;

public final class PostTask extends TimerTask {
    public final int mode;
    public final ViewGroup target;

    public PostTask(ViewGroup viewGroup, int n) {
        super();
        this.mode = n;
        this.target = viewGroup;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                TrainingPeaksLoginView view = (TrainingPeaksLoginView) this.target;
                view.getContext();
                view.handler.post(view.timeoutTask);
                return;
            }
            default: {
                // Holding the pendingPairings lock keeps this check from racing with code that
                // adds pairings. Counting happens only while nothing is pending and the view is
                // not resumed.
                synchronized (((DeviceView) this.target).pendingPairings) {
                    if (((DeviceView) this.target).pendingPairings.isEmpty()) {
                        DeviceView view = (DeviceView) this.target;
                        if (!view.resumed) {
                            int n = view.retryCount;
                            // A count of -1 marks that the refresh has already fired, and it stops
                            // further increments. For example, the tick that brings the count to
                            // 321 exceeds 320, sets -1, and every later tick leaves it there, so
                            // the refresh is posted once.
                            if (n >= 0) {
                                view.retryCount = n + 1;
                            }
                            if (view.retryCount > 320) {
                                view.retryCount = -1;
                                view.getContext();
                                DeviceView view2 = (DeviceView) this.target;
                                view2.mainHandler.post(view2.refreshTask);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }
}
