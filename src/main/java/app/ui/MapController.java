/*
 * Drives a map fragment, reusing one found under a StringResolver tag or creating it when none
 * exists. It draws a location marker, destination markers capped by a caller-given count, lap
 * point markers and a route line whose state lives in RouteTrack. Most drawing goes through
 * getMapAsync callbacks and happens once the map is ready; addDestinationMarker and addPointMarker
 * need a GoogleMap already in hand. setMode places or reattaches the fragment in a container and
 * records that container id in mapMode. stopTracking detaches it and resets mapMode to 0, and
 * setMode calls stopTracking first when mapMode is not 0.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.compat.FragmentTransactionDelegate;
import app.compat.MapSupportFragment;
import app.core2.LocalReceiverManager;
import app.res.ResourceUtil;
import ble.protocol.StringResolver;

/**
 * Coordinates map rendering and interactions.
 */
public final class MapController {

	public final Context context;
	public final FragmentManagerDelegate controller;
	public GoogleMap googleMap;
	public boolean mapReady;

	public MapSupportFragment mapFragment;

	/**
	 * Last known position; moveToCurrent and moveCameraToLast do nothing while it is null.
	 */
	public Location lastLocation;
	public boolean trackingEnabled;
	/**
	 * Corners of the box covering every position passed to extendBoundsAndMark since the last
	 * reset; both null means no position yet.
	 */
	public LatLng minCorner;
	public LatLng maxCorner;
	/**
	 * Container id the fragment was last placed in by setMode, or 0 when it is not placed.
	 */
	public int mapMode;
	public Marker locationMarker;
	public Marker selectedMarker;
	public LocalReceiverManager mapOverlay;
	public LocalReceiverManager routeOverlay;
	/**
	 * Destination markers in insertion order; the oldest sits at index 0 and is removed first when
	 * the cap is reached.
	 */
	public final ArrayList<Marker> destinationMarkers = new ArrayList<>();
	/**
	 * Trip makes moveCamera draw the own-location marker; Activity and Other keep scheduleRefresh
	 * from drawing unless a marker is selected.
	 */
	public ListCategory displayMode;
	public final BitmapDescriptor altitudeIcon;
	public final BitmapDescriptor autoLapIcon;
	public final BitmapDescriptor destinationIcon;
	public final RouteTrack routeLine;
	public final BitmapDescriptor lapMarkerIcon;
	public final TripReceiver refreshTask;
	public final ArrayList<LatLng> polyPoints;
	public volatile boolean cancelled;
	/**
	 * Lap points waiting for a map; guarded by locking the list itself, as addLapMarker and
	 * drawPendingPoints both do.
	 */
	public final ArrayList<LatLng> pendingPoints;
	public final MarkerOptions locationMarkerOptions;
	/**
	 * One scheduler shared by all instances; slot 0 of its future array holds the pending refresh.
	 */
	public static final DispatchHandler scheduler = new DispatchHandler(1);
	/** Reset to 0 before each map snapshot is requested. */
	public static final AtomicInteger snapshotState = new AtomicInteger();

