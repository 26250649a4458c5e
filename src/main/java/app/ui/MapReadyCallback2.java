/*
 * Waits for a Google map to become ready and then installs a map-loaded callback on it. Which
 * callback class it installs depends on whether both route end points were supplied; a null map is
 * ignored.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public final class MapReadyCallback2 implements OnMapReadyCallback {
    public final MapController controller;
    public final LatLng start;
    public final LatLng end;

    public MapReadyCallback2(MapController controller, LatLng start, LatLng end) {
        super();
        this.controller = controller;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        if (map != null) {
            // If either point is missing, MapLoadedCallback2 receives the map; MapLoadedCallback
            // receives it only when start and end are both non-null.
            if (this.start == null || this.end == null) {
                map.setOnMapLoadedCallback(new MapLoadedCallback2(this, map));
            } else {
                map.setOnMapLoadedCallback(new MapLoadedCallback(this, map));
            }
        }
    }
}
