/*
 * Handles the two buttons of the screen setup page, chosen by the type value. Type 0 first
 * compares the page's selected screen set with the device's stored one, and if they differ (or the
 * loaded flag is set) it works out session flags from RideState. From those flags it writes the
 * new setting, shows a set error, or simply goes back a page. Any other type asks for confirmation
 * of a reset through a simple dialog whose result arrives by local broadcast.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;

import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

public final class ScreenSettingClickListener implements View.OnClickListener {
    public final int type;
    public final ScreenSetupView view;

    public ScreenSettingClickListener(ScreenSetupView view, int type) {
        this.type = type;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 is the confirm path; every other value is treated as the reset button.
        if (this.type == 0) {
            ScreenSetupView selfView = this.view;
            DeviceSettings deviceSettings = selfView.settingsReader;
            // When the selection matches the device's current screen set and nothing was loaded,
            // there is nothing to save and the page goes straight back.
            if (selfView.selectedIndex != deviceSettings.getScreenSetId() || selfView.loaded) {
                deviceSettings = selfView.settingsReader;
                int sessionFlags = RideState.INSTANCE.computeFlags(deviceSettings.deviceId);
                // For a known device type that is not flagged selected, the running flag is forced
                // on. For example, flags with neither SELECTED nor NOT_ACTIVE set end up in the
                // showSetError(false) branch below.
                if (TypeFlags.isKnownType(deviceSettings.getDeviceType())) {
                    if ((RideState.FLAG_SELECTED & sessionFlags) == 0) {
                        sessionFlags |= RideState.FLAG_RUNNING;
                    }
                }

                // When not active and not running, no branch returns, so control falls through to
                // going back without writing anything.
                if ((sessionFlags & RideState.FLAG_NOT_ACTIVE) != 0) {
                    if ((sessionFlags & RideState.FLAG_RUNNING) != 0) {
                        DismissHandler callback = new DismissHandler(selfView, 2);
                        selfView.helper.showSetError(true, callback);
                        return;
                    }
                } else if ((sessionFlags & RideState.FLAG_SELECTED) != 0) {
                    ScreenSetting screenSetting = selfView.settingsReader.buildFiveScreenSetting();
                    DismissHandler callback = new DismissHandler(selfView, 0);
                    selfView.helper.writeScreenSetting(screenSetting, callback);
                    return;
                } else if ((sessionFlags & RideState.FLAG_RUNNING) != 0) {
                    DismissHandler callback = new DismissHandler(selfView, 2);
                    selfView.helper.showSetError(false, callback);
                    return;
                }
            }
            // Reached when nothing changed, or when none of the flag branches returned.
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(selfView), null, false, false, false);
        } else {
            ScreenSetupView selfView = this.view;
            // The receiver is registered before the dialog is shown so the OK or cancel result is
            // not missed; the ActionHost also holds the receiver.
            LocalReceiverManager receiver = new LocalReceiverManager(selfView.getContext(), "Activity");
            receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost((Object) selfView, (Object) receiver, 6));
            receiver.registerWithSystem();
            SimpleDialogFragment.newInstance(
                    selfView.getContext().getString(R.string.mes_reset_screen_settings_alert),
                    selfView.getContext().getString(R.string.dialog_ok),
                    selfView.getContext().getString(R.string.dialog_cancel)
            ).showNowIn(selfView.getContext(), selfView.host);
        }
    }
}
