package app.ui;

import com.fenmeno.cycling.type.Destination;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds a destination marker until the map is ready, then adds it through
 * MapController.addDestinationMarker.
 */
public final class DestinationMarkerCallback implements OnMapReadyCallback {
    public final MapController controller;
    public final MarkerOptions options;
    public final boolean select;
    public final Destination destination;
    public final int maxCount;

    public DestinationMarkerCallback(MapController controller, MarkerOptions options, boolean select,
            Destination destination, int maxCount) {
        this.controller = controller;
        this.options = options;
        this.select = select;
        this.destination = destination;
        this.maxCount = maxCount;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        if (map != null) {
            this.controller.addDestinationMarker(map, this.options, this.select, this.destination, this.maxCount);
        }
    }
}
