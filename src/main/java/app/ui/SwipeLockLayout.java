/*
 * ViewPager that ignores touch unless touchEnabled is set: both intercept and touch handling then
 * return false, so swiping cannot change pages.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public final class SwipeLockLayout extends ViewPager {

    /**
     * Starts false as a Java field default, so touch paging stays off until it is set.
     */
    public boolean touchEnabled;

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionevent)
    {
        if(touchEnabled)
            return super.onInterceptTouchEvent(motionevent);
        else
            return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionevent)
    {
        if(touchEnabled)
            return super.onTouchEvent(motionevent);
        else
            return false;
    }

    public SwipeLockLayout(Context context)
    {
        super(context);
    }
}
