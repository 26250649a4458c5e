package com.fenmeno.cycling.widget;

import androidx.viewpager.widget.ViewPager;

import app.trip2.RideState;
import app.ui.LapMode;
import app.ui.TripDetailView;

/**
 * Page listener of the trip detail pager (kind 1, target a TripDetailView): on a page change the
 * Trip page updates its quick setting button, the indicator follows the page, and the page is
 * kept in RideState.pageIndex, from which refresh restores it.
 */
public final class ValueCallback implements ViewPager.OnPageChangeListener {
    public final int kind;
    public final Object target;

    public ValueCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        TripDetailView view = (TripDetailView) this.target;
        if (view.type == LapMode.Trip) {
            view.updateQuickSettingVisibility();
        }
        if (view.indicatorView != null) {
            view.indicatorView.setPage(position);
        }
        RideState.INSTANCE.pageIndex = position;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
