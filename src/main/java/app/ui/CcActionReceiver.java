/*
 * Reacts to local broadcasts for a device settings screen, and kind chooses one of four flows.
 * Kinds 0 and 2 act when the "index" extra is 0 and then unregister their manager whatever the
 * index was. Kind 1 acts, and unregisters, only on a negative index. The remaining kinds act only
 * when the "name" extra is "gps200". Kind 2 can chain into that last flow: for the ride's selected
 * device it shows a blocking dialog and registers a new kind 3 receiver for command progress,
 * which later dismisses the dialog and falls back to the connect button handler.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import androidx.emoji2.text.c_2;

import app.broadcast.ServiceBinding;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import app.trip2.SettingChannel;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;

public final class CcActionReceiver implements ReceiverCallback {

    /**
     * The manager this callback was registered through. Unregistering it stops further deliveries,
     * so each flow ends its own listening.
     */
    public final LocalReceiverManager receiver;
    public final DeviceSettingsView owner;
    /**
     * Chooses the branch in onReceive. Values 0, 1 and 2 have their own flows, and every other
     * value takes the default branch.
     */
    public final int kind;

    public CcActionReceiver(DeviceSettingsView view, LocalReceiverManager localReceiverManager, int i) {
        this.kind = i;
        this.owner = view;
        this.receiver = localReceiverManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // A missing extra reads as -1, so only an explicit 0 starts the save. Any other
                // value just ends listening below.
                if (intent.getIntExtra("index",-1) == 0) {
                    DeviceSettingsView view = this.owner;
                    PeripheralViewFactory factory = new PeripheralViewFactory(view, 4);
                    MultiTaskHandler helper = view.commandHelper;
                    Context hostContext = (Context) helper.target;
                    LocalReceiverManager writeReceiver = new LocalReceiverManager(hostContext, "Activity");
                    // The non-cancelable dialog is shown before the write receiver exists. That
                    // receiver gets the dialog, the view factory and its own manager through
                    // MultiRoleHelper.
                    ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(0,
                            hostContext.getString(R.string.mes_saving_to_cc), null);
                    fragment.setCancelable(false);
                    fragment.showNowIn(hostContext, (FragmentManagerDelegate) helper.listener);
                    writeReceiver.register("ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE",
                            new MultiRoleHelper(helper, fragment, factory, writeReceiver, 17));
                    writeReceiver.registerWithSystem();
                    SettingChannel settingChannel = (SettingChannel) helper.owner;
                    // The refresh is requested only after the write action listener is registered
                    // with the system, so a write broadcast that follows can reach it.
                    settingChannel.requestRefresh();
                }
                // This runs on every delivery, so this receiver handles exactly one broadcast.
                this.receiver.unregisterFromSystem();
                return;
            case 1:
                // Here a missing extra reads as 0, which is not negative, so the receiver stays
                // registered until a negative index arrives.
                if (intent.getIntExtra("index",0) < 0) {
                    this.receiver.unregisterFromSystem();
                    DeviceSettingsView view = this.owner;
                    FragmentManagerDelegate fragmentManager = view.fragmentManager;
                    ProgressDialogFragment fragment = ProgressDialogFragment.find(view.getContext(), fragmentManager);
                    if (fragment != null) {
                        fragment.dismissIn(view.getContext(), fragmentManager);
                    }
                    DeviceSettingsManager manager = view.deviceManager;
                    // Queued on the dispatcher and run once it is bound.
                    manager.dispatcher.runWhenBound(new c_2(12));
                }
                return;
            case 2:
                if (intent.getIntExtra("index",-1) == 0) {
                    DeviceSettingsView view = this.owner;
                    // All three failing checks end in the same connect button handler: a name
                    // other than "CC", an unknown characteristic type, or an address other than
                    // the ride's selected one. "CC".equals also covers a null name.
                    if ("CC".equals(view.device.sensorName)) {
                        String address = view.device.address;
                        if (TypeFlags.isKnownType(view.device.cedsCharacteristics)) {
                            DeviceSettingsManager manager = view.deviceManager;
                            String device = view.device.address;
                            ServiceBinding binding = manager.dispatcher3;
                            // Command code 3 is sent for every CC device with a known
                            // characteristic type, whether or not it is the selected one.
                            binding.runWhenBound(new DeviceSettings(device, 3));
                            if (address.equals(RideState.INSTANCE.selectedAddress)) {
                                AutoPauseDialog dialog = new AutoPauseDialog();
                                dialog.setCancelable(false);
                                FragmentManagerDelegate fragmentManager = view.fragmentManager;
                                dialog.show(view.getContext(), fragmentManager);
                                LocalReceiverManager progressReceiver = new LocalReceiverManager(view.getContext(), "Activity");
                                // Registered before command code 4 is queued, so progress
                                // broadcasts that follow find a listener. The new kind 3 receiver
                                // reuses this view.
                                progressReceiver.register("ACTION_BLE_COMMAND_PROGRESS", new CcActionReceiver(view, progressReceiver, 3));
                                progressReceiver.registerWithSystem();
                                String currentDevice = view.device.address;
                                binding.runWhenBound(new DeviceSettings(currentDevice, 4));
                                SensorStore settingStore = manager.settingStore;
                                DeviceCommandCallback deviceCommandCallback = new DeviceCommandCallback(settingStore, 0);
                                settingStore.sensorStore.runWhenBound(deviceCommandCallback);
                            } else {
                                view.onConnectButtonClicked();
                            }
                        } else {
                            view.onConnectButtonClicked();
                        }
                    } else {
                        view.onConnectButtonClicked();
                    }
                }
                // Unregisters this manager only. The progress receiver created above keeps its own
                // registration.
                this.receiver.unregisterFromSystem();
                return;
            default:
                // Broadcasts naming anything else are ignored, and the receiver stays registered.
                if (intent.getStringExtra("name").equals("gps200")) {
                    this.receiver.unregisterFromSystem();
                    DeviceSettingsView view = this.owner;
                    FragmentManagerDelegate fragmentManager = view.fragmentManager;
                    AutoPauseDialog dialog = AutoPauseDialog.find(view.getContext(), fragmentManager);
                    if (dialog != null) {
                        dialog.dismiss(view.getContext(), fragmentManager);
                    }
                    view.onConnectButtonClicked();
                }
                return;
        }
    }
}
