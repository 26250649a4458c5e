package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.core.MultiTaskHandler;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import ble.protocol.TypeFlags;
import app.dialog.ProgressDialogFragment;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.trip2.SettingChannel;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Waypoints;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** The view to display a navigation view for choosing destinations on the map. */
public final class NavigationRouteView extends LinearLayout implements ScreenController {
    /** Color of name. */
    public final int primaryColor;

    /** Color of address. */
    public final int secondaryColor;

    /** Reference to map functions. */
    public MapController mapController;

    /** Reference to top, left and right function. */
    public FunctionView functionView;

    /** Reference to pause and quit operation. */
    public OperationView operationView;

    /** Whether the map bounds are updated when shown. */
    public boolean boundsFlag;

    /** Type for displaying map. */
    public SettingsCategory type = SettingsCategory.Device;

    // Destination stored for the SC100B
    public Destination selectedDestination;

    // Saved destinations and their working copies
    public ArrayList savedDestinations;
    /**
     * These are final and reused: refresh clears and refills destinationList instead of replacing
     * it.
     */
    public final Destination newDestination = new Destination();
    public final ArrayList destinationList = new ArrayList<>();

    // Screen item
    public DeviceInfo screenItem;

    // Destination histories
    public ArrayList destinationHistories;

    public final FragmentManagerDelegate appContext;
    public final MultiTaskHandler navigationPresenter;

    /** Set when destinations were saved and still have to be written to the device. */
    public boolean pendingSave;

    /** Control item settings */
    public DeviceSettings deviceSetting;

    /** The BC repository. */
    public final BaseController repository;

    // Height of one destination row
    public int destinationItemHeight = 0;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param appContext the app context delegate.
     * @param repository the BC repository.
     */
    public NavigationRouteView(Context context,
                               FragmentManagerDelegate appContext,
                               BaseController repository) {
        // The presenter is created with the caller's delegate and repository; 4 is passed through
        // unchanged.
        super(context);
        new LatLng(Double.NaN, Double.NaN);
        this.appContext = appContext;
        this.repository = repository;
        this.navigationPresenter = new MultiTaskHandler(context, appContext, repository, 4);
        // Colors are resolved once here and reused for every destination row.
        this.primaryColor = ResourceUtil.getColor(getContext(), R.color.black);
        this.secondaryColor = ResourceUtil.getColor(getContext(), R.color.gray);
    }

    /**
     * Undoes the listeners set in onShow. functionView and mapController must already be set, and
     * the layout must be inflated.
     */
    @Override
    public final void release() {
        // Get context
        getContext();

        // Function view
        this.functionView.getButton().setOnClickListener(null);

        // Destination view
        ((Button) this.findViewById(R.id.button_destination)).setOnClickListener(null);

        // Edit button
        ((Button) this.findViewById(R.id.button_edit)).setOnClickListener(null);

        // Remove listeners
        this.mapController.setMapClickListener(null);
        this.mapController.setMapLongClickListener(null);
        this.mapController.setMarkerClickListener(null);
    }

