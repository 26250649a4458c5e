/*
 * A first tap on a marker opens its info window, and a tap while it is open calls
 * DestinationPlanView.toggleMarker. Returning true skips the map's default marker handling.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public final class MarkerClickHandler implements GoogleMap.OnMarkerClickListener {
    public final DestinationPlanView owner;

    public MarkerClickHandler(DestinationPlanView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            DestinationPlanView.toggleMarker(owner, marker);
        } else {
            marker.showInfoWindow();
        }
        return true;
    }
}
