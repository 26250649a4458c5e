/*
 * Drag shadow that paints a solid ColorDrawable behind the view's own shadow image, sized to the
 * view and touched at a chosen point. Both anchor and background must be set before the drag
 * starts.
 */
package com.fenmeno.cycling.widget;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public final class ColorDragShadowBuilder extends View.DragShadowBuilder
{
    public Point anchor;
    public ColorDrawable background;

    public ColorDragShadowBuilder(View view) {
        super(view);
    }

    @Override
    public final void onProvideShadowMetrics(Point shadowSize,
                        Point touch) {
        View view = getView();
        int w = view.getWidth();
        int h = view.getHeight();

        // Bounds are set here so the drawable covers the whole shadow when onDrawShadow runs.
        background.setBounds(0, 0, w, h);
        shadowSize.set(w, h);
        touch.set(anchor.x, anchor.y);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        background.draw(canvas);
        super.onDrawShadow(canvas);
    }
    
}
