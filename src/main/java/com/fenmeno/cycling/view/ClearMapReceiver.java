/*
 * On a broadcast whose result extra is "OK", wipes the recorded trip track held in MapController
 * once the map is available. The map itself is cleared, and lastMilestone forgotten, only in Trip
 * mode, so the next milestone is only remembered and the track restarts after it.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

public final class ClearMapReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public ClearMapReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        if (result.equals("OK")) {
            if (controller.mapFragment != null) {
                controller.mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        if ((map != null) && (controller.mode == MapController.Mode.Trip)) {
                            map.clear();
                            controller.lastMilestone = null;
                        }
                        // The track state is reset whenever the map callback runs, even with a
                        // null map or outside Trip mode; nothing is reset if the controller has no
                        // fragment.
                        controller.completedPolylines.clear();
                        controller.polyline = null;
                        controller.currentPolyline = new PolylineOptions();
                        controller.pointCount = 0;
                    }});
            }
        }
    }

}
