/*
 * Click handler for AltitudePresetView whose behaviour depends on the action code given at
 * construction: 0 moves the map to the current position, 1 leaves the page after deciding whether
 * the preset must first be written to the device, and any other code opens a 0 to 9999 number
 * picker seeded from the altitude button. The picker result comes back as the
 * ACTION_NUMBER_PICKER_DIALOG_RESULT broadcast to an ActionHost registered before the dialog is
 * shown. Device writes and error dialogs report to ConfirmHandler objects, whose dismissal leads
 * back to the previous page.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting2;

import app.core2.LocalReceiverManager;
import app.dialog.NumberPickerDialogFragment;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.trip2.SettingsStore;

public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 and 1 opens the number picker.
     */
    public final int action;
    public final AltitudePresetView owner;

    public ActionClickListener4(AltitudePresetView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The default label is written first, but Java still matches cases 1 and 0 before falling
        // back to it, so the order of the labels has no effect.
        switch (this.action) {
            default:
                AltitudePresetView altitudePresetView = this.owner;
                // The receiver is created, given its handler and registered with the system before
                // the dialog is shown, so a result sent by the dialog already has a listener.
                LocalReceiverManager receiver = new LocalReceiverManager(altitudePresetView.getContext(), "Activity");
                // ActionHost code 11 gets both the view and this receiver object.
                receiver.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new ActionHost((Object) altitudePresetView, (Object) receiver, 11));
                receiver.registerWithSystem();
                String doneLabel = altitudePresetView.getContext().getString(R.string.dialog_done);
                String cancelLabel = altitudePresetView.getContext().getString(R.string.dialog_cancel);
                // Only the unit label follows feetUnits: feet when true, metres otherwise. The
                // number itself is not converted here.
                String units = altitudePresetView.getContext().getString(altitudePresetView.feetUnits ? R.string.feet : R.string.m);
                // The button text seeds the picker, so it must hold a plain integer; empty text or
                // text such as "1,200" makes Integer.parseInt throw NumberFormatException.
                NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_9999, Integer.parseInt(altitudePresetView.altitudeButton.getText().toString()), null, doneLabel, cancelLabel, units);
                dialog.showIn(altitudePresetView.getContext(), altitudePresetView.dataSource);
                return;
            case 1:
                AltitudePresetView altitudePresetView2 = this.owner;
                SettingsStore settingsStore = SettingsStore.INSTANCE;
                // Stored availability, false when the preference has never been written.
                boolean isAvailable = settingsStore.prefs.getBoolean("preset_availability", false);
                boolean presetAvailable = altitudePresetView2.presetAvailable;
                // The device is only checked when availability differs from the stored preference
                // or the view is dirty. Otherwise the page goes back directly.
                if (isAvailable != presetAvailable || altitudePresetView2.dirty) {
                    // The status is a bit set tested against RideState flags in the order
                    // NOT_ACTIVE, SELECTED, then RUNNING alone.
                    int ccStatus = AltitudePresetView.ccStatusOf(altitudePresetView2);
                    // With FLAG_NOT_ACTIVE set, the error is shown only while running; without
                    // FLAG_RUNNING, control falls through to goBack.
                    if ((RideState.FLAG_NOT_ACTIVE & ccStatus) != 0) {
                        if ((ccStatus & RideState.FLAG_RUNNING) != 0) {
                            // Kind 2 takes the default branch of ConfirmHandler.onDismiss, which
                            // goes back.
                            ConfirmHandler handler = new ConfirmHandler(altitudePresetView2, 2);
                            altitudePresetView2.presetPicker.showSetError(true, handler);
                            return;
                        }
                    } else if ((RideState.FLAG_SELECTED & ccStatus) != 0) {
                        String address = RideState.INSTANCE.selectedAddress;
                        // With no selected address, the write is skipped and the page
                        // goes back.
                        if (address == null) {
                            altitudePresetView2.goBack();
                            return;
                        }
                        // Settings are read for the selected address, and the ComputerSetting2
                        // built from them is passed to the picker together with a kind 0 handler.
                        DeviceSettings settings = new DeviceSettings(address, 2);
                        ComputerSetting2 setting = settings.buildComputerSetting2();
                        ConfirmHandler handler = new ConfirmHandler(altitudePresetView2, 0);
                        altitudePresetView2.presetPicker.writeComputerSetting2(setting, handler);
                        return;
                    } else if ((ccStatus & RideState.FLAG_RUNNING) != 0) {
                        ConfirmHandler handler = new ConfirmHandler(altitudePresetView2, 2);
                        altitudePresetView2.presetPicker.showSetError(false, handler);
                        return;
                    }
                }
                // Reached when nothing changed, or when the status bits matched no branch that
                // returns, for example a ccStatus of 0.
                altitudePresetView2.goBack();
                return;
            case 0:
                // Case 0 ignores the dirty state and only recentres the map.
                this.owner.mapController.moveToCurrent();
                return;
        }
    }
}
