/*
 * Once the Google map is ready, passes the map, the owner's minCorner and maxCorner, and the zoom
 * value given at construction to the owner's fitBounds(). The corners are read when the callback
 * fires, not when the listener is built. Nothing happens if the map or either corner is null.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public final class MapReadyListener implements OnMapReadyCallback {
    public final MapController owner;
    public final int zoom;

    public MapReadyListener(MapController target, int distance) {
        super();
        this.owner = target;
        zoom = distance;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        if (map != null) {
            LatLng minCorner = this.owner.minCorner;
            if (minCorner != null) {
                LatLng maxCorner = this.owner.maxCorner;
                if (maxCorner != null) {
                    this.owner.fitBounds(map, minCorner, maxCorner, zoom);
                }
            }
        }
    }
}
