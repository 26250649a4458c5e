/*
 * Handles the buttons of a computer-setting page, with one behaviour per mode. Mode 0 saves the
 * two chosen display values and then pushes them to the device, shows an error or simply returns
 * to the previous page. Modes 1 and 2 open a picker page for the first or second value. Any other
 * mode asks for confirmation before a reset. In mode 0 the outcome depends on the flags RideState
 * computes for the owner's device, and each path hands a ScreenOptionCallback to the owner's
 * bindings or to the page flipper.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import ble.protocol.TypeFlags;
import app.dialog.SimpleDialogFragment;
import app.ble.SensorStore2;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

//------------------------------------------------------------------------------------------------------------------------
// Event Listener
//------------------------------------------------------------------------------------------------------------------------
public final class ComputerSettingClickListener implements View.OnClickListener {

    /** owner */
    public final ComputerSettingView owner;
    /**
     * Selects the branch in onClick: 0, 1 and 2 have their own cases, and every other value falls
     * through to the reset dialog.
     */
    public final int mode;

    public ComputerSettingClickListener(ComputerSettingView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                final ComputerSettingView owner = this.owner;
                // Packs the two choices into 16 bits, the first in the high byte and the second in
                // the low byte; with codes 3 and 5, n2 is 0x0305 (773).
                final int d = owner.firstValue.code << 8;
                final int d2 = owner.secondValue.code;
                final int value = owner.value;
                final int n = 0xFFFF & value;
                final int n2 = d + d2;
                // Compared only against the low 16 bits of owner.value; when they match, nothing
                // is stored or sent and the page just goes back.
                if (n != n2) {
                    // Keeps the high 16 bits of the old value and replaces only the low half; for
                    // example, 0x00010000 with n2 773 gives 0x00010305.
                    final int n3 = value & 0xFFFF0000;
                    final DeviceSettings settingModel = owner.settingModel;
                    final int n4 = n3 + n2;
                    SensorStore2 r = SensorStore2.INSTANCE;
                    // The new value is persisted only when the preferences already hold an entry
                    // keyed by the device id; commit writes it synchronously before the device
                    // branch runs.
                    if (r.prefs.getString(settingModel.deviceId, null) != null) {
                        final SharedPreferences.Editor edit = r.prefs.edit();
                        edit.putInt(settingModel.deviceId + "-" + "ComputerSettingDisplay", n4);
                        edit.commit();
                    }
                    final DeviceSettings settingModel2 = owner.settingModel;
                    int n5 = RideState.INSTANCE.computeFlags(settingModel2.deviceId);
                    // A known device type that is not selected is treated as running, so it ends
                    // in an error dialog instead of a silent return.
                    if (TypeFlags.isKnownType(settingModel2.getDeviceType()) && (RideState.FLAG_SELECTED & n5) == 0) {
                        n5 |= RideState.FLAG_RUNNING;
                    }
                    owner.getContext();
                    // When the not-active flag is set, only a running device stops here with an
                    // error (true argument); otherwise control drops to the previous-page call
                    // below.
                    if ((RideState.FLAG_NOT_ACTIVE & n5) != 0) {
                        if ((RideState.FLAG_RUNNING & n5) != 0) {
                            final ScreenOptionCallback l = new ScreenOptionCallback(owner, 0);
                            owner.bindings.showSetError(true, l);
                            return;
                        }
                    } else {
                        // An active, selected device gets the built setting written to it, and
                        // callback mode 3 handles the outcome and the navigation.
                        if ((RideState.FLAG_SELECTED & n5) != 0) {
                            final ComputerSetting buildComputerSetting = owner.settingModel.buildComputerSetting();
                            final ScreenOptionCallback l = new ScreenOptionCallback(owner, 3);
                            owner.bindings.writeComputerSetting(buildComputerSetting, l);
                            return;
                        }
                        if ((RideState.FLAG_RUNNING & n5) != 0) {
                            final ScreenOptionCallback l2 = new ScreenOptionCallback(owner, 0);
                            owner.bindings.showSetError(false, l2);
                            return;
                        }
                    }
                }
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
                return;
            }
            // Modes 1 and 2 pass a ScreenOptionCallback with the same mode, so the next page is an
            // MdDisplayCustomView for the first value and an LdDisplayCustomView for the second.
            case 1: {
                final ComputerSettingView owner2 = this.owner;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner2), false, owner2.firstValue, new ScreenOptionCallback(owner2, 1));
                return;
            }
            case 2: {
                final ComputerSettingView owner3 = this.owner;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner3), false, owner3.secondValue, new ScreenOptionCallback(owner3, 2));
                return;
            }
            default:
                break;
        }
        // Reset confirmation: the result receiver is registered with code 22 before the dialog is
        // shown, so the OK or Cancel broadcast has a listener when it arrives.
        final ComputerSettingView owner4 = this.owner;
        final Context context = owner4.getContext();
        LocalReceiverManager localReceiver = new LocalReceiverManager(context, "Activity");
        localReceiver.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(owner4, localReceiver, 22));
        localReceiver.registerWithSystem();

        final String string = owner4.getContext().getString(R.string.mes_reset_screen_settings_alert);
        final String string2 = owner4.getContext().getString(R.string.dialog_ok);
        final String string3 = owner4.getContext().getString(R.string.dialog_cancel);
        SimpleDialogFragment.newInstance(string, string2, string3).showNowIn(owner4.getContext(), owner4.mapState);
    }
}
