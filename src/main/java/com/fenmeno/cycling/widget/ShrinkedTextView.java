/*
 * Text view that scales its text down to fit targetWidth, judging width by its longest line. A
 * text watcher is attached to it only while it is on a window. The first two constructors create
 * the watcher and then call initAttributes, which reads the extra padding, creates measurePaint,
 * records originalTextSize and registers a global-layout callback with index 2. shrinkToFit does
 * nothing while targetWidth is zero.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.cycling.callback.ResourceAttrs;
import androidx.appcompat.widget.AppCompatTextView;

public class ShrinkedTextView extends AppCompatTextView {
    public Paint measurePaint;
    public float targetWidth;
    /**
     * The constructor's baseSize when one is given, otherwise the text size in effect when
     * initAttributes runs.
     */
    public float originalTextSize;
    public float extraPadding;
    public boolean shrinking;

    public NickNameWatcher textWatcher;

    public ShrinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textWatcher = new NickNameWatcher(this, 0);
        initAttributes(context, attrs);
    }

    public ShrinkedTextView(Context context, int baseSize) {
        super(context, null);
        textWatcher = new NickNameWatcher(this, 0);
        // Set before initAttributes so that its fallback to getTextSize does not replace it.
        originalTextSize = baseSize;
        extraPadding = 0;
        initAttributes(context, null);
    }

    public ShrinkedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private float getPaddingH() {
        float paddingH = getPaddingLeft() + getPaddingRight() + extraPadding;
        Drawable[] drawables = getCompoundDrawables();

        // left drawable
        Drawable drawable = drawables[0];
        if (drawable != null)
            paddingH += drawable.getIntrinsicWidth();

        // right drawable
        drawable = drawables[2];
        if (drawable != null)
            paddingH += drawable.getIntrinsicWidth();

        return paddingH;
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetA);
            extraPadding = a.getDimensionPixelSize(2, 0);
            a.recycle();
        }

        measurePaint = new Paint();

        if (originalTextSize == 0.0F)
            originalTextSize = getTextSize();

        getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 2));
    }

    public final void shrinkToFit(float size) {
        if (targetWidth == 0) return;

        float paddingH = getPaddingH();

        // the flag skips shrinking once; it is cleared afterwards
        if (!shrinking) {
            // shrink until the widest line fits, but not below 6px
            do {
                float targetW = targetWidth;

                measurePaint.setTextSize(size);
                // Split on newlines so the width is judged by the longest line, not by all lines
                // joined together.
                String[] lines = getText().toString().split("\n");

                float maxTextWidth = 0;
                for (String explodedLine : lines) {
                    maxTextWidth = Math.max(maxTextWidth, measurePaint.measureText(explodedLine));
                }

                // When the text fits, the size is applied and the method returns before the floor
                // is reached.
                if (!(targetW < maxTextWidth + paddingH)) {
                    shrinking = false;
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    return;
                }

                size -= 1f;
            } while (!(size <= 6.0f));
            // Reached only after a step brings the size to 6px or below, so the floor applies only
            // when shrinking was needed.
            size = 6.0f;
        }

        shrinking = false;

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the watcher is registered only while
        // the view is on a window.
        addTextChangedListener(textWatcher);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeTextChangedListener(textWatcher);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
    }
}
