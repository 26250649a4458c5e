/*
 * Builds the altitude preset page: an on/off switch, three radio buttons bound to stored
 * RideMetrics presets, a name field, an altitude button and a map with a cursor centred over it.
 * The host must call setFunctionView and setMapController before setup2 and onAttachedToWindow,
 * because both use those fields without null checks. refresh copies the stored presets into the
 * local array, and savePresetAltitude converts the altitude button's number into both metres and
 * feet and passes the stored array to a PresetSaveCallback once the map is ready. release detaches
 * the listeners set in setup2, and onDetachedFromWindow unregisters the receiver added in
 * onAttachedToWindow.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.NickNameWatcher;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.google.android.gms.maps.SupportMapFragment;

import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.DispatchReceiver;
import app.res.ResourceUtil;
import app.core.MultiTaskHandler;
import app.core2.EllipsizeListener;
import app.core2.ViewUtils;
import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import ble.protocol.TypeFlags;
import app.preset.PresetSaveCallback;
import app.trip.TextInputFilter;
import app.trip2.BaseController;
import app.trip2.RideMetrics;
import app.trip2.RideState;
import app.trip2.SettingsStore;

import java.lang.reflect.Field;

public final class AltitudePresetView extends LinearLayout implements ScreenController {
    public final Button altitudeButton;
    /**
     * Set by refresh and cleared when onMove receives Direction.In.
     */
    public boolean bound;
    public final BaseController controller;
    /**
     * Cleared by refresh. savePresetAltitude sets it on every call, even when no preset is checked
     * and nothing is saved.
     */
    public boolean dirty;
    /**
     * True when the stored units equal 1. It is read once in the constructor and decides which
     * RideMetrics field the altitude button shows and how typed numbers are converted.
     */
    public boolean feetUnits;
    public FunctionView functionView;
    public MapController mapController;
    public final FragmentManagerDelegate dataSource;
    public final TextInputFilter presetNameFilter = new TextInputFilter();
    /**
     * The single name filter is wrapped in this array and applied to the preset name field in
     * setup2.
     */
    public final InputFilter[] nameFilters = {presetNameFilter};
    /**
     * Local copy of the three presets. The constructor fills it with new objects, and refresh
     * overwrites them field by field. Its length of 3 matches the indices 0 to 2 that
     * presetIndexOf returns.
     */
    public final RideMetrics[] presets = new RideMetrics[3];
    public boolean presetAvailable;
    /**
     * Listens for ACTION_UNITS_CHANGED only while the view is attached to a window.
     */
    public final DispatchReceiver unitsReceiver = new DispatchReceiver(this, 24);
    public final NickNameWatcher nameWatcher = new NickNameWatcher(this, 4);
    public final MultiTaskHandler presetPicker;

    public static void savePresetAltitude(AltitudePresetView altitudePresetView) {
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        // The edit goes into the array returned by SettingsStore, not into the local presets copy.
        RideMetrics[] presets = settingsStore.getPresets();
        altitudePresetView.dirty = true;
        // A result of -1 means no radio button is checked, and then nothing is saved.
        int presetIndexOf = presetIndexOf(((RadioGroup) altitudePresetView.findViewById(R.id.group_presets)).getCheckedRadioButtonId());
        if (presetIndexOf >= 0) {
            float f = 0.0f;
            try {
                // Empty or non-numeric text leaves f at 0. The text is parsed as an integer, so
                // "12.5" also gives 0.
                f = Integer.parseInt(altitudePresetView.altitudeButton.getText().toString());
            } catch (NumberFormatException unused) {
            }
            RideMetrics rideMetrics = presets[presetIndexOf];
            // first holds metres and last holds feet. Entering 1000 in feet stores 304.8 and 1000,
            // while 1000 in metres stores 1000 and about 3280.84.
            if (altitudePresetView.feetUnits) {
                rideMetrics.first = f * 0.3048f;
                rideMetrics.last = f;
            } else {
                rideMetrics.first = f;
                rideMetrics.last = f / 0.3048f;
            }
            MapController mapController = altitudePresetView.mapController;
            PresetSaveCallback callback = new PresetSaveCallback(altitudePresetView, presets, presetIndexOf, settingsStore);
            SupportMapFragment mapFragment = mapController.mapFragment;
            // Without a map fragment the callback is never run.
            if (mapFragment != null) {
                mapFragment.getMapAsync(new MapReadyForwarder(callback, 3));
            }
        }
    }

    /**
     * Gives other classes in the package access to the private getCCStatus.
     */
    public static int ccStatusOf(AltitudePresetView altitudePresetView) {
        return altitudePresetView.getCCStatus();
    }

    public AltitudePresetView(Context context, FragmentManagerDelegate dataSource, BaseController baseController) {
        super(context);
        this.dataSource = dataSource;
        this.controller = baseController;
        this.presetPicker = new MultiTaskHandler(context, dataSource, baseController, 4);
        // 1 is LinearLayout.VERTICAL.
        setOrientation(1);
        View.inflate(getContext(), R.layout.general_altitude_preset, this);
        this.feetUnits = SettingsStore.INSTANCE.getUnits() == 1;
        this.altitudeButton = (Button) findViewById(R.id.button_altitude);
        // Each slot gets its own RideMetrics, so refresh can copy into it without a null check.
        int i = 0;
        while (true) {
            RideMetrics[] rideMetricsArr = this.presets;
            if (i >= rideMetricsArr.length) {
                return;
            }
            rideMetricsArr[i] = new RideMetrics();
            i++;
        }
    }

    // Status flags of the selected cycle computer, or 0 when none is selected or supported.
    private int getCCStatus() {
        RideState rideState = RideState.INSTANCE;
        String str = rideState.selectedAddress;
        if (str == null) {
            return 0;
        }
        // Support is decided by the characteristics stored for the address. An unknown type
        // returns 0 without asking RideState.
        if (TypeFlags.isKnownType(SensorStore2.INSTANCE.getCedsCharacteristics(str))) {
            return rideState.computeFlags(str);
        }
        return 0;
    }

    private int getCheckedPresetId() {
        return presetIndexOf(((RadioGroup) findViewById(R.id.group_presets)).getCheckedRadioButtonId());
    }

    /**
     * Maps the three radio ids to 0, 1 and 2. Any other id, including the -1 a RadioGroup reports
     * when nothing is checked, maps to -1.
     */
    public static int presetIndexOf(int i) {
        if (i == R.id.button_preset1) {
            return 0;
        }
        if (i == R.id.button_preset2) {
            return 1;
        }
        return i == R.id.button_preset3 ? 2 : -1;
    }

    @Override
    public final void release() {
        // Detaches the listeners that setup2 attached, so none fire after release. The keyboard is
        // hidden through the name field's window token.
        this.functionView.getButton().setOnClickListener(null);
        ((SlideSwitch) findViewById(R.id.slide)).setListener(null);
        ((RadioGroup) findViewById(R.id.group_presets)).setOnCheckedChangeListener(null);
        EditText editText = (EditText) findViewById(R.id.edit_preset_name);
        editText.removeTextChangedListener(this.nameWatcher);
        AndroidCompatHelper.hideKeyboard(getContext(), editText.getWindowToken());
        this.altitudeButton.setOnClickListener(null);
        this.mapController.setCameraListener(null);
        this.mapController.setMapClickListener(null);
        this.mapController.setMapLongClickListener(null);
    }

    @Override
    public final void onPageEvent(Object obj) {
    }

    @Override
    public final void refresh(Object obj) {
        // Copies the six fields one by one, so the objects created in the constructor stay in
        // place.
        this.bound = true;
        int i = 0;
        this.dirty = false;
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        // The availability flag defaults to false when the preference has never been written.
        this.presetAvailable = settingsStore.prefs.getBoolean("preset_availability", false);
        RideMetrics[] presets = settingsStore.getPresets();
        while (true) {
            RideMetrics[] rideMetricsArr = this.presets;
            if (i >= rideMetricsArr.length) {
                return;
            }
            RideMetrics rideMetrics = presets[i];
            RideMetrics rideMetrics2 = rideMetricsArr[i];
            rideMetrics2.label = rideMetrics.label;
            rideMetrics2.minValue = rideMetrics.minValue;
            rideMetrics2.maxValue = rideMetrics.maxValue;
            rideMetrics2.average = rideMetrics.average;
            rideMetrics2.first = rideMetrics.first;
            rideMetrics2.last = rideMetrics.last;
            i++;
        }
    }

    @Override
    public final void onMove(Direction direction) {
        if (direction == Direction.In) {
            this.bound = false;
        }
    }

    @Override
    public final void setup2() {
        // Sets up the page from SettingsStore. The function button gets the back icon and
        // ActionClickListener4 kind 1, and the altitude button gets kind 2.
        Button button = this.altitudeButton;
        this.functionView.setTitle(R.string.altitude_preset);
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        View button2 = this.functionView.getButton();
        button2.setOnClickListener(new ActionClickListener4(this, 1));
        button2.setBackgroundResource(R.drawable.i11_btn_back);
        ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.altitude_preset));
        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide);
        slideSwitch.setChecked(settingsStore.prefs.getBoolean("preset_availability", false));
        // The switch starts from preset_availability, which defaults to false, and its changes go
        // through PreferenceToggleListener kind 0.
        slideSwitch.setListener(new PreferenceToggleListener(settingsStore, 0));
        RideMetrics[] presets = settingsStore.getPresets();
        RadioButton radioButton = (RadioButton) findViewById(R.id.button_preset1);
        String str = presets[0].label;
        radioButton.setText(str);
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        Field field = ViewUtils.cachedTextLineField;
        // Each radio button gets an EllipsizeListener with its full label. It is hooked to the
        // view tree so that it runs after layout passes.
        radioButton.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(radioButton, str, 0.0f));
        RadioButton radioButton2 = (RadioButton) findViewById(R.id.button_preset2);
        String str2 = presets[1].label;
        radioButton2.setText(str2);
        radioButton2.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(radioButton2, str2, 0.0f));
        RadioButton radioButton3 = (RadioButton) findViewById(R.id.button_preset3);
        String str3 = presets[2].label;
        radioButton3.setText(str3);
        radioButton3.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(radioButton3, str3, 0.0f));
        ((TextView) findViewById(R.id.text_units)).setText(this.feetUnits ? R.string.feet : R.string.m);
        EditText editText = (EditText) findViewById(R.id.edit_preset_name);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group_presets);
        // The listener is attached before check() below, so the initial selection also reaches
        // PresetCheckedListener.
        radioGroup.setOnCheckedChangeListener(new PresetCheckedListener(this, settingsStore, editText));
        int presetNumber = settingsStore.prefs.getInt("preset_number", 0);
        // preset_number 0, 1 or 2 checks preset1, preset2 or preset3. Any other number checks -1,
        // which clears the group.
        radioGroup.check(presetNumber != 0 ? presetNumber != 1 ? presetNumber != 2 ? -1 : R.id.button_preset3 : R.id.button_preset2 : R.id.button_preset1);
        // The filters are set before setText, so the stored name also passes through them.
        editText.setFilters(nameFilters);
        editText.setText(presets[presetNumber].label);
        // The watcher is added after setText, so loading the stored name does not trigger it.
        editText.addTextChangedListener(this.nameWatcher);
        button.setOnClickListener(new ActionClickListener4(this, 2));
        RideMetrics rideMetrics = presets[presetNumber];
        // Shows feet (last) or metres (first), cut toward zero. For example, 304.8 shows as 304.
        button.setText(String.valueOf((int) (this.feetUnits ? rideMetrics.last : rideMetrics.first)));
        Drawable drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The three map listeners set here are removed again in release.
        this.mapController.setCameraListener(new AltitudeCameraListener2(this));
        this.mapController.setMapClickListener(new AltitudeMapClickListener2(this));
        this.mapController.setMapLongClickListener(new MapLongClickListener(this));
        // A square cursor of map_cursor_size is centred over the map frame; gravity 17 is
        // Gravity.CENTER.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.map);
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.map_cursor_size);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize);
        int dimensionPixelSize2 = getResources().getDimensionPixelSize(R.dimen.default_margin);
        layoutParams.gravity = 17;
        View view = new View(getContext());
        view.setBackgroundResource(R.drawable.cursor);
        frameLayout.addView(view, layoutParams);
    }

    public final void goBack() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, true, false, false);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext();
        // The map is set up again on every attach, and a my-location overlay button sized by
        // map_bounds is added with ActionClickListener4 kind 0.
        this.mapController.setMode(R.id.map);
        this.mapController.reset();
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
        int dimensionPixelSize2 = getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
        this.mapController.createOverlayButton((FrameLayout) findViewById(R.id.map), R.drawable.button_mylocation_2, dimensionPixelSize, dimensionPixelSize2, 0, new ActionClickListener4(this, 0));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UNITS_CHANGED");
        // Paired with the unregister in onDetachedFromWindow, so unit changes are heard only while
        // the view is attached.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.unitsReceiver, intentFilter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.unitsReceiver);
        getContext();
        // Map tracking stops before the superclass detach runs.
        this.mapController.stopTracking();
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void setSlideView(SlidePanel slidePanel) {
    }
}
