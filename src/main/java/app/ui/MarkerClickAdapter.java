/*
 * Attaches the stored marker click listener to a Google map once the map is ready. A null map is
 * skipped, so no listener is set on that call.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MarkerClickAdapter implements OnMapReadyCallback {
    public final GoogleMap.OnMarkerClickListener markerClickListener;

    public MarkerClickAdapter(GoogleMap.OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(this.markerClickListener);
        }
    }
}
