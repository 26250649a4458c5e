package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.preset.PresetSaveCallback;

/**
 * Hands the ready map on to a callback; kind 3 is an altitude preset being saved.
 */
public final class MapReadyForwarder implements OnMapReadyCallback {
    public final Object target;
    public final int kind;

    public MapReadyForwarder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        ((PresetSaveCallback) this.target).onMapReady(map);
    }
}
