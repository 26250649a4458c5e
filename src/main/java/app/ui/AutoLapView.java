/*
 * Auto-lap settings screen where the user picks distance, time or map-point laps and turns auto
 * lap on or off, with changed values pushed to the selected device. setup2 wires the back button,
 * on/off switch, lap-type radio group, interval button and map listeners from SettingsStore
 * values, and release unhooks those same listeners. onAttachedToWindow builds the map locate
 * button and registers a units-changed receiver, which onDetachedFromWindow removes. refresh takes
 * a snapshot of the current AutoLap and, for a device with flag bit 4, asks it for its external
 * display setting. updateLapView switches the visible controls per lap type. sendAutoLapSettings
 * compares the stored settings with the snapshot to decide whether anything must be written before
 * going back.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.broadcast.AndroidCompatHelper;
import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.res.ResourceUtil;
import app.trip2.BaseController;
import app.trip2.DeviceController;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import ble.protocol.TypeFlags;

public final class AutoLapView
    extends LinearLayout
    implements ScreenController
{
    public static final int defaultValue = 0;
    public FunctionView functionView;
    public DispatchReceiver receiver;
    public FragmentManagerDelegate screenHost;
    public MultiTaskHandler connector;
    public DeviceController lapSettings;
    /**
     * Created in onAttachedToWindow, so it can still be null when updateLapView runs; that method
     * checks for null before touching it.
     */
    public Button mapLocateButton;
    /**
     * Marker added over the map by setup2 and shown only for map-point laps; updateLapView uses it
     * without a null check, so setup2 must have run first.
     */
    public View cursorView;
    /**
     * When null, sendAutoLapSettings skips the external display write and falls through to the
     * other device paths.
     */
    public ExternalDisplaySetting displaySetting;
    /**
     * Snapshot taken in refresh; sendAutoLapSettings compares it field by field with the stored
     * settings to detect edits.
     */
    public AutoLap autoLap;
    public boolean visible;
    /**
     * Chooses the mile or km label shown next to the distance value in updateLapView.
     */
    public boolean milesMode;
    public MapController mapController;

    public AutoLapView(Context context) {
        super(context);
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setSlideView(SlidePanel slidePanel) {
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    @Override
    public final void release() {
        // Clears the listeners that setup2 installed, so the switch, radio group, interval button
        // and map stop calling back into this view.
        functionView.getButton().setOnClickListener(null);
        ((SlideSwitch)findViewById(R.id.slide)).setListener(null);
        ((RadioGroup)findViewById(R.id.group_types)).setOnCheckedChangeListener(null);
        ((Button)findViewById(R.id.button_distance_interval)).setOnClickListener(null);
        mapController.setCameraListener(null);
        mapController.setMapClickListener(null);
        mapController.setMapLongClickListener(null);
    }

    @Override
    public final void onPageEvent(Object event) {
    }

    @Override
    public final void refresh(Object event) {
        String selectedAddress;
        int flags;
        ConfirmDialogListener callback;
        RideState rideState;
        MultiTaskHandler helper;
        LocalReceiverManager manager;

        visible = true;
        // Because the snapshot is taken here, any change saved after this point counts as an edit
        // when sendAutoLapSettings runs.
        autoLap = SettingsStore.INSTANCE.getAutoLap();
        rideState = RideState.INSTANCE;
        selectedAddress = rideState.selectedAddress;
        flags = rideState.flags;
        // Only a selected device whose ride-state flags have bit 4 set is queried;
        // sendAutoLapSettings applies the same test before writing the external display setting.
        if (selectedAddress != null &&
            (flags & 4) != 0) {
            callback = new ConfirmDialogListener(this, 0);
            helper = connector;
            // Wait for the external display setting read result, then request it
            manager = new LocalReceiverManager((Context) helper.context, "Activity");
            manager.register("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_READ", new ActionHost(callback, manager, 1));
            // Registration completes before runWhenBound issues the request, so a reply that comes
            // back quickly still reaches the receiver.
            manager.registerWithSystem();
            // The logger service answers resetDevice with the external display setting.
            ((BaseController) helper.device).dispatcher.runWhenBound(service -> service.resetDevice());
        }
    }

    @Override
    public final void onMove(Direction dir) {
        // Only the In direction clears visible; other directions leave it as refresh set it.
        if (dir == Direction.In) {
            visible = false;
        }
    }

    @Override
    public final void setup2() {

        functionView.setTitle(R.string.auto_lap);
        SettingsStore settings = SettingsStore.INSTANCE;

        View btn = functionView.getButton();
        Context context = getContext();
        btn.setOnClickListener(new ActionClickListener6(this, 1));
        btn.setBackgroundResource(R.drawable.i11_btn_back);
        ((TextView)findViewById(R.id.text)).setText(getResources().getString(R.string.auto_lap));
        SlideSwitch slideSwitch = (SlideSwitch)findViewById(R.id.slide);
        // The on/off switch starts from auto_lap_availability, which is false when it was never
        // saved.
        slideSwitch.setChecked(settings.prefs.getBoolean("auto_lap_availability", false));
        slideSwitch.setListener(new ActionHost(this, settings, 12));
        FrameLayout fl = (FrameLayout)findViewById(R.id.map);
        Resources res = getResources();
        int size = res.getDimensionPixelSize(R.dimen.map_cursor_size);
        // The cursor is a square of map_cursor_size pixels, centered in the map frame by
        // Gravity.CENTER.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        int margin = res.getDimensionPixelSize(R.dimen.default_margin);
        layoutParams.gravity = Gravity.CENTER;
        View view = new View(getContext());
        cursorView = view;
        view.setBackgroundResource(R.drawable.cursor);
        fl.addView(view, layoutParams);
        RadioGroup rg = (RadioGroup)findViewById(R.id.group_types);
        // The listener is attached before rg.check below, so the initial selection reaches it just
        // as a user tap would.
        rg.setOnCheckedChangeListener(new SettingsCheckListener(this, settings, 2));
        // Stored types 0, 1 and 2 map to the distance, time and map buttons; any other value
        // leaves selectedId at 0, and check(-1) then clears the selection.
        int buttonType = settings.prefs.getInt("auto_lap_type", 0);
        int selectedId = 0;
        if (buttonType == 0) {
            selectedId = R.id.button_distance;
        } else if (buttonType == 1) {
            selectedId = R.id.button_time;
        } else if (buttonType == 2) {
            selectedId = R.id.button_map;
        }

        rg.check(selectedId != 0 ? selectedId : -1);

        Button distanceButton = (Button)findViewById(R.id.button_distance_interval);
        distanceButton.setOnClickListener(new MultiClickListener(this, rg, 5));

        Drawable bgDrawable = ResourceUtil.getDrawable(context, R.drawable.i05_bar_grayonly_icon);
        bgDrawable.setBounds(0, 0, bgDrawable.getIntrinsicWidth(), bgDrawable.getIntrinsicHeight());
        mapController.setCameraListener(new MapCameraChangeListener(this));
        mapController.setMapClickListener(new MapClickListener(this));
        mapController.setMapLongClickListener(new MapLongClickListener2(this, settings));
    }

    @Override
    public final void onAttachedToWindow() {
        IntentFilter filter;

        super.onAttachedToWindow();
        getContext();
        // Map mode and reset run on every attach, before the overlay button is built on the same
        // frame.
        mapController.setMode(R.id.map);
        mapController.reset();
        FrameLayout fl = (FrameLayout)findViewById(R.id.map);
        int boundsWidth = getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
        int boundsHeight = getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
        // The locate button is rebuilt on each attach; updateLapView shows it only in map mode.
        mapLocateButton = mapController.createOverlayButton(fl, R.drawable.button_mylocation_2, boundsWidth, boundsHeight, 0,
            new ActionClickListener6(this, 0));
        filter = new IntentFilter();
        filter.addAction("ACTION_UNITS_CHANGED");
        // Registered on attach and unregistered in onDetachedFromWindow, which keeps the pair
        // balanced when the view is attached again.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(receiver);
        getContext();
        mapController.stopTracking();
        super.onDetachedFromWindow();
    }

    /**
     * Reconfigures the screen for lap type position, using the same numbering as auto_lap_type: 0
     * distance, 1 time, 2 map. Distance and time show the interval row and hide the marker and
     * locate button, while map hides the row and restores the saved point. Any other position
     * changes nothing.
     */
    public static void updateLapView(AutoLapView activity, int position) {
        ViewGroup parent = (ViewGroup)activity.findViewById(R.id.group_distance_interval);
        Button button = (Button)activity.findViewById(R.id.button_distance_interval);
        TextView textView = (TextView)activity.findViewById(R.id.text_units);
        SettingsStore settings = SettingsStore.INSTANCE;
        int totalSeconds;

        if (position == 0) {
            parent.setVisibility(View.VISIBLE);
            // The stored distance is shown as a bare number, with the unit label chosen by
            // milesMode.
            button.setText("" + settings.getAutoLapDistance());
            textView.setText(activity.milesMode ? R.string.mile : R.string.km);
            activity.mapController.saveTripData();
            if (activity.mapLocateButton != null)
                activity.mapLocateButton.setVisibility(View.INVISIBLE);
            activity.cursorView.setVisibility(View.INVISIBLE);
            return;
        } else if (position == 1) {
            parent.setVisibility(View.VISIBLE);
            // Time is stored as hours times 100 plus minutes, so 130 is shown as " 1:30".
            totalSeconds = settings.getAutoLapTime();
            button.setText(String.format("%2d:%02d", totalSeconds / 100, totalSeconds % 100));
            textView.setText("");
            activity.mapController.saveTripData();
            if (activity.mapLocateButton != null)
                activity.mapLocateButton.setVisibility(View.INVISIBLE);
            activity.cursorView.setVisibility(View.INVISIBLE);
            return;
        } else if (position == 2) {
            parent.setVisibility(View.INVISIBLE);
            activity.mapController.saveLapData();
            if (activity.mapLocateButton != null)
                activity.mapLocateButton.setVisibility(View.VISIBLE);
            activity.cursorView.setVisibility(View.VISIBLE);
            LatLng latLng = settings.getAutoLapLocation();
            // A NaN coordinate means no point was saved, so the camera returns to its last
            // position instead.
            if (!Double.isNaN(latLng.latitude) && !Double.isNaN(latLng.longitude)) {
                MapController mapController = activity.mapController;
                // Zoom defaults to 15 when none is saved. The camera move waits for the map
                // through getMapAsync and is skipped when there is no fragment, while the marker
                // is added right away.
                float zoom = settings.prefs.getFloat("auto_lap_zoom", 15.0F);
                SupportMapFragment mapFragment = mapController.mapFragment;
                if (mapFragment != null) {
                    mapFragment.getMapAsync(new MapReadyCallback4(mapController, latLng, zoom));
                }
                activity.mapController.addMarker(SettingItem.AutoLapGps, latLng);
            } else {
                activity.mapController.moveCameraToLast();
            }
        }
    }

    /**
     * Returns 0 when no device is selected or its stored characteristics report no auto lap;
     * otherwise it returns the ride-state flags computed for that address, which
     * sendAutoLapSettings tests against the RideState flag constants.
     */
    private int getCCStatus() {
        RideState rideState = RideState.INSTANCE;
        String selectedAddress = rideState.selectedAddress;
        if (selectedAddress == null)
            return 0;
        SensorStore2 prefs = SensorStore2.INSTANCE;
        if (TypeFlags.hasNoAutoLap(prefs.getCedsCharacteristics(selectedAddress)))
            return 0;
        return rideState.computeFlags(selectedAddress);
    }

    /**
     * Feature bits of the selected device, or 0 when none is selected; bit 2 gates the
     * computer-setting write in sendAutoLapSettings.
     */
    private long getFeatures() {
        String selectedAddress = RideState.INSTANCE.selectedAddress;
        if (selectedAddress == null)
            return 0;
        SensorStore2 prefs = SensorStore2.INSTANCE;
        return prefs.getFeatures(selectedAddress);
    }

    public final void goBack() {
        ViewFlipper flipper = ViewUtils.getParentFlipper(this);
        Object param = null;
        PageTransitions.showPreviousPage(flipper, param, true, false, false);
    }

    /**
     * Unchanged settings just go back. Otherwise the device status chooses between an error
     * prompt, an external display write, a computer-setting write or a plain return. The prompt
     * and write paths return without calling goBack here.
     */
    public static void sendAutoLapSettings(AutoLapView view) {
        MultiTaskHandler connector;
        SettingsStore settings;
        int status;
        AutoLap autoLap;

        settings = SettingsStore.INSTANCE;
        autoLap = settings.getAutoLap();
        if (autoLap.enabled == view.autoLap.enabled &&
            autoLap.mode == view.autoLap.mode &&
            autoLap.distance == view.autoLap.distance &&
            autoLap.time == view.autoLap.time &&
            autoLap.latitude == view.autoLap.latitude &&
            autoLap.longitude == view.autoLap.longitude) {
            view.goBack();
            return;
        }

        connector = view.connector;
        status = view.getCCStatus();

        // A not-active device that is running gets the set error with true; an idle not-active
        // device falls through to goBack without writing.
        if ((status & RideState.FLAG_NOT_ACTIVE) != 0) {
            if ((status & RideState.FLAG_RUNNING) != 0) {
                final ConfirmDialogListener listener1 = new ConfirmDialogListener(view, 4);
                connector.showSetError(true, listener1);
                return;
            }
        } else if ((status & RideState.FLAG_SELECTED) != 0) {
            final RideState rideState = RideState.INSTANCE;
            final String selectedAddress = rideState.selectedAddress;
            int featureFlags = rideState.flags;
            boolean isSC100B = selectedAddress != null && (featureFlags & 4) != 0;
            if (isSC100B && view.displaySetting != null) {
                int type = settings.prefs.getInt("auto_lap_type", 0);
                // The stored type 0 to 2 is sent as 1 to 3: map type 2 becomes 3, and 3 << 8 gives
                // 0x300, merged in after ~0x300 clears the old bits.
                type++;
                ExternalDisplaySetting setting0 = view.displaySetting;
                setting0.features = 32;
                // Lap type goes into bits 8-9 of the second flag word
                setting0.options = (short) (type << 8 | setting0.options & ~0x300);
                ExternalDisplaySetting setting1 = view.displaySetting;
                final int autoLapDistance = settings.getAutoLapDistance();
                // The stored distance is scaled by 100, and the same number goes into both the
                // metric and imperial fields: 5 becomes 500.
                int distanceMeters = autoLapDistance * 100;
                setting1.autoLapDistanceMetric = distanceMeters;
                setting1.autoLapDistanceImperial = distanceMeters;
                ExternalDisplaySetting setting2 = view.displaySetting;
                int secondsValue = settings.getAutoLapTime();
                int hours = secondsValue / 100;
                int minutes = secondsValue % 100;
                // Hours times 100 plus minutes becomes seconds: 130 is 1 h 30 min, which gives
                // 3600 + 1800 = 5400.
                int totalSeconds = hours * 3600 + minutes * 60;
                setting2.autoLapTime = totalSeconds;
                view.getContext();
                String.format("%04x", Integer.valueOf(setting2.features));
                String.format("%04x", Integer.valueOf(setting2.options));
                ConfirmDialogListener dialogListener1 = new ConfirmDialogListener(view, 1);
                connector.writeExternalDisplaySetting(setting2, dialogListener1);
                return;
            } else if ((view.getFeatures() & 2L) != 0) {
                if (selectedAddress == null) {
                    view.goBack();
                    return;
                } else {
                    // A DeviceSettings for this address with code 2 builds the computer setting 2
                    // payload that is sent.
                    DeviceSettings tempSettings = new DeviceSettings(selectedAddress, 2);
                    connector.writeComputerSetting2(tempSettings.buildComputerSetting2(), new ConfirmDialogListener(view, 2));
                    return;
                }
            }
        } else if ((status & RideState.FLAG_RUNNING) != 0) {
            final ConfirmDialogListener cb1 = new ConfirmDialogListener(view, 4);
            connector.showSetError(false, cb1);
            return;
        }
        view.goBack();
    }
}
