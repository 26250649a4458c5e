/*
 * Runs one of five map-ready reactions, chosen by the kind given at construction, and casts the
 * stored target to the type that kind expects. Kind 0 and the default work on a TripReceiver's
 * MapController, kind 1 on a LayoutListener's target, kind 2 on a TypedHandler and kind 3 on a
 * CameraChangeListener2. Most branches skip their work when the map is null, and several also
 * require the controller's displayMode to match.
 */
package app.ui;

import android.location.Location;

import app.cycling.callback.LayoutListener;
import app.core2.LocalReceiverManager;
import app.util.TypedHandler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

public final class MapReadyHandler implements OnMapReadyCallback {
    public final int kind;
    /**
     * Its runtime type must match what the kind's branch casts to, or onMapReady throws
     * ClassCastException.
     */
    public final Object target;

    public MapReadyHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        switch (this.kind) {
            case 0:
                if (map != null) {
                    MapController model = ((TripReceiver) this.target).trip;
                    // Only in Trip mode is the map wiped and the route overlays redrawn.
                    if (model.displayMode == ListCategory.Trip) {
                        map.clear();
                        model.routeLine.refreshOverlays(map, true);
                    }
                }
                return;
            case 1:
                if (map != null) {
                    MapController model = (MapController) ((LayoutListener) this.target).target;
                    Location location = model.lastLocation;
                    if (location != null && model.displayMode == ListCategory.Trip) {
                        // Zoom 15 is the fixed level for centring on the last location; the camera
                        // does not move until a location is known.
                        model.moveCamera(map, location, 15.0f);
                    }
                }
                return;
            case 2:
                if (map != null) {
                    TypedHandler handler = (TypedHandler) this.target;
                    if (((MapController) handler.target).displayMode == ListCategory.Activity) {
                        // The handler's count becomes the top padding, and its payload receiver is
                        // unregistered only when this Activity-mode padding is applied.
                        map.setPadding(0, handler.count, 0, 0);
                        ((LocalReceiverManager) handler.payload).unregisterFromSystem();
                    }
                }
                return;
            case 3:
                // A null map still notifies the listener, passing a null camera position.
                CameraPosition position = map != null ? map.getCameraPosition() : null;
                ((CameraChangeListener2) this.target).onCameraChange(position);
                return;
            default:
                TripReceiver holder = (TripReceiver) this.target;
                if (map != null) {
                    MapController model = holder.trip;
                    if (model.displayMode == ListCategory.Trip) {
                        map.clear();
                        model.routeLine.trackingEnabled = false;
                    }
                }
                // clearRoute runs even when the map is null or not in Trip mode; only the map
                // clearing and resetting trackingEnabled depend on those checks.
                MapController.clearRoute(holder.trip);
                return;
        }
    }
}
