/*
 * Forwards a SlideSwitch toggle on an LdDisplayCustomView to LdDisplayCustomView.toggleSetting,
 * passing the switch, its new state and the key given at construction.
 */
package app.ui;

import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

public final class MultiSlideSwitchListener implements ToggleCallback {

    public final int index;
    public final LdDisplayCustomView owner;
    public final SlideSwitch switchView;
    public final int value;

    /**
     * Mind the argument order: key, the third parameter, is stored in value, while units, the
     * fourth, becomes index.
     */
    public MultiSlideSwitchListener(LdDisplayCustomView owner, SlideSwitch switchView, int key, int units) {
        index = units;
        this.owner = owner;
        this.switchView = switchView;
        value = key;
    }

    @Override
    public final void onToggled(boolean isChecked) {
        // All five branches pass the same arguments, so the setting is chosen by value alone.
        switch (index) {
            case 0:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, value);
                break;
            case 1:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, value);
                break;
            case 2:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, value);
                break;
            case 3:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, value);
                break;
            default:
                LdDisplayCustomView.toggleSetting(owner, switchView, isChecked, value);
                break;
        }
    }
}
