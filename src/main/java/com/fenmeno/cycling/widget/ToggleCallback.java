package com.fenmeno.cycling.widget;

/**
 * Told when a SlideSwitch is turned on or off by the user.
 */
public interface ToggleCallback {
    void onToggled(boolean checked);
}
