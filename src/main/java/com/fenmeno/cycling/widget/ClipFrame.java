/*
 * View that, when its shape attribute is "capsule", paints fillColor over its whole area but
 * leaves a vertically centred rounded band unpainted. When disabled it also darkens everything.
 * The paint, path and rect are reused across draws and reset each time. Any other shape value
 * draws only the disabled overlay.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.cycling.callback.ResourceAttrs;

public class ClipFrame extends View {
    public int fillColor = 0;

    /**
     * Height of the unpainted band; 0, or anything taller than the view, means the full height.
     */
    public int capHeight;
    public String shape;

    public final Paint paint = new Paint();
    public final Path path = new Path();
    public final RectF rect = new RectF();

    public ClipFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetB);
            fillColor = a.getColor(0, 0);
            capHeight = a.getDimensionPixelSize(1, 0);
            shape = a.getString(2);
            a.recycle();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setup paint
        Paint paint = this.paint;
        paint.setAntiAlias(true);
        // Set again on every draw because the disabled branch below switches the shared paint to
        // the overlay colour.
        paint.setColor(fillColor);

        int width = getWidth();
        int height = getHeight();

        int capHeight = this.capHeight;
        if (capHeight == 0 || capHeight > height)
            capHeight = height;

        if ("capsule".equals(shape)) {
            Path path = this.path;
            path.reset();

            // capsule shape
			// start by adding a rectangle over everything
            RectF rect = this.rect;
            rect.left = 0;
            rect.top = 0;
            rect.right = width;
            rect.bottom = height;
            path.addRect(rect, Path.Direction.CW);

            // cut out a vertically centred rounded band of capHeight
            rect.top = height * 0.5f - capHeight * 0.5f;
            rect.bottom = height * 0.5f + capHeight * 0.5f;
            // The opposite direction gives the inner rounded rect a winding count of zero under
            // the default winding fill, so the band stays unpainted. Example: height 100 and
            // capHeight 40 give a band from 30 to 70 with corner radius 20.
            path.addRoundRect(rect, capHeight * 0.5f, capHeight * 0.5f, Path.Direction.CCW);

			// draw
            canvas.drawPath(path, paint);
        }

        // Half-transparent black drawn over everything, including the capsule.
        if (!isEnabled()) {
            Path path = this.path;
            path.reset();

            // setup paint
            paint.setColor(0x80000000);

            // fill up the entire view
            RectF rect = this.rect;
            rect.left = 0;
            rect.top = 0;
            rect.right = width;
            rect.bottom = height;

            path.addRect(rect, Path.Direction.CW);

            // draw
            canvas.drawPath(path, paint);
        }
    }

    public void setColor(int color) {
        fillColor = color;
    }
}
