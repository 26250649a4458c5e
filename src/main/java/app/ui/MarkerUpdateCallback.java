/*
 * Swaps the owner's selected marker once the Google map is ready. Any existing selection is
 * removed and cleared, and then a new marker is added from the stored options. The owner's
 * selectedMarker field is the state shared with MapController; it stays null when no position was
 * given.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Objects;

//==================================================================================================
//EVENT LISTENER
//==================================================================================================
// GoogleMap.OnMapReadyCallback
public final class MarkerUpdateCallback implements OnMapReadyCallback {

    public final MapController owner;
    public final LatLng position;
    public final MarkerOptions markerOptions;

    public MarkerUpdateCallback(MapController owner, LatLng position, MarkerOptions markerOptions) {
        this.owner = owner;
        this.position = position;
        this.markerOptions = markerOptions;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        final MapController v = this.owner;
        final Context context = v.context;
        Objects.toString(googleMap);
        if (googleMap != null) {
            final Marker selectedMarker = v.selectedMarker;
            if (selectedMarker != null) {
                selectedMarker.remove();
                // Cleared at once, so the field does not point at a removed marker when no new one
                // is added.
                v.selectedMarker = null;
            }
            // position only decides whether a marker is added; the marker's location comes from
            // markerOptions, so a null position just clears the selection.
            if (position != null) {
                v.selectedMarker = googleMap.addMarker(markerOptions);
            }
        }
    }
}
