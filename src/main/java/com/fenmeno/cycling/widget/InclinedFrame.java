/*
 * Text view that draws its text and then paints a filled slanted triangle over it in fillColor.
 * The triangle runs from (topX, 0) to (bottomX, height) and back along the bottom edge to (0,
 * height). With topX 0 and bottomX 40 it covers the bottom-left 40px and narrows to a point at the
 * top-left corner. Text sizing comes from ShrinkedTextView.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import app.cycling.callback.ResourceAttrs;

public class InclinedFrame extends ShrinkedTextView {
    public int topX;
    public int bottomX;
    public int fillColor = 0;

    public final Paint paint = new Paint();
    public final Path path = new Path();

    public InclinedFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.attrSetC);
            fillColor = a.getColor(0, 0);
            // In attrSetC, index 2 gives the top point and index 1 the bottom point.
            topX = a.getDimensionPixelSize(2, 0);
            bottomX = a.getDimensionPixelSize(1, 0);
            a.recycle();
        }

        getCurrentTextColor();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The text is drawn first, so the triangle covers any text beneath it.
        super.onDraw(canvas);

        // setup fillPaint
        final Paint paint = this.paint;
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);

        // measure
        int width = getWidth();
        int height = getHeight();

        final Path path = this.path;
        path.reset();
        path.moveTo(topX, 0);
        path.lineTo(bottomX, height);
        path.lineTo(0, height);
        path.close();

        canvas.drawPath(path, paint);
    }

    public void setColor(int color) {
        // Used from the next draw on.
        fillColor = color;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }
}
