/*
 * Handles the result broadcast of a simple dialog and picks the next step of a chain of startup
 * requests. kind picks the step: 0 and 1 launch the stored intent for a result when button index 0
 * is chosen and otherwise move on, with 0 first offering a Bluetooth-enable request that a fresh
 * kind 1 receiver answers. Any other kind only launches on index 0. Every branch unregisters its
 * own dispatcher, so each instance reacts to a single result.
 */
package app.cycling.callback;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.MainActivity;

import app.ble.GattManager;
import app.dialog.SimpleDialogFragment;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class ActionReceiver implements ReceiverCallback {

    /**
     * Intent launched for a result when the user picks index 0; for kind 1 it is the
     * Bluetooth-enable intent.
     */
    public final Intent intent;

    /**
     * Manager this receiver is registered on; it is unregistered after the first result arrives.
     */
    public final LocalReceiverManager dispatcher;

    public final MainActivity activity;

    public final int kind;

    public ActionReceiver(MainActivity mainActivity, Intent intent, LocalReceiverManager bm, int kind) {
        this.kind = kind;
        activity = mainActivity;
        this.intent = intent;
        dispatcher = bm;
    }

    @Override
    public final void onReceive(Context context, Intent broadcast) {
        LocalReceiverManager dispatcher = this.dispatcher;
        Intent intent = this.intent;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // A missing extra reads as -1 and takes the decline path.
                if (broadcast.getIntExtra("index", -1) == 0) {
                    SimpleDialogFragment.find(activity, activity.getFragmentManagerDelegate()).dismissIn(activity, activity.getFragmentManagerDelegate());
                    MainActivity.launchForResult(activity, intent, 7001);
                } else {
                    MainActivity current = MainActivity.instance;
                    // With no enable intent to launch, the chain skips the second dialog and goes
                    // straight to the units check.
                    if (GattManager.createEnableBluetoothIntent(activity) == null) {
                        activity.checkUnitsSetting();
                    } else {
                        // Chains the next request dialog, answered by kind 1
                        Intent nextIntent = GattManager.createEnableBluetoothIntent(activity);
                        LocalReceiverManager nextDispatcher = new LocalReceiverManager(activity, "Activity");
                        nextDispatcher.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionReceiver(activity, nextIntent, nextDispatcher, 1));
                        // The new receiver is registered before the alert is shown, so it is in
                        // place before the alert can be answered.
                        nextDispatcher.registerWithSystem();
                        activity.showBluetoothAlert();
                    }
                }
                dispatcher.unregisterFromSystem();
                return;
            case 1:
                if (broadcast.getIntExtra("index", -1) == 0) {
                    SimpleDialogFragment.find(activity, activity.getFragmentManagerDelegate()).dismissIn(activity, activity.getFragmentManagerDelegate());
                    MainActivity.launchForResult(activity, intent, 7002);
                } else {
                    MainActivity current = MainActivity.instance;
                    activity.checkUnitsSetting();
                }
                dispatcher.unregisterFromSystem();
                return;
            default:
                if (broadcast.getIntExtra("index", -1) == 0) {
                    SimpleDialogFragment.find(activity, activity.getFragmentManagerDelegate()).dismissIn(activity, activity.getFragmentManagerDelegate());
                    MainActivity.launchForResult(activity, intent, 7014);
                }
                dispatcher.unregisterFromSystem();
                return;
        }
    }
}
