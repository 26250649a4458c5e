/*
 * Keeps a GPS track on a Google map as polylines. New points build up in gpsPoints with one live
 * polyline that is redrawn on every append. After 500 appends, the point list and its polyline are
 * frozen into overlaySegments and a fresh list begins. refreshOverlays removes every polyline and
 * redraws them only when tracking is on. Both methods lock on this object, so appends and redraws
 * don't interleave.
 */
package app.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.sensor.Milestone;
import app.util.Pair2;

import java.util.ArrayList;
import java.util.List;

public final class RouteTrack
{
    /**
     * Holds points of the current, unfrozen segment only. It is cleared each time a segment is
     * frozen.
     */
    public final ArrayList<LatLng> gpsPoints = new ArrayList<>();
    /**
     * Each pair holds a frozen point list (first) and its polyline or null (second).
     */
    public final ArrayList<Pair2> overlaySegments = new ArrayList<>();
    public AppState appState = AppState.Foreground;
    public int color;
    public Polyline overlay;
    public float overlayWidth;
    public boolean trackingEnabled;
    /**
     * Counts appends since the last freeze and returns to 0 at 500.
     */
    public int totalCount;

    public final void refreshOverlays(GoogleMap map, boolean tracking)
    {
        Polyline polyline, polyline2;

        synchronized (this)
        {
            polyline = overlay;
            // Existing polylines are always removed first. Passing tracking false therefore clears
            // the track from the map but keeps every stored point.
            if (polyline != null)
            {
                polyline.remove();
                overlay = null;
            }

            if (tracking)
            {
                overlay = map.addPolyline(new PolylineOptions().addAll(gpsPoints).geodesic(false)
                        .color(color).width(overlayWidth));
            }

            for (int segmentIndex = overlaySegments.size() - 1; segmentIndex >= 0; --segmentIndex)
            {
                List<LatLng> points = (List<LatLng>) overlaySegments.get(segmentIndex).first;
                polyline2 = (Polyline) overlaySegments.get(segmentIndex).second;
                if (polyline2 != null)
                {
                    polyline2.remove();
                    polyline2 = null;
                }

                if (tracking)
                {
                    polyline2 = map.addPolyline(new PolylineOptions().addAll(points)
                            .geodesic(false).color(color).width(overlayWidth));
                }

                // The pair is replaced because the polyline slot changes. With tracking false it
                // becomes null, and a later call with true redraws it from the stored points.
                overlaySegments.set(segmentIndex, new Pair2(points, polyline2));
            }
        }
    }


    public final void appendPoint(GoogleMap map, Milestone milestone, boolean tracking, TripReceiver receiver)
    {
        LatLng latlng = new LatLng(milestone.latitude, milestone.longitude);

        synchronized (this)
        {
            gpsPoints.add(latlng);

            // Without a map the point is still stored and counted toward the next freeze.
            if (map != null)
            {
                if (tracking)
                {
                    // Remove the previous (mutable) polyline and replace it
                    // with a new one covering all points.
                    if (overlay != null)
                    {
                        overlay.remove();
                    }
                    overlay = map.addPolyline(new PolylineOptions().addAll(gpsPoints).geodesic(false)
                            .color(color).width(overlayWidth));

                    // receiver is dereferenced only when a map is given and tracking is on, so it
                    // may be null otherwise.
                    if (receiver.trip.mapReady)
                    {
                        MapController.drawPendingPoints(receiver.trip, map);
                    }
                }
            }

            ++totalCount;
            // Example: the 500th append is drawn into the live polyline, then that list and
            // polyline become a frozen segment and the 501st point starts a new list.
            if (totalCount >= 500)
            {
                totalCount = 0;
                // The list is copied because gpsPoints is cleared right after.
                overlaySegments.add(new Pair2(new ArrayList<>(gpsPoints), overlay));
                overlay = null;
                gpsPoints.clear();
            }
        }

        // Runs outside the lock and only in the foreground. It recenters on the new point but
        // keeps the current zoom, tilt and bearing.
        if ((map != null) && tracking && (appState == AppState.Foreground))
        {
            CameraPosition cameraPosition = map.getCameraPosition();
            CameraPosition newCameraPosition = new CameraPosition.Builder()
                    .target(latlng).zoom(cameraPosition.zoom)
                    .tilt(cameraPosition.tilt).bearing(cameraPosition.bearing).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
    }
}
