/*
 * A LinearLayout page in a view flipper that shows the navigation destinations for one device, on
 * a map and as text, and lets the user open pages to set or edit them. bindData loads the model's
 * destinations into working copies, activate draws them in point or route style based on the
 * device's feature flags, and deactivate removes the listeners that activate installed. When a
 * child page returns with a true value, prepareWithData writes the working copies back to the
 * AppModel and sets pendingRestore. The next finished Back animation then sends the result to the
 * device through DeviceSyncController.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.dialog.MessageDialog2;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.DeviceInfo;
import com.fenmeno.cycling.model.Editable2;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Device;
import com.fenmeno.cycling.type.Waypoints;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.PreferenceUtil;
import com.fenmeno.cycling.util.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * ナビゲーションのルート表示画面。
 * 
 */
public class DevicePeripheralCCNavigationRouteView<T extends RideDataSource & Editable2 & DestinationHost> extends LinearLayout implements ViewFlipperChild.FlipPage {

    /**
     * 表示種類。
     * 
     */
    public static enum Type {
        /**
         * 機器。
         */
        Device,
        /**
         * クイック設定。
         */
        QuickSetting,
    }

    private static final String TAG = DevicePeripheralCCNavigationRouteView.class.getSimpleName();

    /**
     * Map marker visitor that adds one to count for each marker it is given and returns Continue,
     * so that visitMarkers walks over every marker.
     */
    final class MarkerCounter implements MapController.MarkerVisitor {
        public int count;

        @Override
        public final MapController.MarkerVisitor.Result visit(Marker marker) {
            count++;
            return MapController.MarkerVisitor.Result.Continue;
        }
    }

    private SlideView slideView;

    FunctionView functionView;

    MapController mapController;

    private OperationView operationView;

    private PostalAddressListView postalAddressListView;

    Device device;

    /**
     * Built from the bound device's address in bindData; activate and prepareWithData read its
     * feature flags, so a Device must be bound before either runs.
     */
    private DeviceInfo deviceSettings;

    /**
     * Point-navigation destination shown as tag and address; after a committed edit it is the same
     * object as editingDestination, not a copy.
     */
    private Destination selectedDestination;

    /**
     * The AppModel's own destination set; it is only read here and copied into destinations.
     */
    private LinkedHashSet<Destination> savedDestinations;

    private int blackColor;

    private int grayColor;

    /**
     * Set to true by every bindData call; when true, activate fits the map to its markers.
     */
    private boolean boundsFlag;

    private String selectedName = null;

    private LatLng location = new LatLng(Double.NaN, Double.NaN);

    /**
     * Chooses whether inflateLayout adds the top spacer and which Type the child pages get.
     */
    Type type = Type.Device;

    /**
     * Destination history decoded from the preference string set, passed to the set-destination
     * page and saved back on commit.
     */
    LinkedHashSet<Destination> destinationHistories;

    /**
     * Single object shared with the set-destination page, which fills it in; in point mode it
     * becomes selectedDestination on commit.
     */
    final Destination editingDestination = new Destination();

    /**
     * Working copies of the saved destinations in insertion order; child pages change this set,
     * and AppModel only sees the changes when prepareWithData commits them.
     */
    LinkedHashSet<Destination> destinations = new LinkedHashSet<Destination>();

    FragmentManager fragmentManager;

    /**
     * モデル。
     */
    T model;

    /**
     * Set by a committed edit in prepareWithData and cleared when the next Back animation ends, so
     * the device sync runs once per commit.
     */
    private boolean pendingRestore;

    /**
     * 機器と同期するコントローラー。
     */
    DeviceSyncController controller;

    /**
     * Builds the sync controller from the same context, fragment manager and model, and caches the
     * two colors used for the text of route list rows.
     */
    public DevicePeripheralCCNavigationRouteView(Context context, FragmentManager fragmentManager, T model) {
        super(context);
        this.fragmentManager = fragmentManager;
        this.model = model;
        this.controller = new DeviceSyncController<>(context, fragmentManager, model);
        this.blackColor = getResources().getColor(R.color.black);
        this.grayColor = getResources().getColor(R.color.gray);
    }

    /**
     * Passes the destination's coordinates, display name and address to the map controller as a
     * Destination-type marker.
     */
    private void addMarker(Destination destination) {
        mapController.addMarkerAndExtendBounds(MapController.MarkerType.Destination, new LatLng(destination.latitude, destination.longitude), 1.0f, false, destination.getDisplayName(), destination.address, null,
            false);
    }

