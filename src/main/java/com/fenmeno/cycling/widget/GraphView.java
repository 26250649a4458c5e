/*
 * View that draws a path handed out by getPath. In Line mode the path is a 1dp outline; in Height
 * mode it becomes an area filled down to the bottom edge. Callers fill the shared path and
 * invalidate the view; an empty path draws nothing.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View {
    public enum GraphType {
        Line,
        Height
    }

    public final Paint paint = new Paint();
    public final Path path = new Path();
    public GraphType type = GraphType.Line;
    public int color = 0xff000000;

    /// X position where the filled path is closed
    public float lastX;
    /**
     * Cleared on every draw; nothing in this class reads it otherwise.
     */
    public boolean needsRedraw;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    /**
     * Returns the live path, not a copy, so edits show on the next draw.
     */
    public Path getPath() {
        return path;
    }

    private void setup(Context context) {
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (needsRedraw) {
            needsRedraw = false;
        }

        Path path = this.path;
        if (path.isEmpty())
            return;

        // read resources
        Resources resources = getContext().getResources();
        float density = resources.getDisplayMetrics().density;

        final Paint paint = this.paint;
        if (type == GraphType.Line) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * density);
        } else {
            float h = getHeight();
            float x = lastX;

            // Copied so that closing the area does not add to the caller's path on every draw.
            // Example: with the path ending at (300,40), lastX 300 and height 100, the copy gains
            // (300,100) and (0,100) and then closes back to its first point.
            path = new Path(path);
            path.lineTo(x, h);
            path.lineTo(0, h);
            path.close();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);
        }

        paint.setAntiAlias(true);
        paint.setColor(color);

        canvas.drawPath(path, paint);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(GraphType type) {
        this.type = type;
    }
}
