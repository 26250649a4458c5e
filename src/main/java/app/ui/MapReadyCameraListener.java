/*
 * Holds a camera-change listener until a Google Map is ready, then attaches it in onMapReady. A
 * null map is ignored and nothing is attached.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapReadyCameraListener implements OnMapReadyCallback {
    public final GoogleMap.OnCameraChangeListener cameraListener;

    public MapReadyCameraListener(
            GoogleMap.OnCameraChangeListener onCameraChangeListener) {
        this.cameraListener = onCameraChangeListener;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setOnCameraChangeListener(this.cameraListener);
        }
    }
}