    /**
     * Needs the inflated layout and a set mapController, because it looks up the map_navigation
     * container and places the map and its overlay button there.
     */
    private void initMap() {
        Context context = getContext();
        mapController.showMapInContainer(R.id.map_navigation);
        mapController.enterOtherMode();
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
        // The overlay button's size comes from dimension resources; tapping it refits the camera
        // to the default bounds.
        mapController.addOverlayButton((FrameLayout) findViewById(R.id.map_navigation), R.drawable.button_mylocation_rect, buttonWidth, buttonHeight, 0, new OnClickListener() {
            @Override
            public final void onClick(View view) {
                mapController.fitToBoundsDefault();
            }
        });
    }

    /**
     * Needs functionView, mapController and deviceSettings to be set first; deactivate clears each
     * listener installed here.
     */
    @Override
    public final void activate() {
        Context context = getContext();
        functionView.setTitle(R.string.navigation);
        AppModel.getInstance();
        deviceSettings.getFeatureFlags();
        Button button = functionView.getButton();
        button.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View view) {
                ViewFlipperChild.showPreviousWithOptions(ViewUtils.getParentFlipper(DevicePeripheralCCNavigationRouteView.this), null, true, false);
            }
        });
        button.setBackgroundResource(ButtonStyles.IconResources.BACK);
        functionView.getQuickSettingButton().setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.button_destination)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The map fragment is removed before the set-destination page opens;
                // prepareWithData calls initMap again when that page comes back.
                mapController.removeMapFragment();
                AppModel.getInstance();
                ViewFlipperChild.showNextWithFactory(ViewUtils.getParentFlipper(DevicePeripheralCCNavigationRouteView.this), device, new ViewFlipperChild.ChildFactory() {

                    @Override
                    public final boolean isReusable(View view) {
                        return view instanceof DevicePeripheralCCNavigationSetDestinationView;
                    }

                    @Override
                    public final View createView() {
                        // The new page shares editingDestination, destinations and
                        // destinationHistories with this view, so its edits are visible here
                        // without being copied back.
                        DevicePeripheralCCNavigationSetDestinationView set = new DevicePeripheralCCNavigationSetDestinationView<>(getContext(), fragmentManager, model);
                        set.setMapController(mapController);
                        set.setFunctionView(functionView);
                        set.setDestination(editingDestination);
                        set.setDestinations(destinations);
                        set.setDestinationHistories(destinationHistories);
                        if (type == Type.Device) {
                            set.setType(DevicePeripheralCCNavigationSetDestinationView.Type.Device);
                        } else if (type == Type.QuickSetting) {
                            set.setType(DevicePeripheralCCNavigationSetDestinationView.Type.QuickSetting);
                        }
                        set.setOrientation(LinearLayout.VERTICAL);
                        // In QuickSetting mode a spacer as tall as the function view's Sensors
                        // value comes before the inflated layout, the same as in inflateLayout.
                        if (set.type == DevicePeripheralCCNavigationSetDestinationView.Type.QuickSetting) {
                            int functionViewHeight = set.functionView.getTypeValue(FunctionView.Type.Sensors);
                            set.addView(new Space(set.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, functionViewHeight));
                        }
                        inflate(set.getContext(), R.layout.device_peripheral_cc_navigation_set_destination, set);
                        set.mileAndFeet = AppModel.getInstance().getDistanceUnit() == 1;
                        set.searchInput = (EditText) set.findViewById(R.id.edit_destination);
                        set.setBackgroundColor(set.getResources().getColor(R.color.base));
                        return set;
                    }

                });
            }
        });
        ((Button) findViewById(R.id.button_edit)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The edit page gets only the shared destinations set and is built with the Point
                // target type.
                ViewFlipperChild.showNextWithFactory(ViewUtils.getParentFlipper(DevicePeripheralCCNavigationRouteView.this), device, new ViewFlipperChild.ChildFactory() {

                    @Override
                    public final boolean isReusable(View view) {
                        return view instanceof DevicePeripheralCCNavigationEditDestinationView;
                    }

                    @Override
                    public final View createView() {
                        DevicePeripheralCCNavigationEditDestinationView set = new DevicePeripheralCCNavigationEditDestinationView<>(getContext(), fragmentManager, model);
                        set.setFunctionView(functionView);
                        set.setDestinations(destinations);
                        if (type == Type.Device) {
                            set.setType(DevicePeripheralCCNavigationEditDestinationView.Type.Device);
                        } else if (type == Type.QuickSetting) {
                            set.setType(DevicePeripheralCCNavigationEditDestinationView.Type.QuickSetting);
                        }
                        set.setTargetType(DevicePeripheralCCNavigationEditDestinationView.TargetType.Point);
                        set.initView();
                        return set;
                    }

                });
            }
        });
        mapController.setMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public final void onMapClick(LatLng point) {
            }
        });
        mapController.setMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public final void onMapLongClick(LatLng point) {
            }
        });
        mapController.setMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public final boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so only the info window is shown.
                marker.showInfoWindow();
                return true;
            }
        });
        // Hides an operation view that is visible when the page opens; one that is already hidden
        // is left alone.
        if (operationView != null && operationView.getVisibility() == View.VISIBLE) {
            operationView.setVisibility(View.INVISIBLE);
        }
        boolean point = (deviceSettings.getFeatureFlags() & DeviceKeys.ComputerId.POINT_NAVIGATION) != 0;
        boolean route = (deviceSettings.getFeatureFlags() & DeviceKeys.ComputerId.ROUTE_NAVIGATION) != 0;
        TextView text = (TextView) findViewById(R.id.text_tag);
        TextView address = (TextView) findViewById(R.id.text_address);
        ViewGroup group = (ViewGroup) findViewById(R.id.group_destination);
        ViewUtils.applyColors(group, ButtonStyles.LayoutColors.DEFAULT);
        // When both feature flags are set, point navigation wins because of the else-if; with
        // neither flag, this text section is left untouched.
        if (point) {
            if (selectedDestination != null) {
                text.setText(selectedDestination.tag);
                address.setText(selectedDestination.address);
            } else {
                text.setText(null);
                address.setText(null);
            }
        } else if (route) {
            View scrollDestination = findViewById(R.id.scroll_destination);
            if (!destinations.isEmpty()) {
                group.setVisibility(View.GONE);
                scrollDestination.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollDestination.getLayoutParams();
                // List height is one default row per destination, capped at three rows: for
                // example, 2 destinations give 2 rows and 5 give 3, and the rest scroll.
                lp.height = getResources().getDimensionPixelSize(R.dimen.default_height) * Math.min(destinations.size(), 3);
                scrollDestination.setLayoutParams(lp);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup scroll = (ViewGroup) findViewById(R.id.group_scroll);
                scroll.removeAllViews();
                int i = 0;
                Iterator<Destination> iterator = destinations.iterator();
                for (; i < destinations.size(); i++) {
                    // Walks the set in insertion order, so row labels read point 1, point 2, and
                    // so on in the order the destinations were added.
                    Destination item = iterator.hasNext() ? iterator.next() : null;
                    DestinationItemView itemView = new DestinationItemView(context, LinearLayout.LayoutParams.FILL_PARENT);
                    itemView.getDeleteButton().setVisibility(View.GONE);
                    itemView.getPointTextView().setText(context.getString(R.string.point, i + 1));
                    TextView tag = itemView.getTagTextView();
                    tag.setText(item.getDisplayName());
                    tag.setTextColor(blackColor);
                    TextView address2 = itemView.getAddressTextView();
                    address2.setText(item.address);
                    address2.setTextColor(grayColor);
                    scroll.addView(itemView);
                    // A divider goes after every row except the last, so three rows get two
                    // dividers; each divider is tagged with the row above it.
                    if (i < destinations.size() - 1) {
                        View divider = inflater.inflate(R.layout.divider, null);
                        divider.setTag(itemView);
                        scroll.addView(divider);
                    }
                }
            } else {
                // With no route destinations, the single destination group is shown and the scroll
                // list is hidden.
                group.setVisibility(View.VISIBLE);
                scrollDestination.setVisibility(View.GONE);
            }
        }
        boolean point2 = (deviceSettings.getFeatureFlags() & DeviceKeys.ComputerId.POINT_NAVIGATION) != 0;
        boolean route2 = (deviceSettings.getFeatureFlags() & DeviceKeys.ComputerId.ROUTE_NAVIGATION) != 0;
        // Markers are always cleared first, so the map shows only the current destination or route
        // points and no stale ones.
        if (point2) {
            if (selectedDestination != null) {
                mapController.clearMarkers();
                addMarker(selectedDestination);
            } else {
                mapController.clearMarkers();
            }
        } else if (route2) {
            getContext();
            StringBuilder builder = new StringBuilder("marker ");
            MarkerCounter counter = new MarkerCounter();
            mapController.visitMarkers(counter);
            builder.append(counter.count);
            if (!destinations.isEmpty()) {
                mapController.clearMarkers();
                for (Destination item : destinations) {
                    addMarker(item);
                }
            } else {
                mapController.clearMarkers();
            }
        }
        // Runs after the markers are added, so the default bounds can take in the new marker set.
        if (boundsFlag) {
            mapController.fitToBoundsDefault();
        }
        boolean route3 = (deviceSettings.getFeatureFlags() & DeviceKeys.ComputerId.ROUTE_NAVIGATION) != 0;
        Button editButton = (Button) findViewById(R.id.button_edit);
        // Edit is offered only for route navigation with at least one destination; INVISIBLE keeps
        // its space in the layout.
        editButton.setVisibility(route3 && destinations.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final void onAnimationFinished(ViewFlipperChild.AnimationType type) {
        // Only a finished Back animation with a pending commit starts a device sync, and the flag
        // is cleared first so the sync runs once.
        if (type == ViewFlipperChild.AnimationType.Back) {
            Context context = getContext();
            if (pendingRestore) {
                pendingRestore = false;
                DeviceInfo settings = deviceSettings;
                // State flags are read for the device address only when the device supports route
                // navigation; otherwise state is 0 and no branch below runs.
                int state = settings != null && (settings.getFeatureFlags() & DeviceKeys.ComputerId.ROUTE_NAVIGATION) != 0 ? AppPreferences.getInstance().getStateFlags(settings.address) : 0;
                // FLAG_AUTO takes precedence: with AUTO and PREFERRED both set,
                // sendDestinations(true) runs; with AUTO alone nothing is sent, even if FLAG_MATCH
                // is also set.
                if ((state & AppPreferences.FLAG_AUTO) != 0) {
                    if ((state & AppPreferences.FLAG_PREFERRED) != 0) {
                        this.controller.sendDestinations(true, null);
                    }
                } else if ((state & AppPreferences.FLAG_MATCH) != 0) {
                    Waypoints waypoints = DeviceInfo.loadWaypoints();
                    DeviceSyncController controller = this.controller;
                    DeviceSyncController.OnResult callback = new DeviceSyncController.OnResult() {
                        @Override
                        public final void onResult(int result) {
                            // Any nonzero write result shows the save error message; the OnDone
                            // callback does nothing further.
                            if (result != 0) {
                                DevicePeripheralCCNavigationRouteView.this.controller.showMessage(R.string.mes_saving_to_cc_error, new DeviceSyncController.OnDone() {
                                    @Override
                                    public final void onDone() {
                                    }
                                });
                            }
                        }
                    };
                    // The progress dialog cannot be cancelled, so it stays up until the SaveTask
                    // handles the WRITE_WAYPOINTS_RESULT broadcast.
                    BroadcastWaiter waiter = new BroadcastWaiter(controller.context, DialogIcons.DEFAULT);
                    MessageDialog2 dialog = MessageDialog2.newInstance(controller.context.getString(R.string.mes_saving_to_cc), null);
                    dialog.setCancelable(false);
                    dialog.showDialog(controller.context, controller.fragmentManager);
                    // The result action is registered and the waiter started before the write is
                    // issued, so a reply that arrives quickly is not missed.
                    waiter.addAction(Actions.WRITE_WAYPOINTS_RESULT, controller.new SaveTask(dialog, callback, waiter));
                    waiter.start();
                    controller.connection.writeWaypoints(waypoints);
                } else if ((state & AppPreferences.FLAG_PREFERRED) != 0) {
                    this.controller.sendDestinations(false, null);
                }
            }
        }
    }

    @Override
    public final void bindData(Object data) {
        // Binding a Device replaces the device settings and drops any pending sync; other data
        // only reloads the destinations.
        if (data instanceof Device) {
            device = (Device) data;
            deviceSettings = new DeviceInfo(device.address);
            pendingRestore = false;
        }
        AppModel model = AppModel.getInstance();
        selectedDestination = model.getDestination();
        savedDestinations = model.getDestinations();
        {
            // Each saved destination is copied into a new object, so edits on this page do not
            // change the model's set until commit.
            destinations.clear();
            Iterator<Destination> iterator = savedDestinations.iterator();
            for (int i = 0; i < savedDestinations.size(); i++) {
                Destination item = iterator.hasNext() ? iterator.next() : null;
                if (item != null) {
                    Destination dest = new Destination();
                    Destination.copy(item, dest);
                    destinations.add(dest);
                }
            }
        }
        // Histories are stored as a string set under this key; an empty set is used when the key
        // is absent.
        destinationHistories = AppModel.toDestinations((HashSet<String>) model.preferences.getStringSet("destination_histories2", new HashSet<String>()));
        // Every rebind refits the map to the markers on the next activate.
        boundsFlag = true;
    }

    /**
     * Removes exactly the button, map and marker listeners that activate installs, so the page
     * holds no handlers while it is hidden.
     */
    @Override
    public final void deactivate() {
        Context context = getContext();
        functionView.getButton().setOnClickListener(null);
        ((Button) findViewById(R.id.button_destination)).setOnClickListener(null);
        ((Button) findViewById(R.id.button_edit)).setOnClickListener(null);
        mapController.setMapClickListener((GoogleMap.OnMapClickListener) null);
        mapController.setMapLongClickListener((GoogleMap.OnMapLongClickListener) null);
        mapController.setMarkerClickListener((GoogleMap.OnMarkerClickListener) null);
    }

    @Override
    public final void prepareWithData(Object data) {
        if (data instanceof ViewFlipperChild.NamedValue) {
            ViewFlipperChild.NamedValue namedValue = (ViewFlipperChild.NamedValue) data;
            // Returning from the set-destination page, which removed the map fragment before it
            // opened, needs the map rebuilt here.
            if (namedValue.name.equals(DevicePeripheralCCNavigationSetDestinationView.class.getSimpleName())) {
                initMap();
            }
            // The value is unboxed, so it must be a non-null Boolean; false returns without saving
            // anything.
            if ((Boolean) namedValue.value) {
                Context context = getContext();
                new StringBuilder("更新された ").append(destinations.size());
                AppModel appModel = AppModel.getInstance();
                int flags = deviceSettings.getFeatureFlags();
                boolean point = (flags & DeviceKeys.ComputerId.POINT_NAVIGATION) != 0;
                boolean route = (flags & DeviceKeys.ComputerId.ROUTE_NAVIGATION) != 0;
                if (point) {
                    // The shared editingDestination becomes the selection and is serialized to
                    // preferences with a synchronous commit.
                    this.selectedDestination = editingDestination;
                    Destination selected = this.selectedDestination;
                    SharedPreferences.Editor editor = appModel.preferences.edit();
                    PreferenceUtil.putValue(editor, "destination_for_sc100b", Destination.serialize(selected));
                    editor.commit();
                }
                if (route) {
                    // Route mode hands the working copies to the model; the histories are saved in
                    // every case.
                    appModel.setDestinations(destinations);
                }
                appModel.setDestinationHistories(destinationHistories);
                // The device sync is deferred until the Back animation finishes in
                // onAnimationFinished.
                pendingRestore = true;
            }
        }
    }

    /**
     * レイアウトを構築します。
     * 
     */
    public final void inflateLayout() {
        // setType and setFunctionView must be called first, because the QuickSetting spacer height
        // is read from functionView.
        setOrientation(LinearLayout.VERTICAL);
        if (type == Type.QuickSetting) {
            int functionViewHeight = functionView.getTypeValue(FunctionView.Type.Sensors);
            addView(new Space(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, functionViewHeight));
        }
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.general_padding_top);
        // The route layout is inflated as children of this view, after the optional spacer.
        inflate(getContext(), R.layout.device_peripheral_cc_navigation_route, this);
        setBackgroundColor(getResources().getColor(R.color.base));
    }

    @Override
    protected void onAttachedToWindow() {
        // Each attach to the window rebuilds the map, so the inflated layout and mapController
        // must already be in place.
        super.onAttachedToWindow();
        initMap();
    }

    @Override
    protected void onDetachedFromWindow() {
        Context context = getContext();
        // The map fragment is removed before the view is detached.
        mapController.removeMapFragment();
        super.onDetachedFromWindow();
    }

    /**
     * Lets a caller turn off the refit that bindData turns on before the next activate.
     */
    public void setBoundsFlag(boolean boundsFlag) {
        this.boundsFlag = boundsFlag;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    /**
     * The map controller is shared with the child pages that this view creates.
     */
    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setPostalAddressListView(PostalAddressListView postalAddressListView) {
        this.postalAddressListView = postalAddressListView;
    }

    public void setSlideView(SlideView slideView) {
        this.slideView = slideView;
    }

    /**
     * Must be called before inflateLayout and before the child pages are created, because both
     * read it.
     */
    public void setType(Type type) {
        this.type = type;
    }

}
