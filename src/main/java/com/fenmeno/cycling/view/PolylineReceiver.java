/*
 * Replaces the whole recorded track with the single polyline carried in the "polylineOptions"
 * extra. The track state is reset at once, even without a map, and the received polyline becomes
 * the only completed segment; in Trip mode the map is then cleared and redrawn from that state.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

public final class PolylineReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public PolylineReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PolylineOptions polylineOptions = intent.getParcelableExtra("polylineOptions");
        // Restyled here in blue at 3 dp, overriding any style the sender set.
        controller.stylePolyline(polylineOptions);
        controller.completedPolylines.clear();
        controller.polyline = null;
        controller.currentPolyline = new PolylineOptions();
        controller.pointCount = 0;
        controller.completedPolylines.add(polylineOptions);
        if (controller.mapFragment != null) {
            controller.mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if ((map != null) && (controller.mode == MapController.Mode.Trip)) {
                        map.clear();
                        synchronized (controller.completedPolylines) {
                            // Walks the list from the last entry down, the same order resume uses.
                            for (int i = controller.completedPolylines.size() - 1; i >= 0; i--) {
                                PolylineOptions polylineOptions = controller.completedPolylines.get(i);
                                map.addPolyline(polylineOptions);
                            }
                        }
                        if (controller.currentPolyline != null) {
                            // Keeps a handle in controller.polyline so MilestoneReceiver can
                            // remove and redraw it as points arrive.
                            controller.polyline = map.addPolyline(controller.currentPolyline);
                        }
                    }
                }});
        }
    }
    
}
