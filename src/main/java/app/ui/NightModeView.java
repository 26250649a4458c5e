/*
 * Shows and edits a cycle computer's night mode settings: a main switch, an adjustment switch the
 * layout may lack, and a start time, end time or lighting time picked through a radio group.
 * refresh loads stored values from DeviceSettings and SharedPreferences into state and draft, then
 * redraws the value for the checked radio button. setup2 wires the listeners and chooses which
 * radio group and buttons are visible from bits of settings.cedsCharacteristics, and release
 * removes those listeners. refresh must run with a DeviceInfo before setup2, getModeGroup or
 * getDisplayValue, since each of them reads settings. Times are held as hours times 100 plus
 * minutes and shown as H:MM.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.ble.SensorStore2;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.res.ResourceUtil;
import ble.protocol.TypeFlags;

/**
 * Night mode settings screen. refresh fills two CounterState copies, state and draft, with the same
 * stored values; the screen reads and displays state.
 */
public final class NightModeView extends LinearLayout implements ScreenController {
    public final MultiTaskHandler actions;
    public final FragmentManagerDelegate deviceLink;
    /**
     * Receives the same values as state in refresh; the display methods in this class read only
     * state.
     */
    public final CounterState draft = new CounterState();
    /**
     * Must be set through setFunctionView before setup2 or release, because both call getButton on
     * it.
     */
    public FunctionView functionBar;
    public ComputerSetting computerSetting;
    /**
     * Set only by refresh from a DeviceInfo; its cedsCharacteristics bits choose the layout
     * variant.
     */
    public DeviceInfo settings;
    /**
     * Rebuilt for settings.address each time refresh receives a DeviceInfo.
     */
    public DeviceSettings settingsStore;
    public final CounterState state = new CounterState();

    public NightModeView(Context context, FragmentManagerDelegate configStore, DeviceSettingsManager settingsManager) {
        super(context);
        this.deviceLink = configStore;
        this.actions = new MultiTaskHandler(context, configStore, settingsManager, 4);
        setup(context);
    }

