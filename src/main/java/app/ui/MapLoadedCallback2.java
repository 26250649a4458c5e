/*
 * Waits for the map to finish loading, then requests a snapshot for the owning MapController
 * unless that controller was cancelled.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

public final class MapLoadedCallback2 implements GoogleMap.OnMapLoadedCallback {

    public final MapReadyCallback2 holder;
    public final GoogleMap map;

    public MapLoadedCallback2(MapReadyCallback2 holder, GoogleMap map) {
        this.holder = holder;
        this.map = map;
    }

    @Override
    public final void onMapLoaded() {
        MapController controller = this.holder.controller;
        Context context = controller.context;
        if (!controller.cancelled) {
            // snapshotState is static and shared by every MapController, so it is reset to 0 just
            // before this snapshot is requested; SnapshotSender receives the resulting bitmap.
            MapController.snapshotState.set(0);
            map.snapshot(new SnapshotSender(controller));
        }
    }
}
