/*
 * Hosts a Google Maps fragment for the cycling screens and draws trips, routes and markers on it.
 * Map calls are deferred through getMapAsync, except immediate marker adds, and most of them skip
 * a null map. The map works in three modes: Trip builds a live track from location broadcasts and
 * from the receiver classes in this package, which write its package-private fields directly;
 * Activity shows a finished route with start and goal markers; Other leaves both unused.
 * showMapInContainer must run before resume or enterActivityMode, since moving containers
 * unregisters the packet receiver those two register.
 */
package com.fenmeno.cycling.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.constant.StringResources;
import com.fenmeno.cycling.constant.TaskTags;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Milestone;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.TaskScheduler;
import com.fenmeno.cycling.util.ViewUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapController {

    private static final String TAG = MapController.class.getSimpleName();

    /**
     * Static and shared by every controller; takeSnapshot schedules and cancels its timeout under
     * the SNAPSHOT_TIMEOUT tag.
     */
    private static final TaskScheduler delayedTasks = new TaskScheduler(TaskTags.Map.NAME);

    // UI
    public final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Public and non-final; this class and the receivers test it for null before each map call.
     */
    public MapFragment mapFragment;
    /**
     * Id of the container chosen by showMapInContainer; 0 means none, and removeMapFragment
     * restores 0.
     */
    private int containerId;
    /**
     * Map cached by showMapInContainer for synchronous use by immediate marker adds;
     * removeMapFragment drops it.
     */
    private GoogleMap googleMap;

    // state
    private BroadcastWaiter packetReceiver;
    public BroadcastWaiter stateReceiver;
    /**
     * Package-private so the receivers can check it; starts in Trip.
     */
    Mode mode = Mode.Trip;
    /**
     * Volatile because the timeout task sets it and the map-loaded callback reads it, so a late
     * load does not snapshot after the null result was sent.
     */
    private volatile boolean snapshotDone;

    // state (for trip mode)
    Location lastLocation;
    /**
     * False after resume until the first location in Trip mode has redrawn the map;
     * MilestoneReceiver flushes lap points only once it is true.
     */
    boolean initialized;
    /**
     * South-west and north-east corners covering every point passed to addMarkerAndExtendBounds,
     * or the corners of an activity route; null until the first of these.
     */
    LatLng boundsMax, boundsMin;
    /**
     * Track segments already cut off at 500 points; resume and PolylineReceiver redraw them while
     * holding the list's lock.
     */
    ArrayList<PolylineOptions> completedPolylines = new ArrayList<>();
    /**
     * Drawn form of currentPolyline, removed and re-added on each milestone.
     */
    Polyline polyline;
    /**
     * Starts null, and MilestoneReceiver adds nothing while it is; ClearMapReceiver,
     * FakeResultReceiver and PolylineReceiver set fresh options.
     */
    PolylineOptions currentPolyline;
    /**
     * Previous milestone; null means the next milestone is only recorded, not joined to the track.
     */
    Milestone lastMilestone;
    /**
     * Points appended to currentPolyline since it started, counted for the 500-point cut.
     */
    int pointCount;
    /**
     * Lap points waiting for a ready map; every access here and in the receivers locks the list
     * itself.
     */
    List<LatLng> pendingPoints = new ArrayList<>();
    /**
     * The single location marker, replaced by setLocationMarker rather than moved.
     */
    public Marker locationMarker;
    /**
     * Marker from showSpecialMarker; kept apart from markers, so clearMarkers leaves it.
     */
    private Marker activeMarker;
    /**
     * Set while paused; MilestoneReceiver adds no track points while it is true.
     */
    boolean suspended;
    /**
     * When true, MilestoneReceiver stops moving the camera but keeps extending the track.
     */
    volatile boolean background;

    // markers
    final List<Marker> markers = new ArrayList<>();
    /**
     * Reused for every location marker; only its position changes between uses.
     */
    private MarkerOptions locationOptions;
    private Bitmap locationBitmap;
    /**
     * Default pins by hue: orange for lap points, and one hue for each special marker type.
     */
    private BitmapDescriptor pointIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE),
            destinationIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
            autoLapIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW),
            altitudeIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);

    /**
     * Reuses a map fragment already registered under the map tag and creates one otherwise. The
     * location icon is drawn once from the drawable into a square bitmap of the location_marker
     * size and anchored at its centre, so the icon's middle sits on the coordinate.
     */
    public MapController(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        mapFragment = (MapFragment) fragmentManager.findFragmentByTag(StringResources.get(context, StringResources.MAP_FRAGMENT));
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
        }
        locationOptions = new MarkerOptions();
        int size = context.getResources().getDimensionPixelSize(R.dimen.location_marker);
        locationBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(locationBitmap);
        Drawable drawable = context.getResources().getDrawable(R.drawable.location);
        drawable.setBounds(0, 0, locationBitmap.getWidth(), locationBitmap.getHeight());
        drawable.draw(canvas);
        locationOptions.icon(BitmapDescriptorFactory.fromBitmap(locationBitmap));
        locationOptions.anchor(0.5f, 0.5f);
    }

    /**
     * Detaches the fragment and stops the packet receiver, so no trip or activity broadcasts draw
     * after removal; with googleMap dropped, immediate marker adds do nothing until
     * showMapInContainer runs again.
     */
    public final void removeMapFragment() {
        googleMap = null;
        Fragment fragment = fragmentManager.findFragmentByTag(StringResources.get(context, StringResources.MAP_FRAGMENT));
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            FragmentTransactions.commit(fragmentManager, transaction);
        }
        if (packetReceiver != null) {
            packetReceiver.unregister();
            packetReceiver = null;
        }
        containerId = 0;
    }

    public final void showMapFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(StringResources.get(context, StringResources.MAP_FRAGMENT));
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(fragment);
            // commitAllowingStateLoss lets the visibility change go through after the activity
            // state is saved instead of throwing; the change may then be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    public final void hideMapFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(StringResources.get(context, StringResources.MAP_FRAGMENT));
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Passes the current camera position (or null without a map) to the callback.
     *
     * @param callback
     */

    public final void requestCameraPosition(final CameraPositionCallback callback) {
        // Without a fragment the callback is never called, so callers get no answer at all.
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    callback.onCameraPosition(map != null ? map.getCameraPosition() : null);
                }
            });
        }
    }

    /**
     * Sets the camera change listener of the map.
     *
     * @param listener
     */

    public final void setCameraChangeListener(final GoogleMap.OnCameraChangeListener listener) {
        // As with the other listener setters below, the listener is attached only when the map is
        // ready; a null map or fragment silently drops it, and a later call replaces it.
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) map.setOnCameraChangeListener(listener);
                }
            });
        }
    }

    /**
     * Sets the info window click listener of the map.
     *
     * @param listener
     */

    public final void setInfoWindowClickListener(final GoogleMap.OnInfoWindowClickListener listener) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) map.setOnInfoWindowClickListener(listener);
                }
            });
        }
    }

    /**
     * Sets the click listener of the map.
     *
     * @param listener
     */

    public final void setMapClickListener(final GoogleMap.OnMapClickListener listener) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) map.setOnMapClickListener(listener);
                }
            });
        }
    }

    /**
     * Sets the long click listener of the map.
     *
     * @param listener
     */

    public final void setMapLongClickListener(final GoogleMap.OnMapLongClickListener listener) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) map.setOnMapLongClickListener(listener);
                }
            });
        }
    }

    /**
     * Sets the marker click listener of the map.
     *
     * @param listener
     */

    public final void setMarkerClickListener(final GoogleMap.OnMarkerClickListener listener) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) map.setOnMarkerClickListener(listener);
                }
            });
        }
    }

    /**
     * Moves the camera to the point with the given zoom.
     *
     */

    public final void moveCameraTo(final LatLng point, final float zoom) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    final CameraPosition position = new CameraPosition.Builder().target(point).zoom(zoom).bearing(0).build();
                    if (map != null) {
                        if (mapFragment != null) {
                            View view = mapFragment.getView();
                            if (view != null) {
                                // The move is posted to the fragment's view so it runs on the UI
                                // thread after pending layout; without a view it is dropped.
                                // Bearing 0 turns the map north-up.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes a snapshot of the map once it is loaded and broadcasts it.
     * Broadcasts a null bitmap when skipped or when the delay runs out first.
     *
     */

    public final void takeSnapshot(boolean always, long snapshotDelay, final LatLng min, final LatLng max) {
        long start = SystemClock.elapsedRealtime();
        // Cleared here and set only by the timeout, so the map-loaded callbacks may snapshot until
        // the timeout has fired.
        snapshotDone = false;
        // Trip mode snapshots by default; Activity and Other only when always is true, and never
        // without a fragment.
        boolean take = (mode != Mode.Activity) && (mode != Mode.Other);
        if (always) take = true;
        if (mapFragment == null) take = false;
        if (take) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    if (map != null) {
                        // With bounds the snapshot takes three steps: wait for the first load,
                        // move the camera to the bounds, then wait for the tiles at the new
                        // position before capturing.
                        if ((min != null) && (max != null)) {
                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    // This replaces any listener set through
                                    // setCameraChangeListener, and the next step sets it to null,
                                    // so that listener is gone after a bounded snapshot.
                                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                        @Override
                                        public void onCameraChange(CameraPosition position) {
                                            // Removed on the first camera change so the second
                                            // load wait is installed only once.
                                            map.setOnCameraChangeListener(null);
                                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                                @Override
                                                public void onMapLoaded() {
                                                    // Skipped once the timeout has sent its null bitmap;
                                                    // otherwise the timeout is cancelled so it does not
                                                    // also send one.
                                                    if (!snapshotDone) {
                                                        delayedTasks.cancel(TaskTags.Map.SNAPSHOT_TIMEOUT);
                                                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                                            @Override
                                                            public void onSnapshotReady(Bitmap bitmap) {
                                                                Intent response = new Intent(Actions.SNAPSHOT);
                                                                response.putExtra("bitmap", bitmap);
                                                                LocalBroadcastManager.getInstance(context).sendBroadcast(response);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Padding of 30 dp converted to pixels, e.g. 60 px at density
                                    // 2.0.
                                    moveToBounds(map, min, max, (int) (30 * context.getResources().getDisplayMetrics().density));
                                }
                            });
                        } else {
                            // Without bounds the snapshot is taken at the current camera as soon
                            // as the map has loaded.
                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    if (!snapshotDone) {
                                        delayedTasks.cancel(TaskTags.Map.SNAPSHOT_TIMEOUT);
                                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                            @Override
                                            public void onSnapshotReady(Bitmap bitmap) {
                                                Intent response = new Intent(Actions.SNAPSHOT);
                                                response.putExtra("bitmap", bitmap);
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(response);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            });
            // Scheduled whether or not the map turns out null or never loads, so a SNAPSHOT
            // broadcast with a null bitmap still goes out after snapshotDelay milliseconds.
            delayedTasks.schedule(TaskTags.Map.SNAPSHOT_TIMEOUT,
                    new Runnable() {
                        @Override
                        public void run() {
                            snapshotDone = true;
                            sendSnapshotBroadcast();
                        }
                    },
                    snapshotDelay, TimeUnit.MILLISECONDS
            );
        } else {
            // A skipped snapshot answers at once with a null bitmap.
            sendSnapshotBroadcast();
        }
    }

    /**
     * Shows a single special marker, replacing the previous one. A null point only removes it.
     *
     * @param type
     * @param point
     */

    public final void showSpecialMarker(MarkerType type, LatLng point) {
        // The old marker is removed at once, but the new one is added only when the map is ready;
        // a null map leaves no special marker.
        if (activeMarker != null) {
            activeMarker.remove();
            activeMarker = null;
        }
        if (point != null) {
            final MarkerOptions options = new MarkerOptions();
            options.position(point);
            if (type == MarkerType.Altitude) {
                options.icon(altitudeIcon);
            } else if (type == MarkerType.AutoLapGps) {
                options.icon(autoLapIcon);
            } else if (type == MarkerType.Destination) {
                options.icon(destinationIcon);
            }
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) activeMarker = map.addMarker(options);
                }
            });
        }
    }

    /**
     * Places a marker and extends the bounds to include the point.
     *
     * @param type
     * @param point
     * @param opaque
     * @param show 
     */

    public final void addMarkerAndExtendBounds(MarkerType type, LatLng point, float opaque, final boolean show, String title, String snippet, final Object tag, boolean immediate) {
        // Grows the box coordinate by coordinate: with min (10, 20), max (11, 21) and point (12,
        // 19), min becomes (10, 19) and max (12, 21). The first point makes a zero-size box at
        // itself.
        if (boundsMin != null && boundsMax != null) {
            boundsMin = new LatLng(Math.min(boundsMin.latitude, point.latitude), Math.min(boundsMin.longitude, point.longitude));
            boundsMax = new LatLng(Math.max(boundsMax.latitude, point.latitude), Math.max(boundsMax.longitude, point.longitude));
        } else {
            boundsMin = new LatLng(point.latitude, point.longitude);
            boundsMax = new LatLng(point.latitude, point.longitude);
        }
        final MarkerOptions options = new MarkerOptions();
        options.position(point);
        if (type == MarkerType.Altitude) {
            options.icon(altitudeIcon);
        } else if (type == MarkerType.AutoLapGps) {
            options.icon(autoLapIcon);
        } else if (type == MarkerType.Destination) {
            options.icon(destinationIcon);
        }
        options.alpha(opaque);
        options.title(title);
        options.snippet(snippet);
        // immediate adds through the cached googleMap during this call and drops the marker if
        // none is cached; the bounds above grow either way.
        if (immediate) {
            if (googleMap != null) addMarkerWithTag(googleMap, options, show, tag);
        } else if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) addMarkerWithTag(map, options, show, tag);
                }
            });
        }
    }

    /**
     * Loops through all markers, allowing visitor to break.
     *
     * @param visitor
     */

    public final void visitMarkers(final MarkerVisitor visitor) {
        // Visits oldest first, since addMarkerWithTag appends at the end and evicts from the
        // front; the visitor must not change the list while the loop runs.
        for (Marker marker : markers) {
            if (visitor.visit(marker) == MarkerVisitor.Result.Break) break;
        }
    }

    /**
     * Finds marker by tag.
     *
     * @param object
     */

    public final Marker findMarkerByTag(Object object) {
        // object must be non-null, as equals is called on it; the oldest matching marker is
        // returned.
        for (Marker marker : markers) {
            if (object.equals(marker.getTag())) return marker;
        }
        return null;
    }

    /**
     * Removes all extra markers.
     *
     */

    public final void clearMarkers() {
        // Only tagged markers go; the location marker, special marker, lap points and polylines
        // stay on the map.
        for (Marker marker : markers) marker.remove();
        markers.clear();
    }

    /**
     * Fits bounds with custom padding.
     *
     * @param padding
     */

    public final void fitToBounds(final int padding) {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Does nothing until bounds exist, i.e. after a marker was added or an
                    // activity route arrived, and again after enterOtherMode resets them.
                    if ((map != null) && (boundsMin != null) && (boundsMax != null)) {
                        moveToBounds(map, boundsMin, boundsMax, padding);
                    }
                }
            });
        }
    }

    /**
     * Fits to bounds with default padding.
     *
     */

    public final void fitToBoundsDefault() {
        // Same 30 dp padding used for snapshots and activity routes.
        fitToBounds((int) (30 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Puts map back to trip mode, restoring polylines and lap points on the next location.
     *
     * @param padding top padding of the map
     */

    public final void resume(final int padding) {
        if (mapFragment != null) {
            // Mode changes to Trip immediately; the one-shot layout listener below recentres on
            // lastLocation at zoom 15 after the next layout pass.
            mode = Mode.Trip;
            final View view = mapFragment.getView();
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                if ((map != null) && (lastLocation != null) && (mode == Mode.Trip)) {
                                    moveToLocation(map, lastLocation);
                                }
                            }});
                    }
                    // Removed after the first layout so later layouts do not recentre the map
                    // again.
                    ViewUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                }
            });
            // Forces the next location to rebuild the whole trip drawing from stored state.
            initialized = false;
            // Any receiver from an earlier resume or activity mode is dropped so only one set of
            // handlers listens.
            if (packetReceiver != null) {
                packetReceiver.unregister();
                packetReceiver = null;
            }
            packetReceiver = new BroadcastWaiter(context, DialogIcons.DEFAULT);
            packetReceiver.addListener(Actions.LOCATION, new BroadcastWaiter.Listener() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Location location = intent.getParcelableExtra("location");
                    // Stored before the map is ready so zoom and recentre calls use the newest
                    // fix.
                    lastLocation = location;
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                if ((map != null) && (mode == Mode.Trip)) {
                                    // First location after resume: sets the top padding, centres
                                    // on the fix at zoom 15, clears everything, redraws completed
                                    // segments from the last index down, then the current segment,
                                    // and finally the queued lap points.
                                    if (!initialized) {
                                        map.setPadding(0, padding, 0, 0);
                                        if (location != null) moveToLocation(map, location);
                                        map.clear();
                                        synchronized (completedPolylines) {
                                            for (int i = completedPolylines.size() - 1; i >= 0; i--) {
                                                PolylineOptions polylineOptions = completedPolylines.get(i);
                                                map.addPolyline(polylineOptions);
                                            }
                                        }
                                        if (currentPolyline != null) {
                                            // Kept so MilestoneReceiver can remove it before
                                            // drawing the longer version.
                                            polyline = map.addPolyline(currentPolyline);
                                        }
                                        flushPendingPoints(map);
                                        initialized = true;
                                    } else {
                                        // Later fixes only move the location marker; camera
                                        // following is left to MilestoneReceiver.
                                        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                                        setLocationMarker(map, point);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // The queue is rebuilt from the stored laps before the receiver is registered, so the
            // first location flushes every saved lap point.
            synchronized (pendingPoints) {
                pendingPoints.clear();
                List<Lap> laps = AppPreferences.getInstance().laps;
                synchronized (laps) {
                    for (Lap lap : laps) {
                        addLapPoint(null, lap);
                    }
                }
            }
            packetReceiver.register();
        }
    }

    /**
     * Puts map to activity mode. The difference between other modes is just ignoring location events,
     * and not drawing milestone polylines on map.
     *
     * @param padding top padding of the map
     */

    public final void enterActivityMode(int padding) {
        mode = Mode.Activity;
        // One-shot waiter: the first location that finds a ready map in Activity mode sets the top
        // padding, then unregisters the waiter.
        final BroadcastWaiter locationWaiter = new BroadcastWaiter(context, DialogIcons.DEFAULT);
        final int tempPadding = padding;
        locationWaiter.addListener(Actions.LOCATION, new BroadcastWaiter.Listener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        if ((map != null) && (mode == Mode.Activity)) {
                            map.setPadding(0, tempPadding, 0, 0);
                            locationWaiter.unregister();
                        }
                    }});
            }
        });
        locationWaiter.register();
        // Replaces any earlier packet receiver, including the trip one from resume.
        if (packetReceiver != null) {
            packetReceiver.unregister();
            packetReceiver = null;
        }
        packetReceiver = new BroadcastWaiter(context, DialogIcons.DEFAULT);
        packetReceiver.addListener(Actions.ACTIVITY_POLYLINE, new BroadcastWaiter.Listener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final PolylineOptions polylineOptions = intent.getParcelableExtra("polylineOptions");
                final LatLng latLngStart = intent.getParcelableExtra("latLngStart");
                final LatLng latLngGoal = intent.getParcelableExtra("latLngGoal");
                final LatLng latLngMin = intent.getParcelableExtra("latLngMin");
                final LatLng latLngMax = intent.getParcelableExtra("latLngMax");
                if (mapFragment != null) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map != null) {
                                // The route arrives fully built; it is restyled here, drawn with
                                // start and goal icons at its ends, and the map is fitted to the
                                // supplied corners. This handler does not check the mode.
                                stylePolyline(polylineOptions);
                                map.addPolyline(polylineOptions);
                                // Add markers
                                {
                                    final MarkerOptions options = new MarkerOptions();
                                    options.icon(BitmapDescriptorFactory.fromResource(ButtonStyles.Icons.START_MARKER));
                                    options.position(latLngStart);
                                    map.addMarker(options);
                                }
                                {
                                    final MarkerOptions options = new MarkerOptions();
                                    options.icon(BitmapDescriptorFactory.fromResource(ButtonStyles.Icons.GOAL_MARKER));
                                    options.position(latLngGoal);
                                    map.addMarker(options);
                                }
                                // Fit bounds
                                boundsMin = latLngMin;
                                // Overwrites the bounds so a later fitToBounds fits the route
                                // rather than earlier markers.
                                boundsMax = latLngMax;
                                moveToBounds(map, boundsMin, boundsMax, (int) (30 * MapController.this.context.getResources().getDisplayMetrics().density));
                            }
                        }
                    });
                }
            }
        });
        packetReceiver.addListener(Actions.ACTIVITY_LAPS, new BroadcastWaiter.Listener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mapFragment != null) {
                    // Lap points are drawn only when the file flag is true and the map is still in
                    // Activity mode; otherwise the list is ignored.
                    final boolean fromFile = intent.getBooleanExtra("file", false);
                    final ArrayList<Lap> laps = intent.getParcelableArrayListExtra("laps");
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if ((map != null) && (mode == Mode.Activity) && fromFile) {
                                for (Lap lap : laps) {
                                    drawLapPoint(map, lap);
                                }
                            }
                        }
                    });
                }
            }
        });
        packetReceiver.register();
    }

    /**
     * Puts map to non-trip, non-activity mode.
     *
     */

    public final void enterOtherMode() {
        // Only references are dropped: activeMarker and the tagged markers are not removed from
        // the map here, and the bounds restart from the next marker. The packet receiver is left
        // registered.
        mode = Mode.Other;
        activeMarker = null;
        markers.clear();
        boundsMin = null;
        boundsMax = null;
    }

    /**
     * Zooms map to last location with custom zoom level.
     *
     * @param zoom
     */

    public final void zoomToLastLocation(final float zoom) {
        // Allowed in Trip and Other modes only, and only once the trip location handler has stored
        // a fix.
        if ((mapFragment != null) && (lastLocation != null) && ((mode == Mode.Trip) || (mode == Mode.Other))) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    moveToLocationZoom(map, lastLocation, zoom);
                }
            });
        }
    }

    /**
     * Recenters map on last location, keeping the current zoom.
     *
     */

    public final void recenterOnLastLocation() {
        if ((mapFragment != null) && (lastLocation != null) && ((mode == Mode.Trip) || (mode == Mode.Other))) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        // Keeps the current zoom, while moveToLocationZoom resets bearing to 0.
                        CameraPosition cameraPosition = map.getCameraPosition();
                        moveToLocationZoom(map, lastLocation, cameraPosition.zoom);
                    }
                }
            });
        }
    }

    /**
     * Shows map fragment in specified container.
     *
     * @param id
     */

    public final void showMapInContainer(final int id) {
        if (mapFragment != null) {
            // Moving to a new container removes the old fragment first, which also unregisters the
            // packet receiver; resume or enterActivityMode has to run again afterwards to keep
            // drawing.
            if (containerId != 0) removeMapFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added under the map tag so the constructor, removeMapFragment, showMapFragment and
            // hideMapFragment can find it again.
            transaction.replace(id, mapFragment, StringResources.get(context, StringResources.MAP_FRAGMENT));
            FragmentTransactions.commit(fragmentManager, transaction);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        googleMap = map;
                        map.getUiSettings().setZoomControlsEnabled(true);
                    }
                }
            });
            containerId = id;
        }
    }

    private void moveToLocation(GoogleMap map, Location location) {
        // Fixed zoom 15, used for resume's first fix and its layout recentre.
        moveToLocationZoom(map, location, 15.0f);
    }

    private void moveToLocationZoom(GoogleMap map, Location location, float zoom) {
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(zoom)
                .bearing(0)
                .build();
        // The location marker is placed right away in Trip mode, while the camera move waits on
        // the view's queue; without a view the marker moves but the camera does not.
        if (mode == Mode.Trip) setLocationMarker(map, position.target);
        if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    }});
            }
        }
    }

    private void moveToBounds(GoogleMap map, LatLng min, LatLng max, int padding) {
        // Including both corners gives the smallest box containing them.
        final LatLngBounds bounds = LatLngBounds.builder().include(min).include(max).build();
        if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
                // A bounds update with padding can be applied only once the map has a size, so the
                // move is posted to the fragment view's queue rather than run now.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    }});
            }
        }
    }

    void flushPendingPoints(GoogleMap map) {
        // Draws and empties the queue under its lock; called by resume's trip redraw and by
        // MilestoneReceiver once initialized.
        synchronized (pendingPoints) {
            for (LatLng point : pendingPoints) {
                addPointMarker(map, point);
            }
            pendingPoints.clear();
        }
    }

    void addLapPoint(GoogleMap map, Lap lap) {
        // A null map means no drawing now: the point is queued for flushPendingPoints. Its two
        // coordinates are the lap's distanceStart and distanceEnd values, as in drawLapPoint.
        if (map != null) {
            drawLapPoint(map, lap);
        } else {
            synchronized (pendingPoints) {
                pendingPoints.add(new LatLng(lap.distanceStart, lap.distanceEnd));
            }
        }
    }

    private void addPointMarker(GoogleMap map, LatLng point) {
        // Points with either coordinate NaN are skipped without error.
        if (!Double.isNaN(point.latitude) && !Double.isNaN(point.longitude)) {
            MarkerOptions options = new MarkerOptions();
            options.icon(pointIcon);
            options.position(point);
            map.addMarker(options);
        }
    }

    private void addMarkerWithTag(GoogleMap map, MarkerOptions options, final boolean show,  final Object tag) {
        // Keeps at most 10 tagged markers: adding the 11th removes the oldest from both the map
        // and the list.
        if (markers.size() >= 10) {
            markers.get(0).remove();
            markers.remove(0);
        }
        Marker marker = map.addMarker(options);
        // The tag is what findMarkerByTag compares against.
        marker.setTag(tag);
        if (show) marker.showInfoWindow();
        markers.add(marker);
    }

    void stylePolyline(PolylineOptions options) {
        // Width is 3 dp in pixels, e.g. 6 px at density 2.0; the passed options are changed in
        // place.
        float pixels = context.getResources().getDisplayMetrics().density * 3.0f;
        options.geodesic(false)
                .color(Color.BLUE)
                .width(pixels);
    }

    private void drawLapPoint(GoogleMap map, Lap lap) {
        addPointMarker(map, new LatLng(lap.distanceStart, lap.distanceEnd));
    }

    private void setLocationMarker(GoogleMap map, LatLng point) {
        // The old marker is removed and a new one added from the shared options at the new point.
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        locationOptions.position(point);
        locationMarker = map.addMarker(locationOptions);
    }

    final private void sendSnapshotBroadcast() {
        Intent response = new Intent(Actions.SNAPSHOT);
        // The cast selects the Parcelable overload of putExtra so the bitmap extra is sent with a
        // null value.
        response.putExtra("bitmap", (Parcelable) null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(response);
    }

    /**
     * Pins a button to the top-right corner, inset by default_margin; verticalOffset stacks
     * buttons, e.g. margin 16 px and offset 48 px give a top margin of 64 px.
     */
    public final Button addOverlayButton(FrameLayout frameLayout, int icon, int width, int height, int verticalOffset, View.OnClickListener onClickListener) {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(width, height);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
        frameLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        frameLayoutParams.rightMargin = margin;
        frameLayoutParams.topMargin = margin + verticalOffset;
        Button contentButton = new Button(context);
        contentButton.setBackgroundResource(icon);
        frameLayout.addView(contentButton, frameLayoutParams);
        contentButton.setOnClickListener(onClickListener);
        return contentButton;
    }

    public interface CameraPositionCallback {
        /**
         * Receives null when the map was not available.
         */
        public void onCameraPosition(CameraPosition position);
    }

    public interface MarkerVisitor {
        /**
         * Break stops visitMarkers after the current marker; Continue moves on to the next.
         */
        enum Result {
            Continue,
            Break
        }
        public Result visit(Marker marker);
    }

    /**
     * Picks the icon in showSpecialMarker and addMarkerAndExtendBounds: green, yellow and red pins
     * in that order.
     */
    enum MarkerType {
        Altitude,
        AutoLapGps,
        Destination
    }

    /**
     * Trip draws live locations and milestones, Activity shows a finished route, and Other leaves
     * both trip and activity drawing off.
     */
    enum Mode {
        Trip,
        Activity,
        Other
    }

}
