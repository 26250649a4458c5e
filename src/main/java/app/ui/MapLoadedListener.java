/*
 * When the map finishes loading and the map controller is not cancelled, resets the shared static
 * snapshot state to 0 and requests a snapshot that SnapshotSender delivers to the controller.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

public final class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {

    public final CameraChangeListener mapHolder;

    public MapLoadedListener(CameraChangeListener mapHolder)
    {
        this.mapHolder = mapHolder;
    }

    @Override
    public final void onMapLoaded()
    {
        MapLoadedCallback mapAdapter = mapHolder.owner;
        // Reaches the controller through the owner chain: MapLoadedCallback, then its owner.
        MapController mapView = mapAdapter.owner.controller;
        Context context = mapView.context;
        GoogleMap map = mapAdapter.map;
        if(!mapView.cancelled)
        {
            MapController.snapshotState.set(0);
            map.snapshot(new SnapshotSender(mapView));
        }
    }
}
