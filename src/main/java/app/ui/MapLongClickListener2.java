/*
 * Handles long presses on the AutoLapView map. It asks the map fragment for its GoogleMap
 * asynchronously and hands the map to a MapReadyHandler that wraps a SwitchingCallback built from
 * this listener.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.trip2.SettingsStore;

public final class MapLongClickListener2 implements GoogleMap.OnMapLongClickListener {
    public final AutoLapView owner;

    public final SettingsStore settings;

    public MapLongClickListener2(AutoLapView autoLapView, SettingsStore settings) {
        this.owner = autoLapView;
        this.settings = settings;
    }

    @Override
    public final void onMapLongClick(LatLng latLng) {
        MapController mapController = this.owner.mapController;
        SwitchingCallback callback = new SwitchingCallback(this, 20);
        SupportMapFragment mapFragment = mapController.mapFragment;
        // When the controller has no map fragment, the long press does nothing.
        if (mapFragment == null) {
            return;
        }
        mapFragment.getMapAsync(new MapReadyHandler(callback, 3));
    }
}
