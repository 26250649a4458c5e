package app.preset;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import app.trip2.RideMetrics;
import app.trip2.SettingsStore;
import app.ui.AltitudePresetView;

/**
 * Finishes saving an altitude preset once the map is ready: the point at the map's centre and its
 * zoom become the preset's place, then all presets are written.
 */
public final class PresetSaveCallback {
    public final AltitudePresetView view;
    public final RideMetrics[] presets;
    public final int index;
    public final SettingsStore store;

    public PresetSaveCallback(AltitudePresetView view, RideMetrics[] presets, int index, SettingsStore store) {
        this.view = view;
        this.presets = presets;
        this.index = index;
        this.store = store;
    }

    public final void onMapReady(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        RideMetrics preset = this.presets[this.index];
        // getPresets keeps latitude in minValue, longitude in maxValue and zoom in average.
        preset.minValue = (float) camera.target.latitude;
        preset.maxValue = (float) camera.target.longitude;
        preset.average = camera.zoom;
        this.store.savePresets(this.presets);
    }
}
