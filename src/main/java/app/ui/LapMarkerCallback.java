/*
 * Adds one marker per lap once the Google map is ready, through the holder's MapController.
 * Markers are added only when the controller's displayMode is Activity and showLaps is true. A
 * null map or any other mode adds nothing.
 */
package app.ui;

import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class LapMarkerCallback implements OnMapReadyCallback {
    /**
     * A raw list; onMapReady casts it and treats each element as a Lap.
     */
    public final ArrayList laps;
    public final TripReceiver mapHolder;
    public final boolean showLaps;

    public LapMarkerCallback(TripReceiver mapHolder, boolean z, ArrayList arrayList) {
        this.mapHolder = mapHolder;
        this.showLaps = z;
        this.laps = arrayList;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            TripReceiver mapHolder = this.mapHolder;
            if (mapHolder.trip.displayMode == ListCategory.Activity && this.showLaps) {
                for (Lap lap : (ArrayList<Lap>) this.laps) {
                    MapController controller = mapHolder.trip;
                    controller.addLapMarker(googleMap, lap);
                }
            }
        }
    }
}
