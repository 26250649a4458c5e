/*
 * Drag shadow the size of the view, drawn with the default image. Its touch point comes from
 * anchor, which must be set before the drag starts.
 */
package com.fenmeno.cycling.widget;

import android.graphics.Point;
import android.view.View;

public final class PointDragShadowBuilder extends View.DragShadowBuilder
{
    public Point anchor;

    public PointDragShadowBuilder(View view) {
        super(view);
    }

    @Override
    public final void onProvideShadowMetrics(Point shadowSize,
                        Point touch) {
        View view = getView();
        shadowSize.set(view.getWidth(), view.getHeight());
        touch.set(anchor.x, anchor.y);
    }
}
