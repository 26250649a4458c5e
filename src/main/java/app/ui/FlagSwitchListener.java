/*
 * Forwards a toggle switch's state to one bit of a DeviceSettings object: mode 0 sets or clears
 * bit 32 (0x20), and every other mode uses bit 32768 (0x8000).
 */
package app.ui;

import app.trip2.DeviceSettings;
import com.fenmeno.cycling.widget.ToggleCallback;

//------------------------------------------------------------------------------------------------------------------------
// Event Listener
//------------------------------------------------------------------------------------------------------------------------
public final class FlagSwitchListener implements ToggleCallback {

    /** owner */
    public final DeviceSettings target;
    /**
     * Chooses the bit; any nonzero mode, not only 1, maps to 32768.
     */
    public final int mode;

    public FlagSwitchListener(final DeviceSettings settingModel, int mode) {
        this.mode = mode;
        this.target = settingModel;
    }

    @Override
    public void onToggled(final boolean status) {
        switch (this.mode) {
            case 0: {
                target.setSwitch(32, status);
                break;
            }
            default: {
                target.setSwitch(32768, status);
                break;
            }
        }
    }
}