	public MapController(Context context, FragmentManagerDelegate controller2) {
		polyPoints = new ArrayList<>();
		pendingPoints = new ArrayList<>();
		displayMode = ListCategory.Trip;
		// Hues in degrees on the default pin: lap 30, destination 0, auto-lap 60, altitude 120.
		lapMarkerIcon = BitmapDescriptorFactory.defaultMarker(30.0f);
		destinationIcon = BitmapDescriptorFactory.defaultMarker(0.0f);
		autoLapIcon = BitmapDescriptorFactory.defaultMarker(60.0f);
		altitudeIcon = BitmapDescriptorFactory.defaultMarker(120.0f);
		routeLine = new RouteTrack();
		refreshTask = new TripReceiver(this, 5);
		this.context = context;
		this.controller = controller2;
		{
			float density = context.getResources().getDisplayMetrics().density;
			// Route width is 3 dp converted to pixels, for example 9 px at density 3.0.
			float lineWidth = density * 3.0f;
			this.routeLine.color = Color.BLUE;
			this.routeLine.overlayWidth = lineWidth;
		}

		{
			String tag = StringResolver.resolve(context,
					StringResolver.TAG_KEY);
			mapFragment = (MapSupportFragment) controller2.delegate
					.findFragmentByTag(tag);
			Objects.toString(mapFragment);
			// A fragment already registered under the tag is reused; a new one is made only when
			// the lookup finds none.
			if (mapFragment == null) {
				mapFragment = new MapSupportFragment();
			}
		}

		locationMarkerOptions = new MarkerOptions();
		Resources res = context.getResources();
		int markerSize = res.getDimensionPixelSize(R.dimen.location_marker);

		// The location icon is drawn once into a square bitmap of the location_marker size and
		// anchored at its centre, so the middle of the icon sits on the position.
		Bitmap bitmap = Bitmap.createBitmap(markerSize, markerSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable marker = ResourceUtil.getDrawable(context, R.drawable.location);
		marker.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		marker.draw(canvas);

		locationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		locationMarkerOptions.anchor(0.5f, 0.5f);
	}

	public final void addDestinationMarker(GoogleMap googleMap,
			MarkerOptions options, boolean select, Destination dest,
			int maxCount) {
		ArrayList<Marker> markers = destinationMarkers;
		// Cap check: with maxCount 3 and three markers shown, the oldest is removed from the map
		// and the list before the new one is added, so the list stays at 3. maxCount must be at
		// least 1, because a cap of 0 on an empty list would call get(0).
		if (markers.size() >= maxCount) {
			markers.get(0).remove();
			markers.remove(0);
		}

		Marker marker = googleMap.addMarker(options);
		// The tag holds the Destination so findMarker can match it later.
		marker.setTag(dest);
		if (select) {
			marker.showInfoWindow();
		}
		markers.add(marker);
	}

	/**
	 * Expands the geographic bounding box to include the given position and
	 * adds a destination marker there.
	 */
	public final void extendBoundsAndMark(SettingItem settingItem, LatLng position,
			float opacity, boolean select, String title, String subtitle,
			Destination dest, int maxDestinations, boolean invalidate) {

		// Bounds example: a box of (10,20)-(11,21) and a position of (12,19) give (10,19)-(12,21);
		// the first position after a reset makes both corners equal to it.
		LatLng min = this.minCorner;
		LatLng max = this.maxCorner;
        if ((min != null) && max != null) {
            this.minCorner = new LatLng(Math.min(minCorner.latitude,
                        position.latitude), Math.min(minCorner.longitude,
                        position.longitude));
            this.maxCorner = new LatLng(Math.max(maxCorner.latitude,
                    position.latitude), Math.max(maxCorner.longitude,
                    position.longitude));
        } else {
            this.minCorner = new LatLng(position.latitude, position.longitude);
            this.maxCorner = new LatLng(position.latitude, position.longitude);
        }

		MarkerOptions options = new MarkerOptions();
		options.position(position);
		if (settingItem == SettingItem.Altitude) {
			options.icon(altitudeIcon);
		} else if (settingItem == SettingItem.AutoLapGps) {
			options.icon(autoLapIcon);
		} else if (settingItem == SettingItem.Destination) {
			options.icon(destinationIcon);
		}
		options.alpha(opacity);
		options.title(title);
		options.snippet(subtitle);

		// With invalidate false the marker is added once the fragment's map is ready; with true it
		// is added at once to the stored googleMap. Either path adds nothing when its object is
		// null, though the bounds have already been extended.
		if (!invalidate) {
			SupportMapFragment mapFragment = this.mapFragment;
			if (mapFragment != null) {
				mapFragment.getMapAsync(new MarkerAddCallback(this,
						options, select, dest, maxDestinations));
				return;
			}
		} else {
			GoogleMap googleMap = this.googleMap;
			if (googleMap != null) {
				this.addDestinationMarker(googleMap, options, select, dest, maxDestinations);
				return;
			}
		}
	}

	public final void fitRoute() {
		// 30 dp padding in pixels, for example 90 at density 3.0.
		int padding = (int) (context.getResources().getDisplayMetrics().density * 30.0f);
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment != null) {
			mapFragment.getMapAsync(new MapReadyListener(this, padding));
		}
	}