    /**
     * Maps a radio button id to a mode: either start button gives 0, either end button gives 1,
     * the lighting button gives 2, and any other id gives -1, including the -1 that a group with
     * nothing checked reports.
     */
    public static int modeForButton(int buttonId) {
        if (buttonId != R.id.button_start && buttonId != R.id.button_start2) {
            if (buttonId == R.id.button_end || buttonId == R.id.button_end2) {
                return 1;
            }
            if (buttonId == R.id.button_lighting) {
                return 2;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Inflates the layout into this view itself, so the later findViewById calls search that
     * layout.
     */
    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.device_peripheral_cc_night_mode, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    /**
     * Detaches the listeners set in setup2. The adjustment switch may be missing from the layout,
     * so it is null-checked, while the other views are taken as present.
     */
    @Override
    public final void release() {
        this.functionBar.getButton().setOnClickListener(null);
        ((com.fenmeno.cycling.widget.SlideSwitch) findViewById(R.id.slide)).setListener(null);
        com.fenmeno.cycling.widget.SlideSwitch slideSwitch = (com.fenmeno.cycling.widget.SlideSwitch) findViewById(R.id.slide_adjustment);
        if (slideSwitch != null) slideSwitch.setListener(null);
        ((RadioGroup) getModeGroup()).setOnCheckedChangeListener(null);
        ((Button) findViewById(R.id.button_distance)).setOnClickListener(null);
    }

    @Override
    public final void onPageEvent(Object event) {
    }

    @Override
    public final void refresh(Object data) {
        // Data that is not DeviceInfo keeps the previous settings. The first call must pass
        // DeviceInfo, or settingsStore is still null when it is read below.
        if (data instanceof DeviceInfo) {
            this.settings = (DeviceInfo) data;
            this.settingsStore = new DeviceSettings(this.settings.address, 2);
        }
        // computerSetting is rebuilt on every refresh, even when data keeps the previous settings.
        this.computerSetting = this.settingsStore.buildComputerSetting();

        // Each stored flag and value is copied into both state and draft.
        boolean active = this.settingsStore.hasSwitch(64);
        this.state.active = active;
        this.draft.active = active;

        boolean autoOff = this.settingsStore.hasSwitch(4096);
        this.state.paused = autoOff;
        this.draft.paused = autoOff;

        int startTime = this.settingsStore.getNightModeStartTime();
        this.state.count = startTime;
        this.draft.count = startTime;

        int endTime = this.settingsStore.getNightModeEndTime();
        this.state.index = endTime;
        this.draft.index = endTime;

        // Lighting time is stored per device, 5 by default.
        int limit = SensorStore2.INSTANCE.prefs.getInt(this.settingsStore.deviceId + "-NightModeLightingTime", 5);
        this.state.limit = limit;
        this.draft.limit = limit;

        // The redraw uses whichever radio button is checked now. With none checked the mode is -1,
        // getDisplayValue returns 0, and showValues shows " 0:00".
        RadioGroup modeGroup = (RadioGroup) this.getModeGroup();
        int checkedId = modeGroup.getCheckedRadioButtonId();
        int mode = NightModeView.modeForButton(checkedId);
        int displayValue = this.getDisplayValue(mode);
        this.showValues(mode, displayValue);
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void setup2() {
        View backButton = this.functionBar.getButton();
        backButton.setOnClickListener(new ClickDispatcher(this, 17));
        backButton.setBackgroundResource(R.drawable.i11_btn_back);
        this.functionBar.setTitle(R.string.night_mode);

        TextView title = (TextView) findViewById(R.id.text);
        title.setText(this.getResources().getString(R.string.night_mode));

        // Switch positions come from state, so refresh must have filled it first.
        com.fenmeno.cycling.widget.SlideSwitch mainSwitch = (com.fenmeno.cycling.widget.SlideSwitch) findViewById(R.id.slide);
        mainSwitch.setListener(new ChoiceListener(this, 1));
        mainSwitch.setChecked(this.state.active);

        com.fenmeno.cycling.widget.SlideSwitch adjustSwitch = (com.fenmeno.cycling.widget.SlideSwitch) findViewById(R.id.slide_adjustment);
        if (adjustSwitch != null) {
            adjustSwitch.setListener(new ChoiceListener(this, 2));
            adjustSwitch.setChecked(this.state.paused);
        }

        // Bit 8, or the bit tested by isBit40Set, shows group_times; otherwise group_times2 is
        // shown. getModeGroup uses the same rule.
        boolean hasDualChoice = (this.settings.cedsCharacteristics & 8) != 0;
        boolean trailingBit40 = TypeFlags.isBit40Set(this.settings.cedsCharacteristics);
        RadioGroup dualGroup = (RadioGroup) findViewById(R.id.group_times);
        RadioGroup altGroup = (RadioGroup) findViewById(R.id.group_times2);

        if (hasDualChoice || trailingBit40) {
            dualGroup.setVisibility(VISIBLE);
            altGroup.setVisibility(GONE);
        } else {
            dualGroup.setVisibility(GONE);
            altGroup.setVisibility(VISIBLE);
        }

        RadioGroup modeGroup = (RadioGroup) getModeGroup();
        // The listener is attached before check, so when check below changes the selection,
        // OptionCheckListener is notified of it.
        modeGroup.setOnCheckedChangeListener(new OptionCheckListener(this, 7));

        // With bit 8 or bit 40 set, the first button of group_times is checked; otherwise the
        // first button of group_times2 is checked.
        boolean defaultFirstOption = (this.settings.cedsCharacteristics & 8) != 0 || TypeFlags.isBit40Set(this.settings.cedsCharacteristics);
        modeGroup.check(defaultFirstOption ? R.id.button_start : R.id.button_start2);

        boolean hasFourthOption = (this.settings.cedsCharacteristics & 8) != 0 || TypeFlags.isBit40Set(this.settings.cedsCharacteristics);
        boolean hasAdjustment = TypeFlags.isBit80Set(this.settings.cedsCharacteristics);
        RadioButton thirdButton = (RadioButton) modeGroup.findViewById(R.id.button_end);
        RadioButton fourthButton = (RadioButton) modeGroup.findViewById(R.id.button_lighting);
        LinearLayout adjustGroup = (LinearLayout) findViewById(R.id.group_adjustment);

        // If the layout has no lighting button, the adjustment group keeps its inflated
        // visibility. When the lighting button is hidden, the end button takes its background, and
        // the adjustment group shows only if isBit80Set holds.
        if (fourthButton != null) {
            if (hasFourthOption) {
                fourthButton.setVisibility(VISIBLE);
                adjustGroup.setVisibility(VISIBLE);
            } else {
                fourthButton.setVisibility(GONE);
                thirdButton.setBackground(fourthButton.getBackground());
                adjustGroup.setVisibility(hasAdjustment ? VISIBLE : GONE);
            }
        }

        Button distanceButton = (Button) findViewById(R.id.button_distance);
        // MultiClickListener receives the radio group that is live for this device.
        distanceButton.setOnClickListener(new MultiClickListener(this, modeGroup, 3));
    }

    /**
     * Navigates back to the previous page of the nearest parent ViewFlipper found by ViewUtils.
     */
    public final void saveSettings() {
        android.widget.ViewFlipper backTarget = ViewUtils.getParentFlipper(this);
        PageTransitions.showPreviousPage(backTarget, null, false, false, false);
    }

    /**
     * Returns group_times when cedsCharacteristics has bit 8 or passes isBit40Set, else
     * group_times2. For example, a value of 8 picks group_times.
     */
    public final View getModeGroup() {
        int wheelCapabilities = this.settings.cedsCharacteristics;
        boolean hasMode = (wheelCapabilities & 8) != 0;
        boolean hasAlternate = TypeFlags.isBit40Set(wheelCapabilities);
        return this.findViewById((hasMode || hasAlternate) ? R.id.group_times : R.id.group_times2);
    }

    /**
     * Returns the start time for mode 0, the end time for mode 1, the lighting limit for mode 2,
     * and 0 for any other mode. When isAdjustmentEnabled is true, start and end come from
     * DeviceSettings.computeSunTimes instead of the stored times, while the limit still comes from
     * state.
     */
    public final int getDisplayValue(int mode) {
        int displayValue = 0;
        int startTime = this.state.count;
        int endTime = this.state.index;
        if (this.isAdjustmentEnabled()) {
            int[] sunTimes = DeviceSettings.computeSunTimes();
            startTime = sunTimes[0];
            endTime = sunTimes[1];
        }
        if (mode == 0) {
            displayValue = startTime;
        } else if (mode == 1) {
            displayValue = endTime;
        } else if (mode == 2) {
            displayValue = this.state.limit;
        }
        return displayValue;
    }

    /**
     * True only when the adjustment group exists, is visible and state.paused is set. A hidden or
     * absent group gives false whatever the stored flag is.
     */
    public final boolean isAdjustmentEnabled() {
        LinearLayout adjustGroup = (LinearLayout) findViewById(R.id.group_adjustment);
        if (adjustGroup != null && adjustGroup.getVisibility() == VISIBLE) {
            return this.state.paused;
        }
        return false;
    }

    public final void showValues(int mode, int value) {
        com.fenmeno.cycling.widget.SlideSwitch slideSwitch = (com.fenmeno.cycling.widget.SlideSwitch) findViewById(R.id.slide);
        // Every redraw also resyncs the main switch with state.active.
        slideSwitch.setChecked(this.state.active);

        TextView units = (TextView) findViewById(R.id.text_units);
        units.setText(mode == 2 && value > 0 ? this.getContext().getString(R.string.sec) : "");

        TextView valueText = (TextView) findViewById(R.id.button_distance);
        // Mode 2 shows seconds: 5 gives " 5" with the sec unit, and 0 gives the always-lighting
        // text with no unit.
        if (mode == 2) {
            String formatted = String.format("%2d", value);
            if (value == 0) formatted = this.getContext().getString(R.string.always_lighting);
            valueText.setText(formatted);
        } else {
            // Other modes split the value into hours and minutes, so 2130 gives "21:30" and 730
            // gives " 7:30".
            valueText.setText(String.format("%2d:%02d", value / 100, value % 100));
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView fv) {
        this.functionBar = fv;
    }
}