    /**
     * Set action for navigation data.
     *
     * @param xo the data for action.
     */
    @Override
    public final void onPageEvent(Object xo) {
        // Only TextFlag events are handled; any other object is ignored.
        if (xo instanceof TextFlag) {
            // Get response flag
            TextFlag response = (TextFlag) xo;

            // Check listener
            if (response.text.equals(DestinationPlanView.class.getSimpleName())) {
                // Initiate map layout
                initMap();
            }

            // Save the destinations if the flag is enabled
            boolean has_modified = response.enabled;
            // When enabled is false, nothing is written and pendingSave is left unchanged.
            if (has_modified) {
                // Initiate settings store
                final SettingsStore settingsStore = SettingsStore.INSTANCE;

                // Determine BC type
                int device_type = deviceSetting.getDeviceType();
                // Bit 2 is 4. The SC100B and GPS200 checks are independent here, so a type
                // matching both saves both keys.
                boolean use_sc100b = (device_type & 1 << 2) != 0;
                boolean use_gps200 = TypeFlags.isKnownType(device_type);

                // Save destination
                if (use_sc100b) {
                    // Selected destination
                    Destination selectedDestination = this.selectedDestination = newDestination;

                    // Save selected destination to SC100B key
                    SharedPreferences.Editor editor = settingsStore.prefs.edit();
                    AndroidCompatHelper.putBytesPref(editor, "destination_for_sc100b", Destination.toBytes(selectedDestination));
                    editor.commit();
                }

                if (use_gps200) {
                    // Save destination list
                    ArrayList destinations = this.destinationList;
                    // Stored as a string set, so list order is not kept and equal strings collapse
                    // into one entry.
                    HashSet set = SettingsStore.toStringSet(destinations);
                    SharedPreferences.Editor editor = settingsStore.prefs.edit();
                    editor.putStringSet("destination_for_gps200", set);
                    editor.commit();
                }

                // Save destination histories
                ArrayList histories = this.destinationHistories;
                // Histories are saved whenever the flag is set, whatever the device type.
                HashSet historySet = SettingsStore.toStringSet(histories);
                SharedPreferences.Editor historyEditor = settingsStore.prefs.edit();
                historyEditor.putStringSet("destination_histories2", historySet);
                historyEditor.commit();

                // Set flag
                this.pendingSave = true;
            }
        }
    }

    /**
     * Reset initial data
     *
     * @param xo the data to set up.
     */
    @Override
    public final void refresh(Object xo) {
        int index = 0;
        // Check init data
        if (xo instanceof DeviceInfo) {
            // Screen item
            DeviceInfo screenItem = this.screenItem = (DeviceInfo) xo;

            // Use device setting
            this.deviceSetting = new DeviceSettings(screenItem.address, 2);

            // Set flag
            this.pendingSave = false;
        }

        // Load selected destination
        final SettingsStore settingsStore = SettingsStore.INSTANCE;
        byte[] data = AndroidCompatHelper.loadBytesPref(settingsStore.prefs, "destination_for_sc100b");
        // If no bytes are stored, the destination is null; onShow then clears the texts and
        // markers.
        this.selectedDestination = data != null ? Destination.fromBytes(data) : null;

        // Load destinations
        this.savedDestinations = settingsStore.getDestinations();

        // Populate destinations with copies of the saved ones
        ArrayList destinations = this.destinationList;
        // The list is final, so it is cleared before refilling; otherwise entries would build up
        // over repeated refreshes.
        destinations.clear();
        Iterator iterator = this.savedDestinations.iterator();
        // The loop is bounded by size and the iterator advances in step. Null entries are skipped,
        // so the list can be shorter than the saved one. Copies are made so edits do not change
        // the saved objects.
        for (; index < this.savedDestinations.size(); index++) {
            Destination saved;
            if (iterator.hasNext()) {
                saved = (Destination) iterator.next();
            } else {
                saved = null;
            }
            if (saved != null) {
                Destination destination = new Destination();
                Destination.copyFields(saved, destination);
                destinations.add(destination);
            }
        }

        // Load destination histories
        this.destinationHistories = SettingsStore.fromStringSet(
                (HashSet) settingsStore.prefs.getStringSet("destination_histories2", new HashSet<>()));

        // Set flag
        this.boundsFlag = true;
    }

