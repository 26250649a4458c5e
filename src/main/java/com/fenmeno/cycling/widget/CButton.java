/*
 * Button whose pressed and disabled looks come from tinting its background and compound drawables
 * with fillColor and halving its text colour. It can also shrink its text to fit the width it was
 * first measured at. Touch events, setEnabled and applyState share normalColor, which keeps the
 * unhalved text colour that every restore goes back to. Auto-shrink runs from onMeasure only while
 * measurePaint exists, and either the XML flag or setAutoShrink creates it.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import app.cycling.callback.ResourceAttrs;
import androidx.appcompat.widget.AppCompatButton;
import app.core2.ViewUtils;

public class CButton extends AppCompatButton {
    /**
     * Tint used while pressed or disabled; it holds Integer.MIN_VALUE until setColor replaces it.
     */
    public int fillColor;
    public boolean tintDrawables;

    /**
     * Last text colour set from outside; applyState goes through super.setTextColor, so the halved
     * pressed colour is never stored here.
     */
    public int normalColor;
    public Paint measurePaint;
    public float extraPadding;
    /**
     * Width the text must fit in, taken from the first measure pass that has a measurePaint; zero
     * means it has not been taken yet.
     */
    public float targetWidth;

    public CButton(Context context) {
        super(context, null);
        tintDrawables = true;
        fillColor = Integer.MIN_VALUE;
        initAttributes(context, null);
    }

    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintDrawables = true;
        fillColor = Integer.MIN_VALUE;
        initAttributes(context, attrs);
    }

    /**
     * Halves each RGB channel with integer division and keeps alpha as it is, e.g. 0xFF80C0FF
     * becomes 0xFF40607F (0x80 to 0x40, 0xC0 to 0x60, 0xFF to 0x7F).
     */
    public static int halveColor(int color) {
        return ((color >> 24 & 0xff) << 24)
                | ((((color >> 16) & 0xff) / 2) << 16)
                | ((((color >> 8) & 0xff) / 2) << 8)
                | ((color & 0xff) / 2);
    }

    /**
     * Width the text cannot use: both paddings, extraPadding and the intrinsic widths of the left
     * and right compound drawables (indices 0 and 2; the top and bottom drawables take no width).
     */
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

    public final void applyState(int fillColor, int normalColor) {
        ViewUtils.tintBackground(this, fillColor);

        if (tintDrawables) {
            Drawable[] drawables = getCompoundDrawables();
            for (int i = 0; i < drawables.length; ++i) {
                Drawable drawable = drawables[i];
                if (drawable == null) continue;
                ViewUtils.applyTint(drawable, fillColor);
            }

            // The tinted drawables are passed back to the view so it re-applies them.
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        super.setTextColor(normalColor);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetA);

            // Index 0 of attrSetA switches auto-shrink and index 2 gives the extra padding in
            // pixels.
            setAutoShrink(a.getBoolean(0, false));
            extraPadding = a.getDimensionPixelSize(2, 0);

            a.recycle();
        }

        // Read after the super constructor has applied any XML text colour, so this is the colour
        // restored on release.
        normalColor = getCurrentTextColor();

        getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 0));
    }

    /**
     * Lowers the size 1px at a time until the text width plus getPaddingH fits targetWidth, and
     * stops at 6px. Example: target 200, padding 40 and text 170 wide at 20px gives 210 > 200, so
     * 19px is tried next. A size that fits before any step is kept even below 6px, because the
     * floor applies only after a decrement.
     */
    public final void fitTextSize(float size) {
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
    public final void onMeasure(final int suggestedWidth, int suggestedHeight) {
        super.onMeasure(suggestedWidth, suggestedHeight);

        // With no measurePaint (auto-shrink off) the text size is left alone.
        if (measurePaint != null) {
            getMeasuredWidth();

            if (targetWidth == 0.0f)
                targetWidth = getMeasuredWidth();

            // Starts from the current size and only ever lowers it, so the text does not grow back
            // when it gets shorter.
            if (targetWidth > 0.0f)
                fitTextSize(getTextSize());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean result = super.onTouchEvent(event);

        // A disabled button keeps the look set by setEnabled and does not react to touches.
        if (!isEnabled()) return result;

        Rect buttonRect = new Rect();
        getGlobalVisibleRect(buttonRect);

        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // getAction is compared as a whole value, so pointer-indexed actions match no branch and
        // change nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            applyState(fillColor, halveColor(normalColor));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Sliding off the button drops the pressed look before release; sliding back on does
            // not restore it.
            if (!buttonRect.contains((int) rawX, (int) rawY)) {
                applyState(0, normalColor);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            applyState(0, normalColor);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            applyState(0, normalColor);
        }

        return result;
    }

    public void setAutoShrink(boolean autoShrink) {
        if (autoShrink)
            measurePaint = new Paint();
        else
            measurePaint = null;
    }

    public void setColor(int color) {
        fillColor = color;
    }

    public void setCompoundDrawablesHalf(boolean tint) {
        this.tintDrawables = tint;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The disabled look is the same as the pressed look: fill tint and half-bright text.
        if (enabled)
            applyState(0, normalColor);
        else
            applyState(fillColor, halveColor(normalColor));
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Stored so that later restores use this colour.
        normalColor = color;
    }
}
