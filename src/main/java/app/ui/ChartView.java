package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The waiting overlay laid over the screen while the computer is busy: it takes every touch, so
 * the views below it cannot be used until it is removed.
 */
public final class ChartView extends LinearLayout {
    public ChartView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
