/*
 * Adds the lap point carried in the "lap" extra. It is drawn right away only in Trip mode with an
 * attached fragment; otherwise addLapPoint receives a null map and queues the point in
 * pendingPoints, to be drawn when the trip map is next initialized or extended.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class LapReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public LapReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Lap lap = (Lap) intent.getParcelableExtra("lap");
        if (controller.mapFragment != null) {
            if (controller.mode == MapController.Mode.Trip) {
                controller.mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // In Trip mode a null map here also queues the point rather than drawing
                        // it.
                        controller.addLapPoint(map, lap);
                    }
                });
            } else {
                controller.addLapPoint(null, lap);
            }
        } else {
            controller.addLapPoint(null, lap);
        }
    }
    
}
