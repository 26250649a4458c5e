/*
 * Handles the buttons of a lap-screen settings page. Mode 0 saves the edited lap screens and then
 * writes them to the device, shows an error or goes back; every other mode asks for confirmation
 * before a reset. Saving first stores the encoded setting in the shared preferences and then
 * compares each edited lap screen with the saved copy. Only when one of them differs do the
 * device's RideState flags choose the outcome. Results come back through DismissHandler3, or
 * through ActionHost for the reset dialog.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import app.ble.cycling.SettingCodec;
import app.broadcast.AndroidCompatHelper;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import ble.protocol.TypeFlags;
import app.dialog.SimpleDialogFragment;
import app.ble.SensorStore2;
import app.sensor.Config;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.intent.Utils;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.LapScreenSetting;

//==================================================================================================
//EVENT LISTENER
//==================================================================================================
public final class LapSettingsClickListener implements View.OnClickListener {

    /** owner */
    public final LapScreenSettingView owner;
    /**
     * 0 saves; any other value opens the reset dialog.
     */
    public final int mode;

    public LapSettingsClickListener(LapScreenSettingView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                final LapScreenSettingView owner = this.owner;
                DeviceSettings c = owner.settingModel;
                final LapScreenSetting lapScreenSetting = owner.editSettings;
                SensorStore2 r = SensorStore2.INSTANCE;
                // The bytes are stored under the device id plus -CCCSLapScreenSetting only when
                // the preferences already hold an entry for that id; commit writes them before the
                // device is contacted.
                if (r.prefs.getString(c.deviceId, null) != null) {
                    final SharedPreferences.Editor edit = r.prefs.edit();
                    final String concat = Utils.concat2(c.deviceId, "-CCCSLapScreenSetting");
                    final byte[] encodeLapScreen = SettingCodec.encodeLapScreen(lapScreenSetting);
                    AndroidCompatHelper.putBytesPref(edit, concat, encodeLapScreen);
                    edit.commit();
                }
                final LapScreenSetting editSettings = owner.editSettings;
                int i = 0;
                // Scans for the first lap screen whose contents differ from savedSettings; if none
                // differ, the loop ends at the length check and the page goes back.
                // savedSettings.lapScreens must be at least as long as the edited array.
                while (true) {
                    Config[] lapScreens = editSettings.lapScreens;
                    if (i >= lapScreens.length) {
                        break;
                    }
                    if (MultiTaskHandler.sameContents(lapScreens[i], owner.savedSettings.lapScreens[i])) {
                        ++i;
                        continue;
                    }
                    final DeviceSettings settingModel = owner.settingModel;
                    int deviceFlags;
                    if (settingModel == null) {
                        deviceFlags = 0;
                    } else {
                        deviceFlags = RideState.INSTANCE.computeFlags(settingModel.deviceId);
                        // A known device type that is not selected counts as running, which leads
                        // to an error dialog instead of a silent return.
                        if (TypeFlags.isKnownType(settingModel.getDeviceType()) && (RideState.FLAG_SELECTED & deviceFlags) == 0) {
                            deviceFlags |= RideState.FLAG_RUNNING;
                        }
                    }
                    // Not active: a running device shows the error with the true argument;
                    // otherwise the loop breaks and the page goes back.
                    if ((RideState.FLAG_NOT_ACTIVE & deviceFlags) != 0) {
                        if ((RideState.FLAG_RUNNING & deviceFlags) != 0) {
                            final DismissHandler3 dismissHandler3 = new DismissHandler3(owner, 2);
                            owner.bindings.showSetError(true, dismissHandler3);
                            return;
                        }
                    } else {
                        // Active and selected: the whole edited setting is written, not only the
                        // changed screen, and DismissHandler3 mode 0 takes over navigation.
                        if ((RideState.FLAG_SELECTED & deviceFlags) != 0) {
                            final LapScreenSetting lapScreenSetting2 = owner.editSettings;
                            final DismissHandler3 bindLapScreenWrite = new DismissHandler3(owner, 0);
                            owner.bindings.writeLapScreenSetting(lapScreenSetting2, bindLapScreenWrite);
                            return;
                        }
                        if ((RideState.FLAG_RUNNING & deviceFlags) != 0) {
                            final DismissHandler3 dismissHandler4 = new DismissHandler3(owner, 2);
                            owner.bindings.showSetError(false, dismissHandler4);
                            return;
                        }
                    }
                    // Reached only when the first changed screen leads to neither a write nor an
                    // error; the remaining screens are not checked.
                    break;
                }
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
                break;
            }
            default: {
                final LapScreenSettingView owner2 = this.owner;
                // Registers the dialog-result receiver with ActionHost code 3 before the dialog is
                // shown, so the answer has a listener; the dialog is shown through the owner's
                // mapState.
                LocalReceiverManager localReceiver = new LocalReceiverManager(owner2.getContext(), "Activity");
                localReceiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(owner2, localReceiver, 3));
                localReceiver.registerWithSystem();
                final String string = owner2.getContext().getString(R.string.mes_reset_screen_settings_alert);
                final String string2 = owner2.getContext().getString(R.string.dialog_ok);
                final String string3 = owner2.getContext().getString(R.string.dialog_cancel);
                SimpleDialogFragment.newInstance(string, string2, string3).showNowIn(owner2.getContext(), owner2.mapState);
                break;
            }
        }
    }
}