    /**
     * Writes the pending destinations to the device when going back.
     *
     * @param move the direction.
     */
    @Override
    public final void onMove(Direction move) {
        if (move == Direction.Back) {
            getContext();

            // Check pending save data
            if (this.pendingSave) {
                // The flag is cleared before writing, so a second Back does not write again.
                this.pendingSave = false;

                // Get current device state
                DeviceSettings deviceSetting = this.deviceSetting;
                int state;
                // A null setting or an unknown type gives state 0, which matches no branch below,
                // so nothing is written.
                if (deviceSetting == null || !TypeFlags.isKnownType(deviceSetting.getDeviceType())) {
                    state = 0;
                } else {
                    state = RideState.INSTANCE.computeFlags(deviceSetting.deviceId);
                }
                // With the settings flag set, settings are written only if the write flag is also
                // set. Without it, waypoints are sent if that flag is set. Otherwise the write
                // flag shows an error dialog.
                int settingsState = RideState.FLAG_NOT_ACTIVE & state;
                MultiTaskHandler presenter = this.navigationPresenter;
                if (settingsState != 0) {
                    if ((RideState.FLAG_RUNNING & state) != 0) {
                        presenter.showSetError(true, null);
                        return;
                    }
                } else {
                    if ((RideState.FLAG_SELECTED & state) != 0) {
                        Waypoints waypoints = DeviceSettings.buildWaypoints();
                        DestinationViewFactory callback = new DestinationViewFactory(this, 0);

                        // Receiver
                        Context context = (Context) presenter.target;
                        // The receiver is registered before the waypoints are sent, so the reply
                        // is not missed.
                        LocalReceiverManager receiver = new LocalReceiverManager(context, "Activity");
                        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, context.getString(R.string.mes_saving_to_cc), null);
                        // The user cannot dismiss the progress dialog while the write is in
                        // progress.
                        dialog.setCancelable(false);

                        // Show progress dialog.
                        dialog.showNowIn(context, (FragmentManagerDelegate) presenter.listener);

                        // Register receiver for waypoints
                        receiver.register("ACTION_CC_GPS200_WAYPOINTS_WRITE", new MultiRoleHelper(presenter, dialog, callback, receiver, 24));
                        receiver.registerWithSystem();

                        // Send waypoints to BC
                        ((SettingChannel) presenter.owner).sendWaypoints(waypoints);
                        return;
                    }
                    if ((RideState.FLAG_RUNNING & state) != 0) {
                        presenter.showMessage(R.string.mes_set_to_cc_error_type_a, null);
                    }
                }
            }
        }
    }

    /**
     * Show appropriately to types of BC.
     */
    @Override
    public final void setup2() {
        int visible = 0;
        getContext();

        // Function view
        this.functionView.setTitle(R.string.navigation);
        MessageFormat pairFormat = SettingsStore.PAIR_FORMAT;
        TypeFlags.isKnownType(this.deviceSetting.getDeviceType());

        // Back button
        View back_button = this.functionView.getButton();
        // Click ids 0 to 3 are back, destination, edit and the my-location button.
        back_button.setOnClickListener(new NavigationClickListener(this, 0));
        back_button.setBackgroundResource(R.drawable.i11_btn_back);
        // INVISIBLE keeps the button's space in the header.
        this.functionView.getQuickSettingButton().setVisibility(View.INVISIBLE);

        // Destination view
        ((Button) this.findViewById(R.id.button_destination)).setOnClickListener(new NavigationClickListener(this, 1));

        // Edit button
        ((Button) this.findViewById(R.id.button_edit)).setOnClickListener(new NavigationClickListener(this, 2));

        // Set up map listeners
        this.mapController.setMapClickListener(new NoOpMapClickListener());
        this.mapController.setMapLongClickListener(new NoOpMapLongClickListener());
        this.mapController.setMarkerClickListener(new MarkerInfoClickListener());

        // Operation view visibility.
        View operationView = this.operationView;
        // The operation panel is hidden only if it is currently visible.
        if (operationView != null && operationView.getVisibility() == View.VISIBLE) {
            this.operationView.setVisibility(View.INVISIBLE);
        }

        // Check BC type
        boolean use_sc100b = (this.deviceSetting.getDeviceType() & 4) != 0;
        boolean use_gps200 = TypeFlags.isKnownType(this.deviceSetting.getDeviceType());
        TextView text_tag = (TextView) this.findViewById(R.id.text_tag);
        TextView text_address = (TextView) this.findViewById(R.id.text_address);
        View panel = (ViewGroup) this.findViewById(R.id.group_destination);
        ViewUtils.setBackgroundKeepPadding(panel, R.drawable.window);
        ArrayList destinations = this.destinationList;

        // Update SC100B destination
        if (use_sc100b) {
            Destination display = this.selectedDestination;
            if (display != null) {
                text_tag.setText(display.getDisplayName());
                text_address.setText(this.selectedDestination.name);
            } else {
                text_tag.setText(null);
                text_address.setText(null);
            }
        }
        // Update GPS200 destinations
        else if (use_gps200) {
            View scroll_destination = this.findViewById(R.id.scroll_destination);
            if (!destinations.isEmpty()) {
                // Adjust view layout
                panel.setVisibility(View.GONE);
                scroll_destination.setVisibility(View.VISIBLE);

                // At most three rows are visible; more rows scroll
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) scroll_destination.getLayoutParams();
                int itemHeight = this.destinationItemHeight;
                int size = destinations.size();
                int rows = Math.min(size, 3);
                // -2 is WRAP_CONTENT. With 5 rows and an item height of 100, the height is 300 and
                // the scroll bar is on. Up to 3 rows wrap their content. The fixed height relies
                // on setDestinationItemHeight having been called.
                layout.height = size <= 3 ? -2 : itemHeight * rows;
                scroll_destination.setLayoutParams(layout);
                scroll_destination.setScrollbarFadingEnabled(size <= 3);
                scroll_destination.setVerticalScrollBarEnabled(size > 3);

                // Populate destinations
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService("layout_inflater");
                ViewGroup group = (ViewGroup) this.findViewById(R.id.group_scroll);
                // Rows are removed first so showing the page again does not duplicate them.
                group.removeAllViews();
                Iterator iterator = destinations.iterator();
                int next;
                for (int index = 0; index < destinations.size(); index = next) {
                    // Get next destination
                    Destination destination;
                    if (iterator.hasNext()) {
                        destination = (Destination) iterator.next();
                    } else {
                        destination = null;
                    }

                    // Create a view and hide the delete button
                    DestinationItemView itemView = new DestinationItemView(this.getContext(), -1);
                    itemView.getDeleteButton().setVisibility(View.GONE);

                    // Set properties
                    TextView pointTextView = itemView.getPointTextView();
                    Context context = this.getContext();
                    // Point numbers are 1-based: index 0 shows as point 1.
                    next = index + 1;
                    pointTextView.setText(context.getString(R.string.point, Integer.valueOf(next)));
                    TextView tagTextView = itemView.getTagTextView();
                    tagTextView.setText(destination.getDisplayName());
                    tagTextView.setTextColor(this.primaryColor);
                    TextView addressTextView = itemView.getAddressTextView();
                    addressTextView.setText(destination.name);
                    addressTextView.setTextColor(this.secondaryColor);

                    // Add to view group
                    group.addView(itemView);

                    // Set divider
                    if (index < destinations.size() - 1) {
                        View divider = inflater.inflate(R.layout.divider, null);
                        divider.setTag(itemView);
                        group.addView(divider);
                    }
                }
            } else {
                // Adjust view layout
                panel.setVisibility(View.VISIBLE);
                scroll_destination.setVisibility(View.GONE);
            }
        }

        // Update map
        boolean mark_sc100b = (this.deviceSetting.getDeviceType() & 4) != 0;
        boolean mark_gps200 = TypeFlags.isKnownType(this.deviceSetting.getDeviceType());

        // Update SC100B markers
        if (mark_sc100b) {
            Destination display = this.selectedDestination;
            if (display != null) {
                this.mapController.clearDestinationMarkers();
                this.drawDestinationMarker(display);
            } else {
                this.mapController.clearDestinationMarkers();
            }
        }
        // Update GPS200 markers
        else if (mark_gps200) {
            getContext();
            for (Marker marker : (ArrayList<Marker>) this.mapController.destinationMarkers) {
                if (LoopAction.Continue == LoopAction.Break) {
                    break;
                }
            }
            if (!destinations.isEmpty()) {
                // Markers are cleared and then all redrawn, so removed destinations do not leave
                // stale markers.
                this.mapController.clearDestinationMarkers();
                for (Destination destination : (ArrayList<Destination>) destinations) {
                    this.drawDestinationMarker(destination);
                }
            } else {
                this.mapController.clearDestinationMarkers();
            }
        }

        // Update bounds
        if (this.boundsFlag) {
            // boundsFlag is set by refresh and by setBoundsFlag.
            this.mapController.fitRoute();
        }

        // Edit button is only shown for GPS200 with destinations
        boolean has_gps200 = TypeFlags.isKnownType(this.deviceSetting.getDeviceType());
        Button buttonEdit = (Button) this.findViewById(R.id.button_edit);
        // visible is 0, View.VISIBLE; INVISIBLE keeps the button's space.
        buttonEdit.setVisibility(!has_gps200 || destinations.size() <= 0 ? View.INVISIBLE : visible);
    }

    /**
     * Draw the destination marker on the map with the given destination latitude, longitude, name, and address.
     *
     * @param dest the destination to draw on the map.
     */
    public final void drawDestinationMarker(Destination dest) {
        mapController.extendBoundsAndMark(SettingItem.Destination, new LatLng(dest.latitude, dest.longitude), 1.0f, false,
                dest.getDisplayName(), dest.name, null, 10, false);
    }

    /**
     * Initialize layout.
     */
    public final void setupLayout() {
        // Stack children vertically
        setOrientation(VERTICAL);

        // Reserve space for the sensor header
        if (type == SettingsCategory.QuickSetting) {
            // -1 is MATCH_PARENT width; the height comes from the sensor header value.
            addView(new Space(getContext()),
                    new LinearLayout.LayoutParams(-1, this.functionView.getSensorValue(HeaderStyle.Sensors)));
        }

        getResources().getDimensionPixelSize(R.dimen.general_padding_top);

        // Inflate content
        View.inflate(getContext(), R.layout.device_peripheral_cc_navigation_route, this);

        // Other properties
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
    }

    /**
     * Initialize the map in the layout.
     */
    public final void initMap() {
        getContext();

        // MapController
        this.mapController.setMode(R.id.map_navigation);
        // The map view is bound before reset so the reset applies to this layout's map.
        this.mapController.reset();

        // Button size
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.map_bounds_height);

        // Set "My Location" button
        this.mapController.createOverlayButton((FrameLayout) this.findViewById(R.id.map_navigation),
                R.drawable.button_mylocation_rect, buttonWidth, buttonHeight, 0, new NavigationClickListener(this, 3));
    }

    /**
     * Initializes the map when attached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The map is set up on every attach and again when a DestinationPlanView flag arrives in
        // onPageEvent.
        this.initMap();
    }

    /**
     * Stops map tracking when detached.
     */
    @Override
    public final void onDetachedFromWindow() {
        getContext();
        // Tracking stops while the view is still attached, before the superclass detach.
        this.mapController.stopTracking();
        super.onDetachedFromWindow();
    }

    /**
     * Set the destination boundary flag.
     *
     * @param boundsFlag status of bound.
     */
    public void setBoundsFlag(boolean boundsFlag) {
        this.boundsFlag = boundsFlag;
    }

    public void setDestinationItemHeight(int destinationItemHeight) {
        this.destinationItemHeight = destinationItemHeight;
    }

    /**
     * Set the reference to top the left and right function buttons.
     *
     * @param view the function view.
     */
    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    /**
     * Sets the reference to the map controller.
     * This is used to interact with the map.
     *
     * @param controller The map controller to use.
     */
    public void setMapController(MapController controller) {
        this.mapController = controller;
    }

    /**
     * Sets the reference to the panel that displays pause and quit operations.
     *
     * @param view The panel view for operations.
     */
    public void setOperationView(OperationView view) {
        this.operationView = view;
    }

    public void setPostalAddressListView(AddressButtonsView postalAddressListView) {
    }

    public void setSlideView(SlidePanel slideView) {
    }

    /**
     * Sets the type of the map view.
     *
     * @param type The type of the map view.
     */
    public void setType(SettingsCategory type) {
        this.type = type;
    }

}
