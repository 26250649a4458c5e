/*
 * Runs when the map finishes loading. It installs a CameraChangeListener on the same map, then
 * fits the camera to the start and end points held by the MapReadyCallback2 owner.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

public final class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
    public final MapReadyCallback2 owner;
    public final GoogleMap map;

    public MapLoadedCallback(MapReadyCallback2 mapReadyCallback2, GoogleMap googleMap) {
        this.owner = mapReadyCallback2;
        this.map = googleMap;
    }

    @Override
    public final void onMapLoaded() {
        MapReadyCallback2 mapReadyCallback2 = this.owner;
        MapController mapController = mapReadyCallback2.controller;
        Context context = mapController.context;
        CameraChangeListener cameraChangeListener = new CameraChangeListener(this);
        GoogleMap googleMap = this.map;
        // The listener is set before fitBounds, so if fitting moves the camera, that change
        // reaches it.
        googleMap.setOnCameraChangeListener(cameraChangeListener);
        // Padding is 30 density-independent pixels converted to device pixels and truncated:
        // density 2.0 gives 60, and density 2.625 gives 78.
        int i = (int) (mapController.context.getResources().getDisplayMetrics().density * 30.0f);
        mapController.fitBounds(googleMap, mapReadyCallback2.start, mapReadyCallback2.end, i);
    }
}
