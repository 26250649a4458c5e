/*
 * A one-shot global layout listener that records the laid-out height of a FunctionView into one of
 * six height fields of MainActivity. kind chooses the field: 0 wheel, 1 crank, 2 gear, 3 speed, 4
 * cadence, and any other value power. Several instances can measure different views in the same
 * container, and each one calls checkLayoutReady after storing its value.
 */
package app.cycling.callback;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fenmeno.cycling.MainActivity;

import app.core2.ViewUtils;
import app.ui.FunctionView;

public final class ViewHeightCapture implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final FunctionView view;
    public final FrameLayout container;
    public final int kind;

    /**
     * The view is expected to be in container with this listener already added to its observer;
     * otherwise removeView and removeLayoutListener have nothing to undo.
     */
    public ViewHeightCapture(MainActivity activity, FunctionView view, FrameLayout container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.container = container;
    }

    /**
     * The height is written under the activity lock, so code synchronizing on the activity sees
     * it. The listener is removed while the view is still attached, from the window's observer
     * that holds it, so the height is not recorded again. The measuring view is then detached and
     * scanning retried, whichever capture comes last.
     */
    private final void storeHeightZ() {
        synchronized (activity) {
            // The value is read inside onGlobalLayout, after layout has run, so it is the laid-out
            // height rather than the 0 that getHeight returns before layout.
            activity.configSpeed = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    private final void storeHeightA() {
        synchronized (activity) {
            activity.configCadence = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    private final void storeHeightX() {
        synchronized (activity) {
            activity.configCrank = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    private final void storeHeightY() {
        synchronized (activity) {
            activity.configGear = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    private final void storeHeightW() {
        synchronized (activity) {
            activity.configWheel = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    /**
     * This handles the default kind and writes configPower, following the same steps as the other
     * stores.
     */
    private final void onGlobalLayoutA() {
        synchronized (activity) {
            activity.configPower = view.getHeight();
        }
        ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
        container.removeView(view);
        MainActivity.checkLayoutReady(activity);
    }

    @Override
    public final void onGlobalLayout() {
        // An unexpected kind such as 7 falls to default and is stored as power, so any new kind
        // needs its own case.
        switch (kind) {
            default:
                onGlobalLayoutA();
                break;
            case 3:
                storeHeightZ();
                break;
            case 4:
                storeHeightA();
                break;
            case 1:
                storeHeightX();
                break;
            case 2:
                storeHeightY();
                break;
            case 0:
                storeHeightW();
                break;
        }
    }
}
