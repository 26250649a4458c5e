/*
 * Handles the simple-dialog result broadcast for ActivityController. It reloads the controller
 * when the dialog reports button index 0, and in every case unregisters its manager, so each
 * registration handles one result. In mode 0 it also increments the controller's retries count
 * before reloading.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class DialogResultReceiver3 implements ReceiverCallback {

    public final int mode;
    public final ActivityController activity;
    public final LocalReceiverManager receiver;

    public DialogResultReceiver3(final ActivityController activity, final LocalReceiverManager receiver, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.receiver = receiver;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (mode) {
            case 0:
                // A missing extra defaults to -1, so it never counts as index 0.
                if (intent.getIntExtra("index", -1) == 0) {
                    ActivityController activity = this.activity;
                    activity.retries++;
                    ActivityController.reload(activity);
                }
                // Unregistering on any button means each dialog needs its own registration;
                // ActionClickListener9 creates a new manager per click.
                receiver.unregisterFromSystem();
                return;
            default:
                if (intent.getIntExtra("index", -1) == 0) {
                    ActivityController.reload(this.activity);
                }
                receiver.unregisterFromSystem();
                return;
        }
    }
}
