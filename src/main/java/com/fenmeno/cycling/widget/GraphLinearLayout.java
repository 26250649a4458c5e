/*
 * Linear layout that draws a 5dp green polyline through one mark view per child, behind the
 * children. Each child must be a LinearLayout that holds a view with markWidgetId; otherwise the
 * cast fails or findViewById returns null and the draw throws. setMarkWidgetId must therefore be
 * called before the first draw.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class GraphLinearLayout extends LinearLayout {
    public Paint linePaint;
    public int markWidgetId;

    public GraphLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    private void setup(Context context) {
        linePaint = new Paint();
        // A ViewGroup skips onDraw by default; without this call the line is never drawn.
        setWillNotDraw(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the line sits beneath them.
        super.onDraw(canvas);

        // child count
        int childCount = getChildCount();

        // inner size
        int width = getWidth();
        int height = getHeight();

        // read resources
        Resources resources = getContext().getResources();
        final float density = resources.getDisplayMetrics().density;

        // setup paint
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(5 * density);
        linePaint.setColor(0xff00ff00);

        // up to API 22 each segment is drawn as a separate line
        boolean disableFill = (android.os.Build.VERSION.SDK_INT <= 22);

        // draw line
        Path path = new Path();
        float lastX = 0, lastY = 0;
        for (int childIdx = 0; childIdx < childCount; ++childIdx) {
            LinearLayout childLayout = (LinearLayout) getChildAt(childIdx);
            View mark = childLayout.findViewById(markWidgetId);

            LinearLayout.LayoutParams layoutParams = (LayoutParams) mark.getLayoutParams();

            // X is the horizontal centre of the child and Y is the bottom edge of its mark, in the
            // child's own coordinates.
            float centreX = (childLayout.getLeft() + childLayout.getRight()) * 0.5f;
            float centreY = mark.getBottom();

            if (childIdx == 0) {
                path.moveTo(centreX, centreY);
            } else if (disableFill) {
                canvas.drawLine(lastX, lastY, centreX, centreY, linePaint);
            }

            // The first point is added here as well as by moveTo, which makes a zero-length
            // segment that draws nothing.
            path.lineTo(centreX, centreY);

            lastX = centreX;
            lastY = centreY;
        }

        if (!disableFill) {
            canvas.drawPath(path, linePaint);
        }
    }

    public void setMarkWidgetId(int id) {
        markWidgetId = id;
    }
}
