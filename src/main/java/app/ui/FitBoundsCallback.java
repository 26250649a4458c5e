package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Fits the map to the box that extendBoundsAndMark built, with padding in pixels. Without a box
 * nothing moves.
 */
public final class FitBoundsCallback implements OnMapReadyCallback {
    public final MapController controller;
    public final int padding;

    public FitBoundsCallback(MapController controller, int padding) {
        this.controller = controller;
        this.padding = padding;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        MapController controller = this.controller;
        if (map != null && controller.minCorner != null && controller.maxCorner != null) {
            controller.fitBounds(map, controller.minCorner, controller.maxCorner, this.padding);
        }
    }
}
