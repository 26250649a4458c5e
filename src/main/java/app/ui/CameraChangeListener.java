/*
 * Handles the first camera change after the map has loaded. It unregisters itself, so later camera
 * moves reach no listener from it. It then installs a MapLoadedListener wrapping this object, so
 * the next map-loaded event continues the chain that MapLoadedCallback started.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
    public final MapLoadedCallback owner;

    public CameraChangeListener(MapLoadedCallback mapLoadedCallback) {
        this.owner = mapLoadedCallback;
    }

    @Override
    public final void onCameraChange(CameraPosition cameraPosition) {
        MapLoadedCallback mapLoadedCallback = this.owner;
        Context context = mapLoadedCallback.owner.controller.context;
        GoogleMap googleMap = mapLoadedCallback.map;
        googleMap.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
        googleMap.setOnMapLoadedCallback(new MapLoadedListener(this));
    }
}
