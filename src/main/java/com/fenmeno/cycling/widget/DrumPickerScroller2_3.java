/*
 * OverScroller adapted to the FlingScroller interface; fling passes every argument unchanged to
 * OverScroller.fling, so the min and max values bound where a fling can settle.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.widget.OverScroller;

class DrumPickerScroller2_3 extends OverScroller implements FlingScroller {
    public DrumPickerScroller2_3(Context context) {
        super(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY,
                minX, maxX, minY, maxY);
    }
}
