/*
 * Counts status broadcasts during a device operation and decides when to stop waiting. Once it
 * stops, it unregisters its own receiver and dismisses any progress dialog. If at least one zero
 * status arrived, it shows a non-cancelable dialog and registers a new receiver for battery-level
 * broadcasts that drives a DownloadRequest, then flushes the pending setting queue. The attempts
 * counter is the only state that changes across calls.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.trip2.BaseController;
import app.trip2.SettingSender;
import ble.protocol.TypeFlags;

public final class StatusReceiver2 implements ReceiverCallback {
    public final int mode;
    public final String action;
    public final LocalReceiverManager receiver;
    public final FragmentManagerDelegate config;
    public final BaseController settings;
    public final ActionHost provider;
    public final String label;
    public final String title;
    public final SwitchingCallback callback;
    public int attempts;

    public StatusReceiver2(
            int mode,
            String action,
            LocalReceiverManager receiver,
            FragmentManagerDelegate config,
            BaseController settings,
            ActionHost provider,
            String label,
            String title,
            SwitchingCallback callback) {
        this.mode = mode;
        this.action = action;
        this.receiver = receiver;
        this.config = config;
        this.settings = settings;
        this.provider = provider;
        this.label = label;
        this.title = title;
        this.callback = callback;
        attempts = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // When this mode bit is set, two zero-status broadcasts are awaited instead of one, and
        // this also decides whether deletion is enabled below.
        boolean multiLifecycle = TypeFlags.isBit40Set(mode);
        // A missing status extra reads as 0 and is counted like an explicit zero.
        if (intent.getIntExtra("status", 0) == 0) {
            int attempt = ++attempts;
            // For example, with the bit set and a non-null action, the first zero status makes
            // attempts 1, which is below 2, so the receiver keeps waiting.
            int requiredAttempts = multiLifecycle ? 2 : 1;
            if (action != null) {
                if (attempt < requiredAttempts) {
                    return;
                }
            } else if (attempt < 1) {
                return;
            }
        }

        // From here on this receiver is finished; later broadcasts for the same action no longer
        // reach it.
        receiver.unregisterFromSystem();
        FragmentManagerDelegate fragmentManagerDelegate = config;
        // The progress dialog may already be gone, so it is dismissed only if it is found.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.find(context, fragmentManagerDelegate);
        if (progressDialog != null) {
            progressDialog.dismissIn(context, fragmentManagerDelegate);
        }

        // A first broadcast with a non-zero status leaves attempts at 0, so only the receiver and
        // progress dialog are cleaned up and nothing else starts.
        if (attempts >= 1) {
            // Delete is enabled only when the two-step mode stopped after exactly one zero status.
            // For example, a zero and then a non-zero status gives attempts 1 and true; two zeros
            // give attempts 2 and false.
            boolean deleteEnabled = multiLifecycle && attempts == 1;
            // The dialog is non-cancelable, so it stays up until the DownloadRequest path
            // dismisses it.
            AutoPauseDialog dialog = new AutoPauseDialog();
            dialog.setCancelable(false);
            fragmentManagerDelegate = config;
            dialog.show(context, fragmentManagerDelegate);
            SwitchingCallback callback = this.callback;
            BaseController deviceSettings = settings;
            String deviceLabel = label;
            int deviceMode = mode;
            String deviceTitle = title;
            DownloadRequest callbackSelf = new DownloadRequest(context, fragmentManagerDelegate, deviceMode, deviceSettings, deviceLabel, callback, deleteEnabled, deviceTitle);
            ActionHost provider = this.provider;
            // The new receiver uses the provider's target as its Context, so that target must be a
            // Context or the cast fails.
            LocalReceiverManager receiver = new LocalReceiverManager((Context) provider.target, "Activity");
            receiver.register("ACTION_CC_BATTERY_LEVEL", new ActionHost(callbackSelf, receiver, 16));
            receiver.registerWithSystem();
            // The battery receiver is registered before the queue is flushed, so it is in place
            // when the queued sends go out.
            SettingSender.instance.flushQueue();
        }
    }
}
