package com.fenmeno.cycling.widget;

import androidx.viewpager.widget.ViewPager;

/**
 * Page listener of a SlideSwitch: the page shown is the switch state, so a page change swaps the
 * on/off background and tells the switch's listener.
 */
public final class BleManager implements ViewPager.OnPageChangeListener {
    public final int kind;
    public final SlideSwitch target;

    public BleManager(SlideSwitch target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        SlideSwitch slideSwitch = target;
        slideSwitch.setBackgroundResource(position != 0 ? slideSwitch.onBackground : slideSwitch.offBackground);
        ToggleCallback listener = slideSwitch.listener;
        if (listener != null) {
            listener.onToggled(position == slideSwitch.checkedPosition);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
