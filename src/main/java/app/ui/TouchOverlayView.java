/*
 * Full-size frame layout over MainActivity that neither intercepts nor consumes touches: both
 * touch methods return false, so events reach the views beneath. It creates a main-looper Handler
 * and a DispatchReceiver with code 0, but this class registers neither, and setVisibility(boolean)
 * has no effect.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.fenmeno.cycling.MainActivity;

public final class TouchOverlayView extends FrameLayout {
    public Handler handler;
    public final DispatchReceiver touchTracker;

    public TouchOverlayView(MainActivity mainActivity) {
        super(mainActivity);
        this.touchTracker = new DispatchReceiver(this, 0);
        this.setup(mainActivity);
    }

    private void setup(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Reads the action and pointer data of the current event, keeps none of it, and returns false
     * so the gesture is not claimed.
     */
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        motionEvent.getPointerId(actionIndex);
        motionEvent.getX(actionIndex);
        motionEvent.getY(actionIndex);
        return false;
    }

    public void setVisibility(boolean visible) {
    }
}
