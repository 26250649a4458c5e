/*
 * Turns broadcast intents into map updates for a trip screen, and the final kind value chosen at
 * construction decides which branch of onReceive runs. Most branches read extras from the intent
 * and, when a map fragment exists, pass them to a callback through getMapAsync so drawing waits
 * until the map is ready. State is shared through the MapController: routeLine, pendingPoints,
 * trackingEnabled and displayMode. Branches that set appState or a trackingEnabled flag change how
 * later milestone broadcasts of kind 10 are handled.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import app.broadcast.AndroidCompatHelper;
import app.core2.ReceiverCallback;
import app.sensor.Milestone;
import app.util.Pair2;

import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class TripReceiver implements ReceiverCallback{
	/**
	 * Values 0 to 4 and 6 to 11 have their own branch; any other value, 5 included, falls to the
	 * default branch.
	 */
	public final int kind;
	public final MapController trip;

	public TripReceiver(MapController trip,int kind){
		this.kind = kind;
		this.trip = trip;
	}

	/**
	 * Empties pendingPoints and adds a marker for each lap in the "laps" extra while holding the
	 * pendingPoints lock, so other code that locks that list waits until the rebuild is done.
	 */
	private final void loadLaps(Context context, Intent intent){
		synchronized(trip.pendingPoints) {
			trip.pendingPoints.clear();
			List<Lap> laps = intent.getParcelableArrayListExtra("laps");
			List<Lap> ls = laps;
			ls.size();
			synchronized (laps) {
				for (Lap lap : laps) {
					trip.addLapMarker(null, lap);
				}
			}

		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (this.kind) {
			// Marks the route as background, then redraws only if a fragment exists and the Trip
			// category is displayed.
			case 0: {
				MapController ref = this.trip;
				AppState mode = AppState.Background;
				RouteTrack rt = ref.routeLine;
				rt.appState =mode;
				SupportMapFragment sf = ref.mapFragment;
				if ((sf == null) || (ref.displayMode != ListCategory.Trip))
					return;
				sf.getMapAsync(new MapReadyListener2(rt, false, 1));
				return;
			}
			case 1: {
				PolylineOptions opts = (PolylineOptions) AndroidCompatHelper.getParcelableExtraCompat(intent, "polylineOptions", PolylineOptions.class);
				MapController ref = this.trip;
				Resources res = ref.context.getResources();
				float density = res.getDisplayMetrics().density;
				// Line width scales with screen density: a density of 2.0 gives a width of 6.0.
				opts.geodesic(false).color(Color.BLUE).width(3.0f * density);
				// The old route is cleared first, and the new points are then copied into a new
				// list and stored as one overlay segment, under the RouteTrack lock.
				MapController.clearRoute(this.trip);
				RouteTrack rt = ref.routeLine;
				List<LatLng> pts = opts.getPoints();
				synchronized (rt) {
					ArrayList place = rt.overlaySegments;
					place.add(new Pair2(new ArrayList<LatLng>(pts), null));
				}
				SupportMapFragment sf = this.trip.mapFragment;
				if (sf != null) {
					sf.getMapAsync(new MapReadyHandler(this, 0));
				}
				return;
			}
			case 2:
				loadLaps(context, intent);
				return;
			// Start, goal, min and max positions go to RouteDrawCallback together; with no
			// fragment the broadcast is dropped.
			case 3: {
				PolylineOptions opts = (PolylineOptions) AndroidCompatHelper.getParcelableExtraCompat(intent, "polylineOptions", PolylineOptions.class);
				LatLng ne = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngStart", LatLng.class);
				LatLng  sw = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngGoal", LatLng.class);
				LatLng  lo = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngMin", LatLng.class);
				LatLng  hi = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngMax", LatLng.class);

				SupportMapFragment sf = this.trip.mapFragment;
				if (sf != null) {
					sf.getMapAsync(new RouteDrawCallback(this, opts, ne, sw, lo, hi));
				}
				return;
			}
			case 4: {
				MapController ref = this.trip;
				if (ref.mapFragment != null) {
					boolean file = intent.getBooleanExtra("file", false);
					ArrayList<Lap> laps = intent.getParcelableArrayListExtra("laps");
					ref.mapFragment.getMapAsync(new LapMarkerCallback(this, file, laps));
				}
				return;
			}
			// Kinds 6 and 7 act only when the "result" extra equals "OK"; any other result does
			// nothing.
			case 6: {
				String msg = intent.getStringExtra("result");
				if (msg.equals("OK")) {
					boolean fake = intent.getBooleanExtra("fake", false);
					SupportMapFragment sf = this.trip.mapFragment;
					if (sf != null) {
						sf.getMapAsync(new MapReadyListener2(this, fake, 0));
					}
				}
				return;
			}
			case 7: {
				String msg = intent.getStringExtra("result");
				if (msg.equals("OK")) {
					SupportMapFragment sf = this.trip.mapFragment;
					if (sf != null) {
						sf.getMapAsync(new MapReadyHandler(this, 4));
					}
				}
				return;
			}
			// Kinds 8 and 9 set the flag that kind 10 checks, and milestones are skipped while it
			// is true.
			case 8: {
				String msg = intent.getStringExtra("result");
				if (msg.equals("OK")) {
					this.trip.trackingEnabled = true;
				}
				return;
			}
			case 9: {
				String msg = intent.getStringExtra("result");
				if (msg.equals("OK")) {
					this.trip.trackingEnabled = false;
				}
				return;
			}
			case 10: {
				Milestone m = (Milestone) AndroidCompatHelper.getSerializableExtraCompat(intent, "milestone", Milestone.class);
				MapController ref = this.trip;
				SupportMapFragment sf = this.trip.mapFragment;
				if (sf != null && !ref.trackingEnabled) {
					boolean active = true;
					if (ref.displayMode != ListCategory.Trip) {
						active = false;
					}
					RouteTrack rt = ref.routeLine;
					// A milestone at exactly 0,0 is skipped. The first milestone after
					// rt.trackingEnabled was false is also skipped, because the flag is set to
					// true only after this check, so the next milestone is the first one drawn.
					if (rt.trackingEnabled && (m.latitude != 0.0 || m.longitude != 0.0)) {
						// In the foreground the point waits for the map; otherwise it is appended
						// at once with a null map. active is false when Trip is not displayed.
						if (rt.appState == AppState.Foreground) {
							TripReceiver ref2 = this.trip.refreshTask;
							sf.getMapAsync(new MapSetupCallback(rt, m, active, ref2));
						} else {
							TripReceiver ref2 = this.trip.refreshTask;
							rt.appendPoint(null, m, active, ref2);
						}
					}
					rt.trackingEnabled = true;
				}
				return;
			}
			// A single lap goes through the map only when Trip is displayed; otherwise it is added
			// at once with a null map.
			case 11: {
				Lap lap = (Lap) AndroidCompatHelper.getParcelableExtraCompat(intent, "lap", Lap.class);
				MapController ref = this.trip;
				SupportMapFragment sf = ref.mapFragment;
				if (sf != null) {
					if (ref.displayMode == ListCategory.Trip) {
						sf.getMapAsync(new MapReadyCallback(this, lap, 1));
					}else {
						ref.addLapMarker(null, lap);
					}
				}else {
					ref.addLapMarker(null, lap);
				}

				return;
			}
			// Mirror of kind 0: marks the route foreground and redraws with true instead of false.
			default: {
				MapController ref = this.trip;
				AppState mode = AppState.Foreground;
				RouteTrack rt = ref.routeLine;
				rt.appState = mode;
				SupportMapFragment sf = ref.mapFragment;
				if (sf != null && ref.displayMode == ListCategory.Trip) {
					sf.getMapAsync(new MapReadyListener2(rt, true, 1));
				}
				return;
			}
		}
	}
}