	public final void clearDestinationMarkers() {
		ArrayList<Marker> markers = destinationMarkers;

		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/**
	 * Empties the point list and clears the RouteTrack state while holding the track's monitor, so
	 * code locking the same RouteTrack never sees it half cleared.
	 */
	public static void clearRoute(MapController mapController) {
		mapController.polyPoints.clear();
		new PolylineOptions();
		RouteTrack routeLine = mapController.routeLine;
		synchronized (routeLine) {
			routeLine.gpsPoints.clear();
			routeLine.overlay = null;
			routeLine.overlaySegments.clear();
			routeLine.totalCount = 0;
		}
	}

	/**
	 * Draws each queued lap point on the given map and empties the queue under its lock, so points
	 * added meanwhile wait until the draw finishes.
	 */
	public static void drawPendingPoints(MapController mapController, GoogleMap googleMap) {
		ArrayList<LatLng> pending = mapController.pendingPoints;
		synchronized (pending) {
			for (LatLng point : pending) {
				mapController.addPointMarker(googleMap, point);
			}
			pending.clear();
		}
	}

	public final String getPreferenceKey() {
		return StringResolver.resolve(context, StringResolver.TAG_KEY);
	}

	/**
	 * Calls target.equals on each tag, so target must not be null; returns null when no marker
	 * matches.
	 */
	public final Marker findMarker(Destination target) {
		ArrayList<Marker> dests = destinationMarkers;
		for (Marker marker : dests) {
			if (target.equals(marker.getTag())) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * The bounds span both points whatever their order; nothing is posted when the fragment or its
	 * view is gone.
	 */
	public final void fitBounds(GoogleMap googleMap, LatLng a, LatLng b,
			int padding) {
		LatLngBounds bounds = LatLngBounds.builder().include(a).include(b)
				.build();
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment != null) {
			View view = mapFragment.getView();
			if (view != null) {
				view.post(new androidx.activity.e(googleMap,
						bounds, padding, 4));
			}
		}
	}

	/**
	 * Bearing 0 leaves the map north-up after the move. In Trip mode the old location marker is
	 * removed before a new one is added at the target, so only one own-location marker exists. The
	 * camera move is posted to the fragment view and is skipped when that view is gone.
	 */
	public final void moveCamera(GoogleMap map, Location location, float zoom) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(),
						location.getLongitude())).zoom(zoom).bearing(0.0f)
				.build();

