/*
 * Defers adding a destination marker until the Google map is available. The constructor captures
 * the marker options, the replace flag, the destination and its index. onMapReady passes them
 * unchanged, together with the map, to MapController.addDestinationMarker.
 */
package app.ui;

import com.fenmeno.cycling.type.Destination;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;

// GoogleMap.OnMapReadyCallback
public final class MarkerAddCallback implements OnMapReadyCallback {

    public final MapController owner;
    public final MarkerOptions markerOptions;
    public final boolean replace;
    public final Destination destination;
    public final int index;

    public MarkerAddCallback(MapController owner, MarkerOptions markerOptions, boolean replace, Destination destination, int index) {
        this.owner = owner;
        this.markerOptions = markerOptions;
        this.replace = replace;
        this.destination = destination;
        this.index = index;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // if map is not ready, skip adding the marker
        if (googleMap != null) {
            MarkerOptions markerOptions = this.markerOptions;
            Destination destination = this.destination;
            int index = this.index;
            // How replace and index are applied is left entirely to the owner.
            owner.addDestinationMarker(googleMap, markerOptions, replace, destination, index);
        }
    }
}
