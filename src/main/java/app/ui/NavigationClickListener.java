/*
 * Click handler for NavigationRouteView, where mode selects the action. Mode 0 goes back. Mode 1
 * stops map tracking and opens the plan page. Mode 2 opens the edit page. Any other mode fits the
 * map to the route. Forward moves pass owner.screenItem and a DestinationViewFactory of matching
 * kind to the owner's parent flipper.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;
import app.trip2.SettingsStore;
import java.text.MessageFormat;

public final class NavigationClickListener implements View.OnClickListener {

    public final int mode;
    public final NavigationRouteView owner;

    public NavigationClickListener(final NavigationRouteView owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        NavigationRouteView owner = this.owner;
        switch (mode) {
            case 0:
                // Here the first flag is true, unlike the back navigation in
                // SettingsClickListener2.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, true, false, false);
                return;
            case 1:
                // Tracking is stopped before the plan page is shown.
                owner.mapController.stopTracking();
                MessageFormat format = SettingsStore.PAIR_FORMAT;

                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.screenItem, new DestinationViewFactory(owner, 1));
                return;
            case 2:
                // Kind 2 reaches the factory's default branch, which builds a DestinationEditView.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.screenItem, new DestinationViewFactory(owner, 2));
                return;
            default:
                owner.mapController.fitRoute();
                return;
        }
    }
}
