/*
 * Waits for the map to be ready, then installs on it the click listener given at construction,
 * skipping this if the map passed in is null.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapClickBinder implements OnMapReadyCallback {
  
    public final GoogleMap.OnMapClickListener mapClickListener;

    public MapClickBinder(GoogleMap.OnMapClickListener onMapClickListener) {
        this.mapClickListener = onMapClickListener;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setOnMapClickListener(mapClickListener);
        }
    }
}
