/*
 * Runs one-shot work after a view has been laid out, and layerDelta picks the job. Kinds 0 to 2
 * store the slide, function and operation panels on the activity. Whichever of the three arrives
 * last sees the other two set and calls checkLocationSettings, so that call waits until all three
 * have been laid out. Kind 3 asks the map controller's fragment for its map, and any other kind
 * refreshes the side menu's current page. Each case removes the listener afterwards, so later
 * layout passes do nothing.
 */
package app.cycling.callback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fenmeno.cycling.MainActivity;
import com.google.android.gms.maps.SupportMapFragment;

import app.ui.FunctionView;
import app.ui.MapController;
import app.ui.MapReadyHandler;
import app.ui.OperationView;
import app.ui.SideMenuView;
import app.ui.SlidePanel;
import app.core2.ViewUtils;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;

    /**
     * MainActivity for kinds 0 to 2, MapController for 3 and SideMenuView otherwise; it is cast
     * without a check, so a kind that does not match its target throws ClassCastException.
     */
    public final Object target;

    public final int layerDelta;

    public LayoutListener(Object obj, View v, int n) {
        layerDelta = n;
        target = obj;
        view = v;
    }

    @Override
    public final void onGlobalLayout() {
        switch (layerDelta) {
            case 0: {
                SlidePanel slidePanel = (SlidePanel) view;
                MainActivity activity = (MainActivity) target;
                activity.slidePanel = slidePanel;
                // Continues once all three panels have been laid out
                if (activity.functionView != null && activity.operationPanel != null) {
                    activity.checkLocationSettings();
                }
                ViewUtils.removeLayoutListener(slidePanel.getViewTreeObserver(), this);
                return;
            }
            case 1: {
                FunctionView functionView = (FunctionView) view;
                MainActivity activity = (MainActivity) target;
                activity.functionView = functionView;
                // Example: if the operation panel lays out first, then the slide panel, then the
                // function view, only this call from the function view finds both others set.
                if (activity.slidePanel != null && activity.operationPanel != null) {
                    activity.checkLocationSettings();
                }
                ViewUtils.removeLayoutListener(functionView.getViewTreeObserver(), this);
                return;
            }
            case 2: {
                OperationView operationPanel = (OperationView) view;
                MainActivity activity = (MainActivity) target;
                activity.operationPanel = operationPanel;
                if (activity.slidePanel != null && activity.functionView != null) {
                    activity.checkLocationSettings();
                }
                ViewUtils.removeLayoutListener(operationPanel.getViewTreeObserver(), this);
                return;
            }
            case 3: {
                MapController mapController = (MapController) target;
                Context context = mapController.context;
                SupportMapFragment mapFragment = mapController.mapFragment;
                // Without a map fragment the map request is skipped, but the listener is still
                // removed.
                if (mapFragment != null) {
                    mapFragment.getMapAsync(new MapReadyHandler(this, 1));
                }
                ViewUtils.removeLayoutListener(view.getViewTreeObserver(), this);
                return;
            }
            default:
                ((SideMenuView) target).currentPage.refresh();
                ViewUtils.removeLayoutListener(((ViewGroup) view).getViewTreeObserver(), this);
                return;
        }
    }
}
