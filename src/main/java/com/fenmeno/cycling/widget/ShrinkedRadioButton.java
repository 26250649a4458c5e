/*
 * Radio button that reads an extra padding from XML and registers a global-layout callback with
 * index 1. shrinkText lowers the text size until the text, measured as one line, plus the padding
 * fits targetWidth. measurePaint is created once, and only its text size changes between
 * measurements.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.cycling.callback.ResourceAttrs;
import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button whose text can be shrunk to targetWidth with shrinkText.
 */
public class ShrinkedRadioButton extends AppCompatRadioButton {
    /**
     * Added to both paddings and the side drawable widths when working out the width the text
     * cannot use.
     */
    public float extraPadding;
    public final Paint measurePaint;
    /**
     * Must be set before shrinkText runs: at 0 any positive width fails the check, so the size
     * drops to 6px.
     */
    public float targetWidth;

    public ShrinkedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetA);
            extraPadding = a.getDimensionPixelSize(2, 0);
            a.recycle();
        }

        measurePaint = new Paint();

        getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 1));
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

    /**
     * Starts from the current text size. Example: target 150, padding 30 and text 130 wide at 18px
     * gives 160 > 150, so 17px is tried next. A size that fits before any step is kept even below
     * 6px.
     */
    public final void shrinkText() {
        float size = getTextSize();
        float paddingH = getPaddingH();

        while (true) {
            measurePaint.setTextSize(size);
            if (!(targetWidth < paddingH + measurePaint.measureText(getText().toString())))
                break;

            size -= 1.0f;
            if (size <= 6.0f) {
                size = 6.0f;
                break;
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public final void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    }

    @Override
    public final void onMeasure(int paramInt1, final int paramInt2) {
        super.onMeasure(paramInt1, paramInt2);
    }
}
