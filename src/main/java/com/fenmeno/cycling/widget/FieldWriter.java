/*
 * Acts as a two-page pager adapter whose pages are views built from the switch's context, added to
 * the container when created and removed when destroyed, with each page view also serving as its
 * own key.
 */
package com.fenmeno.cycling.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The two pages of a SlideSwitch, each inflated from its layout; a layout id of 0 gives an empty
 * page.
 */
public final class FieldWriter extends PagerAdapter {
    public final SlideSwitch slideSwitch;
    public final int firstLayout;
    public final int secondLayout;

    public FieldWriter(SlideSwitch slideSwitch, int firstLayout, int secondLayout) {
        this.slideSwitch = slideSwitch;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Any position other than 0 takes the second layout.
        int layout = position == 0 ? firstLayout : secondLayout;
        View page;
        if (layout != 0) {
            // The container only supplies layout params here; the page is attached by the addView
            // call below.
            page = LayoutInflater.from(slideSwitch.getContext()).inflate(layout, container, false);
        } else {
            page = new View(slideSwitch.getContext());
        }
        container.addView(page);
        return page;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem always returns a View.
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Identity comparison suffices because the key object is the page view itself.
        return view == object;
    }
}
