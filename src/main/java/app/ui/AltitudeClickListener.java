/*
 * Handles the two buttons of the target altitude page, chosen by kind. Kind 0 leaves the page,
 * first writing a changed altitude to the device when the device state allows it. Any other kind
 * opens a number picker with the range 0 to 9999, and its result comes back through a
 * MultiTaskHandler registered for ACTION_NUMBER_PICKER_DIALOG_RESULT.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting2;

import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import ble.protocol.TypeFlags;
import app.dialog.NumberPickerDialogFragment;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.trip2.SettingsStore;

public final class AltitudeClickListener implements View.OnClickListener {
    public final int kind;
    public final TargetAltitudeView settingsRow;

    public AltitudeClickListener(TargetAltitudeView targetAltitudeView, int i) {
        this.kind = i;
        this.settingsRow = targetAltitudeView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        TargetAltitudeView targetAltitudeView = this.settingsRow;
        switch (i) {
            case 0:
                // The device is checked only when the stored target differs from altitudeDefault.
                // An unchanged value goes straight back.
                if (SettingsStore.INSTANCE.getTargetAltitudeValue() != targetAltitudeView.altitudeDefault) {
                    DeviceSettings deviceSettings = targetAltitudeView.altitudeParams;
                    // status is 0 when there are no device settings or the device type is unknown.
                    // A known device without FLAG_SELECTED also gets FLAG_RUNNING added, so the
                    // set error below is shown for it.
                    int status;
                    if (deviceSettings == null) {
                        status = 0;
                    } else {
                        boolean known = TypeFlags.isKnownType(deviceSettings.getDeviceType());
                        if (known) {
                            status = RideState.INSTANCE.computeFlags(deviceSettings.deviceId);
                        } else {
                            status = 0;
                        }
                        if (known && (RideState.FLAG_SELECTED & status) == 0) {
                            status |= RideState.FLAG_RUNNING;
                        }
                    }
                    targetAltitudeView.getContext();
                    // When FLAG_NOT_ACTIVE is set, only a running device shows the error (with
                    // true). Otherwise control falls through to the previous page.
                    if ((RideState.FLAG_NOT_ACTIVE & status) != 0) {
                        if ((status & RideState.FLAG_RUNNING) != 0) {
                            targetAltitudeView.adapter.showSetError(true, new DismissHandler2(targetAltitudeView, 2));
                            return;
                        }
                    } else {
                        // A selected, active device gets the setting written, and the write is
                        // given DismissHandler2 kind 0 as its callback. The error paths use kind 2
                        // instead.
                        if ((RideState.FLAG_SELECTED & status) != 0) {
                            ComputerSetting2 setting = targetAltitudeView.altitudeParams.buildComputerSetting2();
                            targetAltitudeView.adapter.writeComputerSetting2(setting, new DismissHandler2(targetAltitudeView, 0));
                            return;
                        }
                        if ((status & RideState.FLAG_RUNNING) != 0) {
                            targetAltitudeView.adapter.showSetError(false, new DismissHandler2(targetAltitudeView, 2));
                            return;
                        }
                    }
                }
                // Reached when nothing is written and no error is shown.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(targetAltitudeView), null, false, false, false);
                return;
            default:
                SettingsStore settingsStore = SettingsStore.INSTANCE;
                LocalReceiverManager localReceiverManager = new LocalReceiverManager(targetAltitudeView.getContext(), "Activity");
                // The result handler is registered before the picker is shown, so it is listening
                // when the picker posts its result.
                localReceiverManager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new MultiTaskHandler(targetAltitudeView, settingsStore, localReceiverManager, 5, false));
                localReceiverManager.registerWithSystem();
                String string = targetAltitudeView.getContext().getString(R.string.dialog_done);
                String string2 = targetAltitudeView.getContext().getString(R.string.dialog_cancel);
                // The unit label follows feetUnits, so the number is shown in the same unit the
                // page uses.
                String string3 = targetAltitudeView.getContext().getString(targetAltitudeView.feetUnits ? R.string.feet : R.string.m);
                // The picker starts at the currently stored target altitude.
                NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_9999, settingsStore.getTargetAltitudeValue(), null, string, string2, string3).showIn(targetAltitudeView.getContext(), targetAltitudeView.pageInfo);
                return;
        }
    }
}
