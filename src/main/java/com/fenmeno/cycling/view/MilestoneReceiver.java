/*
 * Extends the live trip track with each milestone from the "milestone" extra. Inside the map
 * callback the point is appended to currentPolyline, the drawn polyline is replaced, pending lap
 * points are flushed and the camera follows the rider. The first milestone after lastMilestone was
 * reset is only remembered; milestones that arrive while suspended, or with latitude and longitude
 * both zero, are also not drawn but still become lastMilestone.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.type.Milestone;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

public final class MilestoneReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public MilestoneReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Milestone milestone = (Milestone) intent.getSerializableExtra("milestone");
        if (controller.mapFragment != null) {
            controller.mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    boolean tripMode = controller.mode == MapController.Mode.Trip;
                    if (controller.lastMilestone != null) {
                        float density = controller.context.getResources().getDisplayMetrics().density;
                        // A point is dropped only when both coordinates are zero; (0, 5) is still
                        // added.
                        if (!controller.suspended && (milestone.latitude != 0 || milestone.longitude != 0)) {
                            if (controller.currentPolyline != null) {
                                LatLng point = new LatLng(milestone.latitude, milestone.longitude);
                                // Points accumulate in the options even when the map is null or
                                // not in Trip mode, so resume can redraw them later.
                                controller.currentPolyline.add(point);
                                controller.stylePolyline(controller.currentPolyline);
                                if ((map != null) && tripMode) {
                                    // The previous Polyline is removed and a new one added from
                                    // the grown options rather than updated in place.
                                    if (controller.polyline != null) controller.polyline.remove();
                                    controller.polyline = map.addPolyline(controller.currentPolyline);
                                    // Lap points are flushed only after resume's first location
                                    // has set initialized, so points queued earlier wait for that
                                    // full redraw.
                                    if (controller.initialized) {
                                        controller.flushPendingPoints(map);
                                    }
                                }
                                // Rollover: when this count reaches 500, the options move into
                                // completedPolylines and a fresh empty set starts. The drawn
                                // Polyline stays on the map, because only the reference is
                                // dropped.
                                controller.pointCount++;
                                // start a new polyline every 500 points
                                if (controller.pointCount >= 500) {
                                    synchronized (controller.completedPolylines) {
                                        controller.completedPolylines.add(controller.currentPolyline);
                                    }
                                    controller.polyline = null;
                                    controller.currentPolyline = new PolylineOptions();
                                    controller.pointCount = 0;
                                }
                                // The camera jumps to the new point but keeps the user's zoom,
                                // tilt and bearing; it stays put while background is set.
                                if ((map != null) && tripMode && !controller.background) {
                                    CameraPosition cameraPosition = map.getCameraPosition();
                                    CameraPosition position = new CameraPosition.Builder()
                                            .target(new LatLng(milestone.latitude, milestone.longitude))
                                            .zoom(cameraPosition.zoom)
                                            .tilt(cameraPosition.tilt)
                                            .bearing(cameraPosition.bearing)
                                            .build();
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                                }
                            }
                        }
                    }
                    // Recorded on every callback run, including a null map or a mode other than
                    // Trip.
                    controller.lastMilestone = milestone;
                }});
        }
    }
    
}
