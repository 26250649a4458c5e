package app.cycling.callback;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fenmeno.cycling.MainActivity;

import app.core2.ViewUtils;
import app.ui.DestinationItemView;
import app.ui.OperationView;
import app.ui.PageIndicator;

/**
 * One-shot layout listener storing the frame's height by kind: 0 heart via PageIndicator, 1 temp
 * via OperationView, any other value altitude via DestinationItemView.
 */
public final class FrameHeightCapture implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final FrameLayout view;
    public final FrameLayout container;

    // Selects which measured view this instance handles
    public final int kind;

    /**
     * The view must be of the class that kind casts it to, or onGlobalLayout throws
     * ClassCastException.
     */
    public FrameHeightCapture(MainActivity activity, FrameLayout view, FrameLayout container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.container = container;
    }

    /**
     * Same order as every handler here: store the height under the activity lock, drop the
     * listener from the window's observer while the view is attached so it runs once, detach the
     * view, then try scanning.
     */
    private final void storeHeightC3() {
        synchronized (activity) {
            activity.configHeart = (((PageIndicator) view).getHeight());
        }
        ViewUtils.removeLayoutListener(((PageIndicator) view).getViewTreeObserver(), this);
        container.removeView(((PageIndicator) view));
        MainActivity.checkLayoutReady(activity);
    }

    private final void storeHeightD() {
        synchronized (activity) {
            activity.configTemp = (((OperationView) view).getHeight());
        }
        ViewUtils.removeLayoutListener(((OperationView) view).getViewTreeObserver(), this);
        container.removeView(((OperationView) view));
        MainActivity.checkLayoutReady(activity);
    }

    private final void onGlobalLayoutA() {
        synchronized (activity) {
            activity.configAltitude = (((DestinationItemView) view).getHeight());
        }
        ViewUtils.removeLayoutListener(((DestinationItemView) view).getViewTreeObserver(), this);
        container.removeView(((DestinationItemView) view));
        MainActivity.checkLayoutReady(activity);
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            default:
                onGlobalLayoutA();
                break;
            case 1:
                storeHeightD();
                break;
            case 0:
                storeHeightC3();
                break;
        }
    }
}
