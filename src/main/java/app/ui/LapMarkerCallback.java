package app.ui;

import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Adds lap markers only in Activity mode and only when showLaps is set.
 */
public final class LapMarkerCallback implements OnMapReadyCallback {
    public final ArrayList laps;
    public final MapHolder mapHolder;
    public final boolean showLaps;

    public LapMarkerCallback(MapHolder mapHolder, boolean z, ArrayList arrayList) {
        this.mapHolder = mapHolder;
        this.showLaps = z;
        this.laps = arrayList;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            MapHolder mapHolder = this.mapHolder;
            if (mapHolder.controller.mode == TripMode2.Activity && this.showLaps) {
                // The list must hold only Lap objects, or the loop throws ClassCastException.
                for (Lap lap : (ArrayList<Lap>) this.laps) {
                    MapController controller = mapHolder.controller;
                    controller.addLapMarker(googleMap, new LatLng(lap.distanceStart, lap.distanceEnd));
                }
            }
        }
    }
}
