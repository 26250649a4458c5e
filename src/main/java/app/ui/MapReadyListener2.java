/*
 * Runs one of two actions once a GoogleMap is ready, chosen by index. Kind 0 treats target as a
 * TripReceiver and turns off trip tracking, clearing the map only in Trip display mode. Any other
 * kind treats target as a RouteTrack and refreshes its overlays with flag.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapReadyListener2 implements OnMapReadyCallback {

    public final Object target;
    public final boolean flag;
    public final int index;

    public MapReadyListener2(Object newTarget, boolean flag2, int units) {
        index = units;
        target = newTarget;
        flag = flag2;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        switch (index) {
            case 0:
                final TripReceiver receiver = (TripReceiver) target;
                if (googleMap != null && receiver.trip.displayMode == ListCategory.Trip) {
                    googleMap.clear();
                    receiver.trip.routeLine.trackingEnabled = false;
                }
                // For kind 0, flag true keeps the stored route, while false clears it through
                // MapController.clearRoute.
                if (flag == false) {
                    MapController.clearRoute(receiver.trip);
                }
                receiver.trip.trackingEnabled = false;
                break;
            default:
                ((RouteTrack) target).refreshOverlays(googleMap, flag);
                break;
        }
    }
}
