/*
 * Gesture callback that starts a platform drag on long press. The ClipData carries index as plain
 * text, and the view itself goes as local state, so a drop target can identify both. Mode 0
 * expects a DraggableButton and uses a shadow touched where the finger is. Any other mode expects
 * a TouchFrameLayout and adds a solid colour background behind its shadow. DraggableButton and
 * TouchFrameLayout each create one of these and feed it through a GestureDetector.
 */
package com.fenmeno.cycling.widget;

import android.content.ClipData;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class DragLongPressListener extends GestureDetector.SimpleOnGestureListener
{
    public final View view;
    public final int index;
    public final int mode;

    public DragLongPressListener(final View view, final int index, final int mode) {
        this.mode = mode;
        this.view = view;
        this.index = index;
    }

    @Override
    public final void onLongPress(final MotionEvent motionEvent) {
        switch (mode) {
            case 0: {
                final DraggableButton draggableButton = (DraggableButton) view;
                // The index travels as a decimal string under the label "tag"; for example, index
                // 12 becomes "12".
                final ClipData data = ClipData.newPlainText("tag", "" + index);
                // Event coordinates are relative to the view, so the shadow is anchored at the
                // touch point within it.
                final int x = (int) motionEvent.getX();
                final int y = (int) motionEvent.getY();
                final Point point = new Point(x, y);
                final PointDragShadowBuilder pointDragShadowBuilder = new PointDragShadowBuilder(draggableButton);
                final Point anchor = point;
                pointDragShadowBuilder.anchor = anchor;
                final View.DragShadowBuilder myShadow = pointDragShadowBuilder;
                final Object localState = draggableButton;
                final int flags = 0;
                draggableButton.startDrag(data, myShadow, localState, flags);
                return;
            }
            default: {
                // Every mode other than 0 lands here, so the view must be a TouchFrameLayout or
                // the cast throws ClassCastException.
                final TouchFrameLayout touchFrameLayout = (TouchFrameLayout) view;
                final ClipData data = ClipData.newPlainText("tag", "" + index);
                final int x = (int) motionEvent.getX();
                final int y = (int) motionEvent.getY();
                final Point point = new Point(x, y);
                final ColorDragShadowBuilder colorDragShadowBuilder = new ColorDragShadowBuilder(touchFrameLayout);
                final Point anchor = point;
                colorDragShadowBuilder.anchor = anchor;
                // ColorDragShadowBuilder uses both background and anchor while the drag starts, so
                // both are set before startDrag.
                final ColorDrawable colorDrawable = new ColorDrawable(-16711681);
                colorDragShadowBuilder.background = colorDrawable;
                final View.DragShadowBuilder myShadow = colorDragShadowBuilder;
                final Object localState = touchFrameLayout;
                final int flags = 0;
                touchFrameLayout.startDrag(data, myShadow, localState, flags);
                return;
            }
        }
    }
}
