package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.sensor.Milestone;

/**
 * Holds the route arguments until the map is ready. It then passes them with the map to
 * owner.addPoint.
 */
public final class MapSetupCallback implements OnMapReadyCallback {
    public final boolean enabled;
    public final RouteTrack owner;
    public final TripReceiver handler;
    public final Milestone mapData;

    public MapSetupCallback(RouteTrack owner, Milestone mapData, boolean enabled, TripReceiver handler) {
        this.owner = owner;
        this.mapData = mapData;
        this.enabled = enabled;
        this.handler = handler;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        // Called once per map-ready callback. Each call adds one point with the stored flag and
        // handler.
        this.owner.appendPoint(map, this.mapData, this.enabled, this.handler);
    }
}
