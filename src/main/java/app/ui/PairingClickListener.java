/*
 * Handles the three buttons of a device-pairing screen on behalf of a DeviceView, choosing its
 * behavior from the action code fixed at construction. Delete and stop requests first register a
 * one-shot dialog-result receiver and then show a confirmation dialog, so the answer is caught by
 * the receiver. Starting a pairing session records the current sensor counts, locks the row
 * switches, clears the discovery state that PairingReceiver fills, starts a polling timer and asks
 * the controller to begin scanning. Pressing the pairing button again while a session runs ends
 * the attempt through DeviceView.finishPairingAttempt.
 */
package app.ui;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.ble.GattManager;
import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.core2.LocalReceiverManager;
import app.cycling.callback.ActionReceiver;
import app.dialog.SimpleDialogFragment;
import app.sensor.Bounds;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

public final class PairingClickListener implements View.OnClickListener {
    // 0: delete devices, 1: start or finish pairing, otherwise: stop pairing or close
    public final int action;

    public final DeviceView host;

    public PairingClickListener(DeviceView deviceView, int action) {
        this.action = action;
        this.host = deviceView;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                String selectedAddress = RideState.INSTANCE.selectedAddress;
                int deviceType = RideState.INSTANCE.typeCode;
                // A full delete confirmation appears only when there is no selected address or the
                // type code is not known to TypeFlags; otherwise a message with a single OK button
                // is shown instead.
                if (selectedAddress == null || !TypeFlags.isKnownType(deviceType)) {
                    LocalReceiverManager localReceiverManager = new LocalReceiverManager(this.host.getContext(), "Activity");
                    // The receiver is registered before the dialog is shown so that the dialog's
                    // result broadcast cannot arrive with no listener.
                    localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(this.host, localReceiverManager, 0));
                    localReceiverManager.registerWithSystem();
                    SimpleDialogFragment.newInstance(this.host.getContext().getString(R.string.mes_all_device_delete_alert), this.host.getContext().getString(R.string.dialog_delete), this.host.getContext().getString(R.string.dialog_cancel)).showNowIn(this.host.getContext(), this.host.host);
                } else {
                    SimpleDialogFragment.newInstance(this.host.getContext().getString(R.string.mes_gps_device_delete_alert), this.host.getContext().getString(R.string.dialog_ok), null).showNowIn(this.host.getContext(), this.host.host);
                }
                return;
            case 1:
                if (!this.host.pairingInProgress) {
                    // If the adapter is off, the enable-Bluetooth intent is attached to the
                    // alert's result receiver and the click returns without touching any pairing
                    // state.
                    if (!((BluetoothManager) this.host.getContext().getSystemService("bluetooth")).getAdapter().isEnabled()) {
                        Intent createEnableBluetoothIntent = GattManager.createEnableBluetoothIntent(this.host.getContext());
                        MainActivity mainActivity = MainActivity.instance;
                        // getClass() on a null reference throws NullPointerException, so this
                        // stops here if MainActivity.instance is not set.
                        mainActivity.getClass();
                        LocalReceiverManager localReceiverManager2 = new LocalReceiverManager(mainActivity, "Activity");
                        localReceiverManager2.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionReceiver(mainActivity, createEnableBluetoothIntent, localReceiverManager2, 2));
                        localReceiverManager2.registerWithSystem();
                        mainActivity.showBluetoothAlert();
                        return;
                    }
                    int i = DeviceView.INITIAL_STATE;
                    RideState.INSTANCE.autoPauseEnabled = true;
                    // These fields are reset together so a new session never inherits the previous
                    // session's resume flag, attempt count or pending-result flag.
                    this.host.pairingInProgress = true;
                    this.host.resumed = false;
                    this.host.pairingAttempts = 0;
                    this.host.awaitingPairingResult = false;
                    // Remember how many sensors of each kind are already paired
                    Bounds bounds = this.host.pairedCounts;
                    SensorStore2 sensorStore2 = SensorStore2.INSTANCE;
                    ArrayList arrayList = sensorStore2.accessorySensors;
                    bounds.left = sensorStore2.countMainUnits();
                    // Types 3 and 1 share one counter, so two type-3 and one type-1 accessory
                    // sensors give top = 3.
                    bounds.top = SensorStore2.countByType(3, arrayList) + SensorStore2.countByType(1, arrayList);
                    bounds.right = SensorStore2.countByType(2, sensorStore2.accessorySensors);
                    bounds.bottom = SensorStore2.countByType(5, sensorStore2.accessorySensors);
                    Button button = (Button) this.host.findViewById(R.id.button_delete);
                    Button button2 = (Button) this.host.findViewById(R.id.button_pairing);
                    button2.setBackgroundResource(R.drawable.balloon_orange);
                    button.setVisibility(View.GONE);
                    button2.setCompoundDrawablesWithIntrinsicBounds(this.host.levelDrawable, null, null, null);
                    button2.setCompoundDrawablePadding(this.host.levelOffset);
                    Iterator it = this.host.rowListeners.iterator();
                    while (it.hasNext()) {
                        ((SwitchHolder) it.next()).button.setEnabled(false);
                    }
                    // Both collections are emptied before scanning starts, so an address seen in
                    // an earlier session is treated as new again.
                    this.host.addresses.clear();
                    this.host.pendingPairings.clear();
                    this.host.retryCount = 0;
                    Timer timer = new Timer();
                    this.host.timeoutTimer = timer;
                    // With a delay of 0 and a period of 100 ms, the first PostTask run is
                    // immediate and it then repeats about ten times a second until the timer is
                    // cancelled elsewhere.
                    timer.scheduleAtFixedRate(new PostTask(this.host, 1), 0, 100);
                    this.host.actionRegistry.registerWithSystem();
                    this.host.functionView.setEnabled(false);
                    this.host.controller.sendDevice(null);
                    SensorStore sensorStore = this.host.controller.settingStore;
                    // The command is queued to run once the store's service is bound, so it is not
                    // lost if the binding is not ready yet.
                    sensorStore.sensorStore.runWhenBound(new DeviceCommandCallback(sensorStore, 3));
                    return;
                }
                DeviceView.finishPairingAttempt(this.host);
                return;
            default:
                if (!this.host.pairingInProgress) {
                    this.host.slideView.close();
                    return;
                }
                // resumed is set before the confirmation appears, and the session itself is not
                // stopped here; that is left to whoever handles the dialog result.
                this.host.resumed = true;
                LocalReceiverManager localReceiverManager3 = new LocalReceiverManager(this.host.getContext(), "Activity");
                localReceiverManager3.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(this.host, localReceiverManager3, 2));
                localReceiverManager3.registerWithSystem();
                SimpleDialogFragment.newInstance(this.host.getContext().getString(R.string.mes_stop_pairing_alert), this.host.getContext().getString(R.string.dialog_ok), this.host.getContext().getString(R.string.dialog_cancel)).showNowIn(this.host.getContext(), this.host.host);
                return;
        }
    }
}
