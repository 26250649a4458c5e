/*
 * Handles an "OK" result broadcast by clearing the map in Trip mode and resuming track recording.
 * The boolean extra "fake" decides whether the recorded track is kept: when true, completed and
 * current polylines survive so resume can redraw them later; when false, they are reset as in
 * ClearMapReceiver.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

public final class FakeResultReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public FakeResultReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        if (result.equals("OK")) {
            final boolean fake = intent.getBooleanExtra("fake", false);
            if (controller.mapFragment != null) {
                controller.mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        if ((map != null) && (controller.mode == MapController.Mode.Trip)) {
                            map.clear();
                            controller.lastMilestone = null;
                        }
                        if (!fake) {
                            controller.completedPolylines.clear();
                            controller.polyline = null;
                            controller.currentPolyline = new PolylineOptions();
                            controller.pointCount = 0;
                        }
                        // Cleared whenever the map callback runs, so milestones are again appended
                        // to the track; PausedOffReceiver does the same on its own broadcast.
                        controller.suspended = false;
                    }});
            }
        }
    }
    
}