		ListCategory displayMode = this.displayMode;
		if (displayMode == ListCategory.Trip) {
			Marker marker = this.locationMarker;
			LatLng target = cameraPosition.target;
			if (marker != null) {
				marker.remove();
				this.locationMarker = null;
			}

			MarkerOptions opts = locationMarkerOptions;
			opts.position(target);
			this.locationMarker = map.addMarker(opts);
		}
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment != null) {
			View view = mapFragment.getView();
			if (view != null) {
				view.post(new CameraMoveRunnable(map, cameraPosition, 0));
			}
		}
	}

	/**
	 * Returns to the empty-bounds state and switches displayMode to Other, which stops moveCamera
	 * from drawing the location marker.
	 */
	public final void reset() {
		displayMode = ListCategory.Other;
		selectedMarker = null;
		destinationMarkers.clear();
		minCorner = null;
		maxCorner = null;
	}

	/**
	 * Reattaches the tagged fragment when the manager holds it; otherwise nothing happens.
	 */
	public final void saveTripData() {

		if (controller.delegate.findFragmentByTag(getPreferenceKey()) != null) {
			FragmentTransactionDelegate transaction = controller
					.beginTransactionDelegate();
			String tag2 = getPreferenceKey();
			transaction.attach(controller.delegate.findFragmentByTag(tag2));
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * googleMap is cleared first, so extendBoundsAndMark with invalidate true adds no marker after
	 * this call.
	 */
	public final void stopTracking() {
		googleMap = null;
		if (controller.delegate.findFragmentByTag(getPreferenceKey()) != null) {
			FragmentTransactionDelegate transaction = controller
					.beginTransactionDelegate();
			String tag = getPreferenceKey();

			transaction.detach(controller.delegate.findFragmentByTag(tag));
			// When dialogShown is set a plain commit is used; otherwise commitAllowingStateLoss,
			// which accepts a commit made after state has been saved.
			if (PageTransitions.dialogShown) {
				transaction.commit();
			} else {
				transaction.commitAllowingStateLoss();
			}
			controller.popBackStackImmediate();
		}

		LocalReceiverManager overlay = routeOverlay;
		if (overlay != null) {
			overlay.unregisterFromSystem();
			routeOverlay = null;
		}
		// 0 tells setMode the fragment is no longer in a container.
		mapMode = 0;
	}

	/**
	 * deviceSubType serves as the container view id, and it is stored in mapMode only after the
	 * commit.
	 */
	public final void setMode(int deviceSubType) {
		MapSupportFragment mapFragment = this.mapFragment;
		if (mapFragment != null) {
			// A fragment already placed in a container is detached before being placed again.
			if (mapMode != 0) {
				stopTracking();
			}

			FragmentTransactionDelegate transaction = controller
					.beginTransactionDelegate();

			// A fragment detached from another page's container leaves first: its container can't change.
			if (mapFragment.isDetached() && mapFragment.getId() != deviceSubType) {
				FragmentTransactionDelegate removal = controller.beginTransactionDelegate();
				removal.remove(mapFragment);
				removal.commitNowAllowingStateLoss();
			}
			// A detached fragment stays detached when added again, so it is attached instead.
			if (mapFragment.isDetached()) {
				transaction.attach(mapFragment);
			} else {
				transaction.addToContainer(deviceSubType, mapFragment, StringResolver.resolve(context, StringResolver.TAG_KEY));
			}
			if (PageTransitions.dialogShown) {
				transaction.commit();
			} else {
				transaction.commitAllowingStateLoss();
			}
			controller.popBackStackImmediate();

			mapFragment.getMapAsync(new MapReadyCallback3(this, 0));

			mapMode = deviceSubType;
		}
	}

	public final void scheduleRefresh(boolean selectMarker, long delayMs,
			LatLng defaultPos, LatLng fallback) {
		SystemClock.elapsedRealtime();
		// Each scheduling clears cancelled before deciding whether to refresh.
		cancelled = false;

		ListCategory mode = displayMode;
		// Example: Trip with selectMarker false schedules a refresh, while Other needs
		// selectMarker true. A null fragment always falls back to notifyBitmap.
		boolean enabled =
                ((mode != ListCategory.Activity) && mode != ListCategory.Other);
		if (selectMarker) {
			enabled = true;
		}
		if (mapFragment == null) {
			enabled = false;
		}

		if (enabled) {
			SupportMapFragment mapFragment = this.mapFragment;
			mapFragment.getMapAsync(new MapReadyCallback2(this, defaultPos,
					fallback));
			DispatchHandler handler = scheduler;
			TaskRunnable task = new TaskRunnable(this, 1);
			TimeUnit unit = TimeUnit.MILLISECONDS;
			// replace any pending refresh in slot 0 with the new one
			handler.cancelTask(0);
			// The task runs once after delayMs milliseconds; its future is stored in slot 0 so the
			// next cancelTask(0) can cancel it.
			ScheduledFuture future = ((ScheduledExecutorService) handler.payload)
					.schedule(task, delayMs, unit);
			((ScheduledFuture[]) handler.owner)[0] = future;
		} else {
			notifyBitmap();
		}
	}

	/**
	 * Sends a local ACTION_PACKET_BITMAP broadcast with a null bitmap extra when no refresh is
	 * scheduled.
	 */
	private void notifyBitmap() {
		Intent intent = new Intent("ACTION_PACKET_BITMAP");
		intent.putExtra("bitmap", (Parcelable) null);
		AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
	}

	public final void addMarker(SettingItem item, LatLng position) {
		MarkerOptions options = new MarkerOptions();
		// A null position leaves the options without a position; the callback receives the
		// position as given.
		if (position != null) {
			options.position(position);
		}
		if (item == SettingItem.Altitude) {
			options.icon(altitudeIcon);
		} else if (item == SettingItem.AutoLapGps) {
			options.icon(autoLapIcon);
		} else if (item == SettingItem.Destination) {
			options.icon(destinationIcon);
		}

		SupportMapFragment mapFragment = this.mapFragment;
		// mapFragment is used without a null check here, so it must be set.
		mapFragment.getMapAsync(new MarkerUpdateCallback(this, position, options));
	}

	/**
	 * Same gate as moveCameraToLast, needing a fragment, a last location and Trip or Other mode;
	 * the two differ only in callback mode, 2 here and 1 there.
	 */
	public final void moveToCurrent() {
		Location lastLocation = this.lastLocation;

		if (mapFragment != null && lastLocation != null) {
			ListCategory activity = this.displayMode;
			if ((activity == ListCategory.Trip)
					|| (activity == ListCategory.Other)) {
                SupportMapFragment mapFragment = this.mapFragment;
				mapFragment.getMapAsync(new MapReadyCallback3(this, 2));
			}
		}
	}

	public final void moveCameraToLast() {
		Location lastLocation = this.lastLocation;

		if (mapFragment != null && lastLocation != null) {
			ListCategory activity = this.displayMode;
			if ((activity == ListCategory.Trip)
					|| (activity == ListCategory.Other)) {
                SupportMapFragment mapFragment = this.mapFragment;
				mapFragment.getMapAsync(new MapReadyCallback3(this, 1));
			}
		}
	}

	/**
	 * Hides the tagged fragment rather than detaching it, so setMode's detached checks do not
	 * apply afterwards.
	 */
	public final void saveLapData() {

		if (controller.delegate.findFragmentByTag(getPreferenceKey()) != null) {
			FragmentTransactionDelegate transaction = controller
					.beginTransactionDelegate();
			String tag = getPreferenceKey();
			transaction.hide(controller.delegate.findFragmentByTag(tag));
			transaction.commitAllowingStateLoss();
		}
	}

	public final void addLapMarker(GoogleMap googleMap, Lap lap) {
		if (googleMap != null) {
			// The lap's distanceStart and distanceEnd are used as latitude and longitude; without
			// a map the point is queued instead.
			addPointMarker(googleMap, new LatLng(lap.distanceStart, lap.distanceEnd));
			return;
		}

		ArrayList<LatLng> pending = pendingPoints;
		synchronized (pending) {
			pending.add(new LatLng(lap.distanceStart, lap.distanceEnd));
		}
	}

	public final void addPointMarker(GoogleMap googleMap, LatLng position) {
		// Points with a NaN coordinate are dropped, including points drained from the queue.
		if (Double.isNaN(position.latitude)
				|| Double.isNaN(position.longitude)) {
			return;
		}
		MarkerOptions options = new MarkerOptions();
		options.icon(lapMarkerIcon);
		options.position(position);
		googleMap.addMarker(options);
	}

	/**
	 * Each listener setter below returns at once without a fragment, and otherwise installs its
	 * listener once the map is ready.
	 */
	public final void setCameraListener(GoogleMap.OnCameraChangeListener listener) {
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment == null) {
			return;
		}
		mapFragment.getMapAsync(new MapReadyCameraListener(listener));
	}

	public final void setMapClickListener(GoogleMap.OnMapClickListener listener) {
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment == null) {
			return;
		}
		mapFragment.getMapAsync(new MapClickBinder(listener));
	}

	public final void setMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment == null) {
			return;
		}
		mapFragment.getMapAsync(new MapLongClickBridge(listener));
	}

	public final void setMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		SupportMapFragment mapFragment = this.mapFragment;
		if (mapFragment == null) {
			return;
		}
		mapFragment.getMapAsync(new MarkerClickAdapter(listener));
	}

	/**
	 * Example: topOffset 40 with a default_margin of 16 px pins the button top-right with a right
	 * margin of 16 and a top margin of 56.
	 */
	public final Button createOverlayButton(FrameLayout parent,
			int backgroundResource, int width, int height, int topOffset,
			View.OnClickListener listener) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		Context context = this.context;
		Resources res = context.getResources();
		int defaultMargin = res.getDimensionPixelSize(R.dimen.default_margin);

		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = defaultMargin;
		params.topMargin = topOffset + defaultMargin;
		Button button = new Button(context);
		button.setBackgroundResource(backgroundResource);

		parent.addView(button, params);
		button.setOnClickListener(listener);
		return button;
	}
}
