/*
 * Applies either a location update or a lap marker to a GoogleMap once it is ready, chosen by
 * kind. Kind 0 expects the owner to be a MultiActionHandler whose target is a MapController, and
 * data to be a Location. It acts only in Trip display mode: after the first draw it just moves the
 * location marker, and before that it does the full draw and sets mapReady. Any other kind expects
 * a TripReceiver owner and a Lap, and adds that lap's marker through the trip's MapController.
 */
package app.ui;

import android.location.Location;
import android.os.Parcelable;

import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.broadcast.DispatchHandler;
import app.core2.ReceiverCallback;
import app.ui.handler.MultiActionHandler;

public final class MapReadyCallback implements OnMapReadyCallback {
    public final int kind;
    public final ReceiverCallback owner;
    public final Parcelable data;


    public MapReadyCallback(ReceiverCallback owner, Parcelable data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;

    }

    @Override
    public final void onMapReady(GoogleMap map) {
        Parcelable data = this.data;
        ReceiverCallback owner = this.owner;
        switch(this.kind) {
            case 0:
                if(map != null) {
                    MultiActionHandler action = (MultiActionHandler) owner;
                    MapController target = (MapController) action.target;
                    if(target.displayMode == ListCategory.Trip) {
                        boolean mapReady = target.mapReady;
                        Location location = (Location) data;
                        if(mapReady) {
                            // Map already drawn: only move the location marker
                            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                            // The old marker is removed before a new one is added, so only one
                            // location marker exists; the shared MarkerOptions is reused with just
                            // its position changed.
                            Marker marker = target.locationMarker;
                            if(marker != null) {
                                marker.remove();
                                target.locationMarker = null;
                            }

                            MarkerOptions options = target.locationMarkerOptions;
                            options.position(position);
                            target.locationMarker = map.addMarker(options);
                        } else {
                            // The top padding comes from the handler's index field and is set
                            // before the camera moves, so the zoom-15 centring takes the padding
                            // into account.
                            map.setPadding(0, action.index, 0, 0);
                            if(location != null) {
                                target.moveCamera(map, location, 15.0F);
                            }
                            MapController current = (MapController) action.target;
                            // Clearing removes every marker and overlay, so the route line and
                            // pending points are redrawn after it; mapReady is set last, which
                            // sends later updates to the marker-only branch.
                            map.clear();
                            current.routeLine.refreshOverlays(map, true);
                            MapController.drawPendingPoints(current, map);
                            current.mapReady = true;
                        }
                    }
                }
                break;
            default: {
                MapController trip = ((TripReceiver) owner).trip;
                DispatchHandler handler = MapController.scheduler;
                trip.addLapMarker(map, (Lap) data);
                break;
            }
        }

    }


}
