/*
 * Two-page ViewPager used as an on/off switch. Its page layouts, backgrounds, page margin and
 * starting position come from XML, and the checked state is simply which page is current.
 * checkedPosition equals the XML default position, and both setChecked and isChecked work from it.
 * Touches are refused while the view is disabled, so a disabled switch cannot be swiped.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.cycling.callback.ResourceAttrs;
import androidx.viewpager.widget.ViewPager;

public class SlideSwitch extends ViewPager {
    public ToggleCallback listener;
    public final int defaultPosition;
    public final int offBackground;
    public final int onBackground;
    /**
     * Fixed at construction to defaultPosition; the page at this index means checked.
     */
    public final int checkedPosition;

    public final Paint paint = new Paint();
    public final Path path = new Path();

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Page-change listener built with this view; it is added at the end of the constructor.
        BleManager callback = new BleManager(this, 0);

        // attrSetD indices: 3 and 4 are the page layouts, 0 and 1 the off and on backgrounds, 5
        // the page margin and 6 the default position.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetD);
        final int firstLayout = a.getResourceId(3, 0);
        final int secondLayout = a.getResourceId(4, 0);
        final int offBackground = a.getResourceId(0, 0);
        final int onBackground = a.getResourceId(1, 0);
        a.getResourceId(2, 0);
        final int pageMargin = a.getDimensionPixelSize(5, 0);
        final int defaultPosition = a.getInteger(6, 0);
        a.recycle();

        this.defaultPosition = defaultPosition;
        this.offBackground = offBackground;
        this.onBackground = onBackground;
        this.checkedPosition = defaultPosition;

        setPageMargin(pageMargin);
        // A limit of 2 keeps both pages in memory whichever page is current.
        setOffscreenPageLimit(2);
        setAdapter(new FieldWriter(this, firstLayout, secondLayout));
        setOverScrollMode(OVER_SCROLL_NEVER);

        // update on/off background
        setBackgroundResource((getCurrentItem() != 0) ?
                (this.onBackground) : (offBackground));

        // event callback; appended so existing listeners are kept
        addOnPageChangeListener(callback);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setup paint
        Paint paint = this.paint;
        paint.setAntiAlias(true);
        paint.setColor(0xff0000ff);

        int width = getWidth();
        int height = getHeight();

        Path path = this.path;
        path.reset();
        path.addCircle(0.5f * width, height * 0.5f, height * 0.5f, Path.Direction.CW);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled the view neither intercepts nor consumes touches, so no swipe can start.
        if (isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (isEnabled()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Changes the current checked state of this button.
     *
     * @param checked The new checked state
     */
    public void setChecked(boolean checked) {
        // XOR with 1 swaps 0 and 1, so with checkedPosition 1 the unchecked page is 0; this
        // pairing holds only for positions 0 and 1.
        setCurrentItem(checked ? checkedPosition : (checkedPosition ^ 1));
    }

    /**
     * Sets the listener of this switch.
     *
     * @param listener the listener
     */
    public void setListener(ToggleCallback listener) {
        this.listener = listener;
    }

    public final boolean isChecked() {
        // Any page other than checkedPosition reads as unchecked.
        return getCurrentItem() == checkedPosition;
    }
}
