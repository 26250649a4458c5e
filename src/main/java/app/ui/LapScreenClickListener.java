/*
 * Handles the two buttons of the lap page settings view, selected by kind. Kind 0 sends the edited
 * lap screen to the sensor; the path depends on whether it differs from the default and on
 * RideState flags for the pending sensor. Any other kind moves the parent flipper to the next
 * page, passing the current lap screen. Each outcome gives the owner a CustomPageFactory with its
 * own number: 1 for the error prompt, 3 for a completed write and 2 for the next page.
 */
package app.ui;

import android.view.View;

import app.ble.SensorStore2;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.sensor.Config;
import app.trip2.RideState;
import ble.protocol.TypeFlags;
import com.fenmeno.cycling.type.LapScreenSetting;

import java.util.Objects;

// Lap screen setting controls: kind 0 writes the setting to the device, otherwise opens the next page
public final class LapScreenClickListener implements View.OnClickListener {
    public final int kind;
    public final LapPageSettingsView owner;

    public LapScreenClickListener(LapPageSettingsView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                LapPageSettingsView owner = this.owner;
                Config screen = owner.lapScreen;
                // An unchanged screen has nothing to send, so only the dialog is refreshed.
                if (MultiTaskHandler.sameContents(screen, owner.defaultLapScreen)) {
                    owner.refreshDialog();
                    return;
                }
                String sensorId = owner.pendingItem.address;
                RideState rideState = RideState.INSTANCE;
                int flags = rideState.computeFlags(sensorId);
                // A sensor whose characteristics are a known type but which is not selected is
                // treated as running, which sends it down an error path below.
                if (TypeFlags.isKnownType(SensorStore2.INSTANCE.getCedsCharacteristics(sensorId))
                        && (RideState.FLAG_SELECTED & flags) == 0) {
                    flags |= RideState.FLAG_RUNNING;
                }
                // NOT_ACTIVE is checked first. When it is set, only RUNNING leads to the error
                // prompt with true; without RUNNING it falls through to a plain refresh.
                if ((RideState.FLAG_NOT_ACTIVE & flags) != 0) {
                    if ((RideState.FLAG_RUNNING & flags) != 0) {
                        CustomPageFactory callback = new CustomPageFactory(owner, 1);
                        owner.dividerLabels.showSetError(true, callback);
                        return;
                    }
                } else if ((RideState.FLAG_SELECTED & flags) != 0) {
                    Objects.toString(screen);
                    // Builds a mode 1 setting and copies the screen's flag and three config bytes
                    // into its first lap screen slot.
                    LapScreenSetting setting = new LapScreenSetting();
                    setting.mode = 1;
                    Config cfg = setting.lapScreens[0];
                    cfg.enabled = screen.enabled;
                    cfg.configByteA = screen.configByteA;
                    cfg.configByteB = screen.configByteB;
                    cfg.configByteC = screen.configByteC;
                    int i = 0;
                    // Copies configData byte by byte over the destination array's length, so the
                    // source array must be at least that long.
                    while (true) {
                        byte[] data = setting.lapScreens[0].configData;
                        if (i >= data.length) break;
                        data[i] = screen.configData[i];
                        i++;
                    }
                    CustomPageFactory callback = new CustomPageFactory(owner, 3);
                    owner.dividerLabels.writeLapScreenSetting(setting, callback);
                    return;
                } else if ((RideState.FLAG_RUNNING & flags) != 0) {
                    CustomPageFactory callback = new CustomPageFactory(owner, 1);
                    owner.dividerLabels.showSetError(false, callback);
                    return;
                }
                owner.refreshDialog();
                return;
            }
            default: {
                LapPageSettingsView owner = this.owner;
                Config screen = owner.lapScreen;
                CustomPageFactory callback = new CustomPageFactory(owner, 2);
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, screen, callback);
                break;
            }
        }
    }
}
