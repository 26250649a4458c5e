/*
 * Draws a route once the Google map is ready: the polyline, then a start marker and a goal marker,
 * and finally fits the camera to the given south-west and north-east corners. The corners are also
 * stored on the MapController as minCorner and maxCorner, so the controller keeps the bounds of
 * the most recently drawn route. A null map draws nothing.
 */
package app.ui;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public final class RouteDrawCallback implements OnMapReadyCallback {
    public final LatLng boundsNorthEast;
    public final LatLng boundsSouthWest;
    public final LatLng goalPoint;
    public final TripReceiver mapHolder;
    public final PolylineOptions routeLine;
    public final LatLng startPoint;

    public RouteDrawCallback(TripReceiver mapHolder, PolylineOptions polylineOptions, LatLng latLng, LatLng latLng2, LatLng latLng3, LatLng latLng4) {
        this.mapHolder = mapHolder;
        this.routeLine = polylineOptions;
        this.startPoint = latLng;
        this.goalPoint = latLng2;
        this.boundsSouthWest = latLng3;
        this.boundsNorthEast = latLng4;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            TripReceiver mapHolder = this.mapHolder;
            MapController controller = mapHolder.trip;
            // Line width and padding scale with screen density, so the 3 dp line is 6 px at
            // density 2.
            float density = controller.context.getResources().getDisplayMetrics().density;
            PolylineOptions polylineOptions = this.routeLine;
            // geodesic(false) draws straight segments instead of great-circle arcs.
            polylineOptions.geodesic(false).color(-16776961).width(density * 3.0f);
            googleMap.addPolyline(polylineOptions);
            MapController controller2 = mapHolder.trip;
            MarkerOptions startMarker = new MarkerOptions();
            startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_start));
            startMarker.position(this.startPoint);
            googleMap.addMarker(startMarker);
            MarkerOptions goalMarker = new MarkerOptions();
            goalMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_goal));
            goalMarker.position(this.goalPoint);
            googleMap.addMarker(goalMarker);
            // The padding is 30 dp in pixels, for example 90 px at density 3. The assignments
            // inside the call store the corners before fitBounds receives them.
            controller2.fitBounds(googleMap, controller2.minCorner = this.boundsSouthWest, controller2.maxCorner = this.boundsNorthEast, (int) (controller2.context.getResources().getDisplayMetrics().density * 30.0f));
        }
    }
}
