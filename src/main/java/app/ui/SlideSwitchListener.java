/*
 * Forwards a SlideSwitch toggle on an LdDisplayCustomView to LdDisplayCustomView.toggleSetting,
 * using a fixed setting key picked by index.
 */
package app.ui;

import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

public final class SlideSwitchListener implements ToggleCallback {
    
    public final LdDisplayCustomView owner;
    public final SlideSwitch switchView;
    public final int index;

    public SlideSwitchListener(LdDisplayCustomView owner, SlideSwitch switchView, int units) {
        index = units;
        this.owner = owner;
        this.switchView = switchView;
    }

    @Override
    public final void onToggled(boolean isChecked) {
        // Index 0 passes key 1, and every other index (for example 5) passes key 2.
        switch (index) {
            case 0:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, 1);
                break;
            default:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, 2);
                break;
        }
    }
}
