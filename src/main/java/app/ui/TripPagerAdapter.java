/*
 * Supplies four ViewPager pages for a trip or activity shown by TripDetailView: a map, a home or
 * summary page, a graph and a lap list. Each page is wrapped in a vertical LinearLayout sized from
 * the public height fields, which must be set before pages are built. Building the map page also
 * rewires the host's MapController: it replaces the controller's receiver, replays existing laps
 * as markers and adds an overlay button. destroyItem() stops tracking under matching conditions.
 * What each page contains depends on host.type, read every time a page is built.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import app.cycling.callback.LayoutListener;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.TripV3;
import app.core2.LocalReceiverManager;
import app.ui.handler.MultiActionHandler;
import app.trip2.BaseController;
import app.trip2.RideState;
import app.trip2.TripRepository;
import app.util.TypedHandler;

import java.util.ArrayList;

public final class TripPagerAdapter extends PagerAdapter {
    public final TripDetailView host;
    /**
     * All four are layout heights in pixels and default to 0. topHeight sizes every wrapper and
     * mapHeight sizes the map inside page 0. Pages 1 to 3 get spaceHeight of empty space above
     * content that is totalHeight - spaceHeight tall.
     */
    public int topHeight = 0;
    public int totalHeight = 0;
    public int mapHeight = 0;
    public int spaceHeight = 0;

    public TripPagerAdapter(TripDetailView host) {
        super();
        this.host = host;
    }

    @Override
    public final int getCount() {
        // Always 4, matching positions 0 to 3 handled in instantiateItem().
        return 4;
    }

    @Override
    public final Object instantiateItem(ViewGroup pager, int position) {
        View view = null;
        // Only position 0 reaches the inflate call below, so R.layout.map is the only entry of
        // this array that is used; positions 1 to 3 build their views directly.
        int[] layout = new int[]{R.layout.map, R.layout.trip_home, R.layout.graph};
        LayoutInflater inflater = (LayoutInflater) host.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (position == 1) {
            // For Trip, host.base is cast to TripRepository, so it must be one. For Activity, the
            // summary view shows host.trip.
            if (host.type == LapMode.Trip) {
                TripRepository repository = (TripRepository) host.base;
                TripHomeLayout home = new TripHomeLayout(host.getContext(), repository);
                view = home;
            } else if (host.type == LapMode.Activity) {
                TripSummaryView home = new TripSummaryView(host.getContext());
                view = home;
                home.setTrip(host.trip);
            }
        } else if (position == 2) {
            TripV3 trip = null;
            // The graph receives host.trip only for Activity; for Trip it gets null.
            if (host.type == LapMode.Activity) {
                trip = host.trip;
            }
            TripGraphView graph = new TripGraphView(host.getContext(), host.graphMemory, trip);
            view = graph;
        } else if (position == 3) {
            Context context = host.getContext();
            BaseController controller = host.base;
            // The lap list is told to use local data exactly when the host shows a Trip.
            boolean useLocalData = host.type == LapMode.Trip;
            LapListView list = new LapListView(context, useLocalData);
            view = list;
        } else {
            view = inflater.inflate(layout[position], null);
        }
        if (position == 0) {
            LinearLayout page = new LinearLayout(host.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            // The map page has no spacer, unlike the other pages.
            page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topHeight));
            page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mapHeight));
            pager.addView(page);
            if (host.type == LapMode.Trip) {
                host.getContext();

                host.mapController.setMode(R.id.map);
                MapController mapController = host.mapController;
                int functionHeight = host.functionHeight;
                Fragment fragment = mapController.mapFragment;
                // Receiver and marker setup is skipped when the map fragment is missing, but the
                // overlay button below is still created.
                if (fragment != null) {
                    mapController.displayMode = ListCategory.Trip;
                    View mapView = fragment.getView();
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(mapController, mapView, 3));
                    mapController.mapReady = false;
                    LocalReceiverManager receiver = mapController.routeOverlay;
                    // The previous receiver is unregistered before it is replaced, so the old one
                    // is not left registered alongside the new one.
                    if (receiver != null) {
                        receiver.unregisterFromSystem();
                        mapController.routeOverlay = null;
                    }
                    mapController.routeOverlay = new LocalReceiverManager(mapController.context, "Activity");
                    mapController.routeOverlay.register("ACTION_PACKET_LOCATION", new MultiActionHandler(mapController, functionHeight, 14));
                    // replay the laps recorded so far onto the map
                    synchronized (mapController.pendingPoints) {
                        mapController.pendingPoints.clear();
                        ArrayList laps = RideState.INSTANCE.laps;
                        laps.size();
                        // Locks are taken in the order pendingPoints, then laps; other code that
                        // holds both must use the same order or risk deadlock.
                        synchronized (laps) {
                            for (Lap lap : (ArrayList<Lap>) laps) {
                                mapController.addLapMarker(null, lap);
                            }
                        }
                    }
                    // The new receiver is registered with the system only after the existing laps
                    // have been replayed as markers.
                    mapController.routeOverlay.registerWithSystem();
                }
                int x = host.getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
                int y = host.getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
                // The view cast here is the inflated R.layout.map, so that layout's root must be a
                // FrameLayout. The button's size comes from the map_bounds dimensions.
                host.mapController.createOverlayButton((FrameLayout) view, R.drawable.button_mylocation_2, x, y, host.functionHeight, new ControlClickListener(this, 0));
            } else if (host.type == LapMode.Activity) {
                // The bits above the low eight of mFlags decide whether an Activity gets a map: it
                // does when the shifted value is 0 or has bit 0x40 set. For example, mFlags 0x4000
                // gives 0x40 and sets up the map, 0x0100 gives 1 and skips it, and 0x00FF gives 0
                // and sets it up.
                int flags = host.trip.mFlags >> 8;
                if (flags == 0 || (flags & 0x40) != 0) {
                    host.mapController.setMode(R.id.map);
                    MapController mapController = host.mapController;
                    int functionHeight = host.functionHeight;
                    mapController.displayMode = ListCategory.Activity;
                    Context context = mapController.context;
                    // This receiver is passed to TypedHandler and not stored on the controller;
                    // mapController.routeOverlay is replaced separately below.
                    LocalReceiverManager locationReceiver = new LocalReceiverManager(context, "Activity");
                    locationReceiver.register("ACTION_PACKET_LOCATION", new TypedHandler(mapController, functionHeight, locationReceiver, 13));
                    locationReceiver.registerWithSystem();
                    // As in the Trip branch, the old receiver is unregistered before a new one is
                    // created. This one listens for polyline and lap packets rather than location
                    // packets.
                    LocalReceiverManager receiver = mapController.routeOverlay;
                    if (receiver != null) {
                        receiver.unregisterFromSystem();
                        mapController.routeOverlay = null;
                    }
                    mapController.routeOverlay = new LocalReceiverManager(context, "Activity");
                    mapController.routeOverlay.register("ACTION_PACKET_POLYLINE_OPTIONS", new TripReceiver(mapController, 3));
                    mapController.routeOverlay.register("ACTION_PACKET_LAPS", new TripReceiver(mapController, 4));
                    mapController.routeOverlay.registerWithSystem();
                    int x = host.getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
                    int y = host.getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
                    host.mapController.createOverlayButton((FrameLayout) view, R.drawable.button_mylocation_rect, x, y, host.functionHeight, new ControlClickListener(this, 1));
                }
            }
            // The wrapper is returned, not the map view, so isViewFromObject() and destroyItem() work with the wrapper.
            return page;
        } else {
            // Pages 1 to 3 put a Space of spaceHeight above the content, which gets the rest of
            // totalHeight. For example, with totalHeight 1200 and spaceHeight 300 the content is
            // 900 pixels tall.
            LinearLayout page = new LinearLayout(host.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topHeight));
            Space space = new Space(host.getContext());
            page.addView(space, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spaceHeight));
            page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight - spaceHeight));
            pager.addView(page);
            return page;
        }
    }

    @Override
    public final void destroyItem(ViewGroup pager, int position, Object item) {
        // Stops tracking for position 0 in the same cases instantiateItem() sets up the map. For Activity, only
        // the low 16 bits of the shifted flags are tested against zero here, while instantiateItem() tests all
        // of them.
        if (position == 0) {
            if (host.type == LapMode.Trip) {
                Context context = host.getContext();
                host.mapController.stopTracking();
            } else if (host.type == LapMode.Activity) {
                int flags = host.trip.mFlags >> 8;
                if ((0xffff & flags) == 0) {
                    host.mapController.stopTracking();
                } else if ((flags & 0x40) != 0) {
                    host.mapController.stopTracking();
                }
            }
        }
        // Removes the wrapper page that instantiateItem() added to the pager.
        pager.removeView((View) item);
    }

    @Override
    public final boolean isViewFromObject(View view, Object item) {
        // instantiateItem() returns the page it added, so equality between the view and the item identifies it.
        return view.equals(item);
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE. After notifyDataSetChanged(), the pager therefore destroys
     * every current page and calls instantiateItem() again, which rebuilds the map receivers using
     * the current host.type.
     */
    @Override
    public final int getItemPosition(Object item) {
        return -2;
    }
}
