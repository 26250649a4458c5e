/*
 * Forwards a tap on a marker's info window in the destination plan map to
 * DestinationPlanView.toggleMarker with that marker.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public final class InfoWindowClickHandler implements GoogleMap.OnInfoWindowClickListener {
    public final DestinationPlanView owner;

    public InfoWindowClickHandler(DestinationPlanView owner) {
        this.owner = owner;
    }

    @Override
    public final void onInfoWindowClick(Marker marker) {
        DestinationPlanView.toggleMarker(this.owner, marker);
    }
}
