/*
 * Works on state held outside this class: host.slideOn, the shared SettingSyncTask.instance
 * payload, and the host's helper. The helper's target serves as the Context and its state as the
 * fragment manager for the error dialog. On result 0 the device command runs once the payload's
 * sensor store is bound, while the page flips back at once without waiting for it.
 */
package app.ui;

import android.content.Context;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ToggleCallback;

import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.trip2.SettingSyncTask;

/**
 * Callbacks for Di2SwitchView. A toggle mirrors into slideOn. Page result 0 queues a device
 * command and goes back, and any other result shows the saving error.
 */
public final class SaveDialogCallback
    implements ToggleCallback, PageListener
{
    public final Di2SwitchView host;

    public SaveDialogCallback(Di2SwitchView controller) {
        host = controller;
    }

    @Override
    public void onToggled(boolean on) {
        host.slideOn = on;
    }

    @Override
    public void onPageChanged(int result) {
        if (result == 0) {

            Boolean cancel = true;
            boolean save = true;
            // The third argument to showPreviousPage is true exactly when the host has a view set.
            boolean downloading = host.view != null;
            boolean view = false;

            // The shared payload must be a SensorStore, or the cast fails.
            SensorStore store = (SensorStore) SettingSyncTask.instance.payload;
            DeviceCommandCallback channelListener = new DeviceCommandCallback(store, 5);
            store.sensorStore.runWhenBound(channelListener);
            PageTransitions.showPreviousPage(
                    ViewUtils.getParentFlipper(host),
                    cancel,
                    save,
                    downloading,
                    view
            );
            return;
        }

        // The receiver for the dialog result is registered before the dialog appears, so tapping
        // OK is delivered to SwitchingCallback code 12.
        LocalReceiverManager manager = new LocalReceiverManager((Context) host.helper.target, "Activity");

        SwitchingCallback callback = new SwitchingCallback(this, 12);
        manager.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(callback, manager, 17));
        manager.registerWithSystem();
        Context context = (Context) host.helper.target;
        String title = context.getString(R.string.mes_saving_to_cc_error);
        String ok = context.getString(R.string.dialog_ok);
        // Only an OK label is supplied; the second button label is null.
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, ok, null);
        dialog.showNowIn(context, (FragmentManagerDelegate) host.helper.state);
    }
}
