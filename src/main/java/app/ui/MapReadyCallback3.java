/*
 * Reacts to a map becoming ready for MapController, in one of three modes chosen by type. Mode 0
 * stores the map and turns on zoom controls, and mode 1 centres on the last location at zoom 15.
 * Any other value centres on the last location and keeps the map's current zoom.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapReadyCallback3 implements OnMapReadyCallback {
    public final int type;
    public final MapController mapController;

    public MapReadyCallback3(MapController mapController, int i) {
        this.type = i;
        this.mapController = mapController;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        switch (type) {
            case 0:
                if (googleMap != null) {
                    MapController mapCtrlr = this.mapController;
                    mapCtrlr.googleMap = googleMap;
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    break;
                }
                break;
            case 1:
                // The zoom is fixed at 15 here, while the default case reads the map's own camera
                // zoom so recentring keeps the scale.
                this.mapController.moveCamera(googleMap, this.mapController.lastLocation, 15.0f);
                break;
            default:
                if (googleMap != null) {
                    this.mapController.moveCamera(googleMap, this.mapController.lastLocation, googleMap.getCameraPosition().zoom);
                    break;
                }
                break;
        }
    }
}
