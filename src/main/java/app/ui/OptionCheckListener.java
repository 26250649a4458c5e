/*
 * One radio-group listener class serves many settings views; the mode picks which container type
 * it casts to and which branch runs. Most branches redraw a check-mark drawable on each button of
 * the group. They then store the choice in a field of the container, in a shared store, or in
 * device settings. Mode 0 flips a FlipperPanel by one page without animation. Modes 1 to 11 handle
 * the various settings views. Any other mode drives the tab switch of a TripGraphView. The
 * container must be of the type its mode expects, or the cast throws ClassCastException.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.trip2.DeviceSettings;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.GraphView;
import com.fenmeno.cycling.widget.ShrinkedTextView;

public final class OptionCheckListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Values 0 to 11 select a dedicated branch. Any other value falls to the default branch, which
     * treats the container as a TripGraphView.
     */
    public final int mode;
    public final LinearLayout container;

    public OptionCheckListener(LinearLayout layout, int mode) {
        this.mode = mode;
        this.container = layout;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // These locals are shared by several branches. languageIndex keeps its starting 2 in mode
        // 6 when the full button is checked. flag is always true, so "!x ? false : flag" reduces
        // to x. extra stays 0 except in the Di2 tab, where it is overwritten.
        int languageIndex = 2;
        boolean flag = true;
        int extra = 0;
        LinearLayout container = this.container;
        switch (mode) {
            case 0:
                {
                    // Page index for the pressed button: graph, list, calendar
                    int target;
                    // Maps the pressed button to a page: graph is 0, list is 1, calendar is 2. Any
                    // other id also falls back to page 0.
                    if (checkedId != R.id.button_graph) {
                        if (checkedId == R.id.button_list) {
                            target = 1;
                        } else if (checkedId == R.id.button_calendar) {
                            target = 2;
                        } else {
                            target = 0;
                        }
                    } else {
                        target = 0;
                    }
                    // The listener acts only if the reported button really is checked. If the
                    // flipper already shows the target, nothing happens.
                    if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
                        FlipperPanel panel = (FlipperPanel) container;
                        int displayedChild = panel.viewFlipper.getDisplayedChild();
                        if (displayedChild != target) {
                            // The three pages wrap around, so step backwards or forwards to the target
                            int nextChild = displayedChild == 2 ? 0 : displayedChild + 1;
                            if ((displayedChild == 0 ? 2 : displayedChild - 1) == target) {
                                ViewFlipper flipper = panel.viewFlipper;
                                if (flipper != null) {
                                    int childCount = flipper.getChildCount();
                                    View current;
                                    View adjacent;
                                    // An empty flipper gives null views, so both instanceof checks
                                    // fail and only the flip runs.
                                    if (childCount > 0) {
                                        int index = flipper.getDisplayedChild();
                                        current = flipper.getChildAt(index);
                                        int prevIndex = index - 1;
                                        // Wraps the previous index. With index 0 and 3 children it
                                        // selects child 2, the page showPrevious will display.
                                        adjacent = flipper.getChildAt(prevIndex < 0 ? prevIndex + childCount : prevIndex);
                                    } else {
                                        adjacent = null;
                                        current = null;
                                    }
                                    // The page being left is disabled and released, and the
                                    // incoming page is dispatched a Call, both before the flip.
                                    if (current instanceof ScreenController) {
                                        current.setEnabled(false);
                                        ((ScreenController) current).release();
                                    }
                                    if (adjacent instanceof ScreenController) {
                                        PageTransitions.dispatchToPage(adjacent, CallResultType.Call, null);
                                    }
                                    // Clearing both animations makes the page change instant.
                                    flipper.setInAnimation(null);
                                    flipper.setOutAnimation(null);
                                    flipper.showPrevious();
                                }
                            } else if (nextChild == target) {
                                ViewFlipper flipper = panel.viewFlipper;
                                if (flipper != null) {
                                    int childCount = flipper.getChildCount();
                                    View current;
                                    View adjacent;
                                    if (childCount > 0) {
                                        int index = flipper.getDisplayedChild();
                                        current = flipper.getChildAt(index);
                                        // Modulo wraps to the first child. With index 2 and 3
                                        // children it selects child 0, the page showNext will
                                        // display.
                                        adjacent = flipper.getChildAt((index + 1) % childCount);
                                    } else {
                                        adjacent = null;
                                        current = null;
                                    }
                                    if (current instanceof ScreenController) {
                                        current.setEnabled(false);
                                        ((ScreenController) current).release();
                                    }
                                    if (adjacent instanceof ScreenController) {
                                        PageTransitions.dispatchToPage(adjacent, CallResultType.Call, null);
                                    }
                                    flipper.setInAnimation(null);
                                    flipper.setOutAnimation(null);
                                    flipper.showNext();
                                }
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    AvrPowerTimeRadioGroup radio = (AvrPowerTimeRadioGroup) container;
                    RadioButton sec3Button = (RadioButton) radio.findViewById(R.id.button_sec3);
                    RadioButton sec5Button = (RadioButton) radio.findViewById(R.id.button_sec5);
                    RadioButton sec10Button = (RadioButton) radio.findViewById(R.id.button_sec10);
                    RadioButton sec30Button = (RadioButton) radio.findViewById(R.id.button_sec30);
                    RadioButton sec60Button = (RadioButton) radio.findViewById(R.id.button_sec60);
                    // Stores the averaging period named by the button: 3, 5, 10, 30 or 60. An
                    // unknown id leaves the previous value.
                    if (checkedId == R.id.button_sec3) {
                        radio.avrPowerTime = 3;
                    } else if (checkedId == R.id.button_sec5) {
                        radio.avrPowerTime = 5;
                    } else if (checkedId == R.id.button_sec10) {
                        radio.avrPowerTime = 10;
                    } else if (checkedId == R.id.button_sec30) {
                        radio.avrPowerTime = 30;
                    } else if (checkedId == R.id.button_sec60) {
                        radio.avrPowerTime = 60;
                    }
                    // The drawable goes in the right-hand slot; resource 0 removes it. So only the
                    // checked button shows the balloon check mark. The other branches use this
                    // same pattern.
                    sec3Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            sec3Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    sec5Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            sec5Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    sec10Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            sec10Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    sec30Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            sec30Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    sec60Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            sec60Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    return;
                }
            case 2:
                {
                    ClockFormatView clockFormat = (ClockFormatView) container;
                    RadioButton h12Button = (RadioButton) clockFormat.findViewById(R.id.button_12h);
                    RadioButton h24Button = (RadioButton) clockFormat.findViewById(R.id.button_24h);
                    h12Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            h12Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    h24Button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            h24Button.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    // The check marks are redrawn first; then 12h sets use12Hour to true and 24h
                    // sets it to false.
                    if (checkedId == R.id.button_12h) {
                        clockFormat.use12Hour = true;
                    } else if (checkedId == R.id.button_24h) {
                        clockFormat.use12Hour = false;
                    }
                    return;
                }
            case 3:
                {
                    MdDisplayCustomView unitView = (MdDisplayCustomView) container;
                    RadioButton clockButton = (RadioButton) unitView.findViewById(R.id.button_clock);
                    RadioButton distanceButton = (RadioButton) unitView.findViewById(R.id.button_distance);
                    RadioButton elapsedButton = (RadioButton) unitView.findViewById(R.id.button_elapsed_time);
                    clockButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            clockButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    distanceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            distanceButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    elapsedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            elapsedButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    // Clock, distance and elapsed time store 1, 2 and 3. Any other id leaves the
                    // stored value unchanged.
                    if (checkedId == R.id.button_clock) {
                        unitView.settings.value = 1;
                    } else if (checkedId == R.id.button_distance) {
                        unitView.settings.value = 2;
                    } else if (checkedId == R.id.button_elapsed_time) {
                        unitView.settings.value = 3;
                    }
                    return;
                }
            case 4:
                {
                    SensorSelectView sensorSelect = (SensorSelectView) container;
                    RadioButton speedButton = (RadioButton) sensorSelect.findViewById(R.id.button_speed);
                    RadioButton heartRateButton = (RadioButton) sensorSelect.findViewById(R.id.button_heart_rate);
                    RadioButton cadenceButton = (RadioButton) sensorSelect.findViewById(R.id.button_cadence);
                    speedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            speedButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    // Each button is enabled only if its bit is set in sensorMask: 1 for speed, 8
                    // for heart rate, 2 for cadence. A disabled button gets tint Integer.MIN_VALUE
                    // and an enabled one gets 0; extra is still 0 here. For example, a mask of 9
                    // enables speed and heart rate and greys out cadence.
                    speedButton.setEnabled((sensorSelect.sensorMask & 1) != 0);
                    ViewUtils.tintBackground(speedButton, (sensorSelect.sensorMask & 1) != 0 ? 0 : Integer.MIN_VALUE);
                    heartRateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            heartRateButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    heartRateButton.setEnabled((sensorSelect.sensorMask & 8) != 0);
                    ViewUtils.tintBackground(heartRateButton, (sensorSelect.sensorMask & 8) != 0 ? 0 : Integer.MIN_VALUE);
                    cadenceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            cadenceButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    cadenceButton.setEnabled((sensorSelect.sensorMask & 2) != 0);
                    ViewUtils.tintBackground(cadenceButton, (sensorSelect.sensorMask & 2) == 0 ? Integer.MIN_VALUE : extra);
                    // The stored codes do not follow the mask bits: speed is 1, heart rate is 3,
                    // cadence is 2.
                    if (checkedId == R.id.button_speed) {
                        sensorSelect.sensorSet.value = 1;
                    } else if (checkedId == R.id.button_heart_rate) {
                        sensorSelect.sensorSet.value = 3;
                    } else if (checkedId == R.id.button_cadence) {
                        sensorSelect.sensorSet.value = 2;
                    }
                    return;
                }
            case 5:
                {
                    ExternalDisplayView externalDisplay = (ExternalDisplayView) container;
                    RadioButton shortButton = (RadioButton) externalDisplay.findViewById(R.id.button_short);
                    RadioButton fullButton = (RadioButton) externalDisplay.findViewById(R.id.button_full);
                    DeviceSettings settings = externalDisplay.settingsModel;
                    // Switch 2048 is turned on exactly when the short button is checked.
                    // getClass() throws NullPointerException if settingsModel is null.
                    boolean checked = shortButton.isChecked();
                    settings.getClass();
                    settings.setSwitch(2048, !checked ? false : flag);
                    shortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            shortButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    fullButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            fullButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    return;
                }
            case 6:
                {
                    DisplaySettingView displaySetting = (DisplaySettingView) container;
                    RadioButton languageButton = (RadioButton) displaySetting.findViewById(R.id.button_language);
                    RadioButton shortButton = (RadioButton) displaySetting.findViewById(R.id.button_short);
                    RadioButton fullButton = (RadioButton) displaySetting.findViewById(R.id.button_full);
                    // Reads the group's current checked id instead of checkedId. Language gives
                    // index 0 and short gives 1. Full leaves it at 2, and any other id (including
                    // none, -1) gives 0.
                    int checkedRadioButtonId = group.getCheckedRadioButtonId();
                    if (checkedRadioButtonId != R.id.button_language) {
                        if (checkedRadioButtonId == R.id.button_short) {
                            languageIndex = 1;
                        } else if (checkedRadioButtonId != R.id.button_full) {
                            languageIndex = 0;
                        }
                    } else {
                        languageIndex = 0;
                    }
                    DeviceSettings languageSettings = displaySetting.settings;
                    // Two flags come from one index. The language preference is 1 only for index
                    // 0, and switch 2048 is on only for index 1. For example, with full checked,
                    // index 2 gives language 0 and the switch off.
                    int languageValue = languageIndex == 0 ? 1 : 0;
                    languageSettings.getClass();
                    SensorStore2 sensorStore = SensorStore2.INSTANCE;
                    SharedPreferences prefs = sensorStore.prefs;
                    String languageKey = languageSettings.deviceId;
                    // Only stored for devices that are already registered
                    if (prefs.getString(languageKey, null) != null) {
                        SharedPreferences.Editor editor = sensorStore.prefs.edit();
                        editor.putInt(languageKey + "-Language", languageValue);
                        editor.commit();
                    }
                    DeviceSettings fullSettings = displaySetting.settings;
                    int fullValue = languageIndex == 1 ? 1 : 0;
                    fullSettings.getClass();
                    fullSettings.setSwitch(2048, fullValue != 1 ? false : flag);
                    languageButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            languageButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    shortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            shortButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    fullButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            fullButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    return;
                }
            case 7:
                {
                    NightModeView nightMode = (NightModeView) container;
                    // Reacts only when the reported button is checked. Button mode 2 shows the
                    // stored limit. Mode 0 shows count and any other mode shows index.
                    int buttonMode = NightModeView.modeForButton(checkedId);
                    if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
                        if (buttonMode == 2) {
                            nightMode.showValues(buttonMode, nightMode.state.limit);
                        } else {
                            CounterState rideState = nightMode.state;
                            int count = rideState.count;
                            int index = rideState.index;
                            // With adjustment enabled, computeSunTimes replaces count and index
                            // with its first two values before one is shown.
                            if (nightMode.isAdjustmentEnabled()) {
                                int[] values = DeviceSettings.computeSunTimes();
                                count = values[0];
                                index = values[1];
                            }
                            nightMode.showValues(buttonMode, buttonMode == 0 ? count : index);
                        }
                    }
                    return;
                }
            case 8:
                {
                    SensorModeView sensorMode = (SensorModeView) container;
                    RadioButton speedButton = (RadioButton) sensorMode.findViewById(R.id.button_speed);
                    RadioButton cadenceButton = (RadioButton) sensorMode.findViewById(R.id.button_cadence);
                    speedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            speedButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    cadenceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            cadenceButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    // Speed sets mode 1 and cadence sets mode 2. Any other id leaves mode
                    // unchanged.
                    if (checkedId == R.id.button_speed) {
                        sensorMode.mode = 1;
                    } else if (checkedId == R.id.button_cadence) {
                        sensorMode.mode = 2;
                    }
                    return;
                }
            case 9:
                {
                    GearInfoRadioGroup gearInfo = (GearInfoRadioGroup) container;
                    RadioButton teethButton = (RadioButton) gearInfo.findViewById(R.id.button_teeth);
                    RadioButton gearRatioButton = (RadioButton) gearInfo.findViewById(R.id.button_gear_ratio);
                    // gearRatioEnabled is 0 when the teeth button is checked and 1 otherwise,
                    // including when neither button is checked.
                    gearInfo.gearRatioEnabled = !teethButton.isChecked() ? 1 : 0;
                    teethButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            teethButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    gearRatioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            gearRatioButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    return;
                }
            case 10:
                {
                    // These buttons are looked up in the group itself, not in the container as the
                    // other branches do.
                    RadioButton allButton = (RadioButton) group.findViewById(R.id.button_all);
                    RadioButton tripButton = (RadioButton) group.findViewById(R.id.button_trip);
                    RadioButton summaryButton = (RadioButton) group.findViewById(R.id.button_summary);
                    allButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            allButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    tripButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            tripButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    summaryButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            summaryButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    FilterSelectView filterView = (FilterSelectView) container;
                    filterView.getClass();
                    ViewMode viewMode;
                    // Maps the button to a ViewMode; an unknown id falls back to All.
                    if (checkedId == R.id.button_all) {
                        viewMode = ViewMode.All;
                    } else if (checkedId == R.id.button_trip) {
                        viewMode = ViewMode.Trip;
                    } else if (checkedId == R.id.button_summary) {
                        viewMode = ViewMode.Summary;
                    } else {
                        viewMode = ViewMode.All;
                    }
                    // Nothing further happens unless the mode actually changes, so re-checking the
                    // same button sends no broadcast. The listener is assumed to be a
                    // SwitchingCallback whose target is a TypeSelectorController. That controller
                    // updates its label and broadcasts ACTION_FILTER_CHANGED with the mode under
                    // "type".
                    if (filterView.type != viewMode) {
                        filterView.type = viewMode;
                        Tagged tagged = filterView.listener;
                        if (tagged != null) {
                            TypeSelectorController selector = (TypeSelectorController) ((SwitchingCallback) tagged).target;
                            selector.setTypeLabel(viewMode);
                            Intent intent = new Intent("ACTION_FILTER_CHANGED");
                            intent.putExtra("type", viewMode);
                            AndroidCompatHelper.getLocalBroadcaster(selector.context).sendBroadcast(intent);
                        }
                    }
                    return;
                }
            case 11:
                {
                    View view = (SpeedUnitView) container;
                    RadioButton kmhButton = (RadioButton) view.findViewById(R.id.button_kmh);
                    RadioButton mphButton = (RadioButton) view.findViewById(R.id.button_mph);
                    // Units are 0 when km/h is checked and 1 otherwise.
                    SettingsStore.INSTANCE.setUnits(!kmhButton.isChecked() ? 1 : 0);
                    kmhButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            kmhButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    mphButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            mphButton.isChecked() ? R.drawable.i05_bar_balloon_check : 0, 0);
                    return;
                }
            default:
                // Default branch for TripGraphView tabs: speed switches to the speed graph. Each
                // other known tab highlights its tab, shows one graph or the gear layout, relabels
                // the two info cells and fills in the values. An unknown id does nothing.
                if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
                    TripGraphView tripGraph = (TripGraphView) container;
                    if (checkedId == R.id.button_speed) {
                        tripGraph.setSpeedGraph();
                    } else {
                        // first starts at -1 as the "not available" average, and fallback at 0 for
                        // when no session data exists.
                        float first = -1.0F;
                        float fallback = 0.0F;
                        if (checkedId == R.id.button_heart_rate) {
                            tripGraph.highlightTab(1);
                            tripGraph.setSpeedLabel(0, ResourceUtil.getColor(tripGraph.getContext(), R.color.red),
                                    tripGraph.getContext().getString(R.string.heart_rate) + " [bpm]");
                            GraphView[] graphs = tripGraph.mGraphViews;
                            // Visibility 4 is INVISIBLE and 0 is VISIBLE. Only graphs[2] is shown
                            // for heart rate, and graphs[0] is not touched.
                            graphs[1].setVisibility(4);
                            graphs[2].setVisibility(0);
                            graphs[3].setVisibility(4);
                            graphs[4].setVisibility(4);
                            tripGraph.mGearLayout.setVisibility(4);
                            ActionHost[] cells = tripGraph.mInfoViews;
                            ((ShrinkedTextView) cells[0].target).setText(R.string.average_heart_rate);
                            ((ShrinkedTextView) cells[0].target).shrinkToFit(tripGraph.mTextSize);
                            ((ShrinkedTextView) cells[1].target).setText(R.string.max_heart_rate);
                            ((ShrinkedTextView) cells[1].target).shrinkToFit(tripGraph.mTextSize);
                            SessionState graphData = tripGraph.mGraphData;
                            float maxValue;
                            // Session data supplies a fallback average from getAverages and a
                            // maximum from startVector. Without it, the maximum is 0.
                            if (graphData != null) {
                                fallback = tripGraph.getAverages().value3;
                                maxValue = graphData.startVector.value3;
                            } else {
                                maxValue = 0.0F;
                            }
                            TripV3 trip = tripGraph.mTrip;
                            // A loaded trip overrides the session maximum. If flag 0x800 is clear,
                            // both values become -1. For example, a trip without that flag yields
                            // (-1, -1). With no trip and no session data the result is (0, 0).
                            if (trip != null) {
                                float tripAverage = trip.mHeartRateAvr;
                                maxValue = trip.mHeartRateMax;
                                // Values count only when the trip flags mark them as recorded
                                if ((trip.mFlags & 0x800) == 0) {
                                    maxValue = -1.0F;
                                } else {
                                    first = tripAverage;
                                }
                            } else {
                                first = fallback;
                            }
                            tripGraph.setHeartRateText(first, maxValue);
                            tripGraph.updateHeartRateLabels(maxValue);
                        } else if (checkedId == R.id.button_cadence) {
                            tripGraph.highlightTab(2);
                            tripGraph.setSpeedLabel(0, ResourceUtil.getColor(tripGraph.getContext(), R.color.dark_green),
                                    tripGraph.getContext().getString(R.string.cadence) + " [rpm]");
                            GraphView[] graphs = tripGraph.mGraphViews;
                            graphs[1].setVisibility(4);
                            graphs[2].setVisibility(4);
                            graphs[3].setVisibility(0);
                            graphs[4].setVisibility(4);
                            tripGraph.mGearLayout.setVisibility(4);
                            ActionHost[] cells = tripGraph.mInfoViews;
                            ((ShrinkedTextView) cells[0].target).setText(R.string.average_cadence);
                            ((ShrinkedTextView) cells[0].target).shrinkToFit(tripGraph.mTextSize);
                            ((ShrinkedTextView) cells[1].target).setText(R.string.maximum_cadence);
                            ((ShrinkedTextView) cells[1].target).shrinkToFit(tripGraph.mTextSize);
                            // Same scheme as heart rate, using the fourth value of the session
                            // vectors for cadence.
                            SessionState graphData = tripGraph.mGraphData;
                            float maxValue;
                            if (graphData != null) {
                                fallback = tripGraph.getAverages().value4;
                                maxValue = graphData.startVector.value4;
                            } else {
                                maxValue = 0.0F;
                            }
                            TripV3 trip = tripGraph.mTrip;
                            if (trip != null) {
                                float tripAverage = trip.mCadenceAvr;
                                maxValue = trip.mCadenceMax;
                                // Bit 0x200 marks recorded cadence. Without it, both average and
                                // maximum are reported as -1.
                                if ((trip.mFlags & 0x200) == 0) {
                                    maxValue = -1.0F;
                                } else {
                                    first = tripAverage;
                                }
                            } else {
                                first = fallback;
                            }
                            tripGraph.setCadenceText(first, maxValue);
                            tripGraph.updateCadenceLabels(maxValue);
                        } else if (checkedId == R.id.button_power) {
                            tripGraph.highlightTab(3);
                            tripGraph.setSpeedLabel(0, ResourceUtil.getColor(tripGraph.getContext(), R.color.orange),
                                    tripGraph.getContext().getString(R.string.power) + " [watt]");
                            GraphView[] graphs = tripGraph.mGraphViews;
                            graphs[1].setVisibility(4);
                            graphs[2].setVisibility(4);
                            graphs[3].setVisibility(4);
                            graphs[4].setVisibility(0);
                            tripGraph.mGearLayout.setVisibility(4);
                            ActionHost[] cells = tripGraph.mInfoViews;
                            ((ShrinkedTextView) cells[0].target).setText(R.string.average_power);
                            ((ShrinkedTextView) cells[0].target).shrinkToFit(tripGraph.mTextSize);
                            ((ShrinkedTextView) cells[1].target).setText(R.string.maximum_power);
                            ((ShrinkedTextView) cells[1].target).shrinkToFit(tripGraph.mTextSize);
                            // Same scheme again, using the fifth value of the session vectors for
                            // power.
                            SessionState graphData = tripGraph.mGraphData;
                            float maxValue;
                            if (graphData != null) {
                                fallback = tripGraph.getAverages().value5;
                                maxValue = graphData.startVector.value5;
                            } else {
                                maxValue = 0.0F;
                            }
                            TripV3 trip = tripGraph.mTrip;
                            if (trip != null) {
                                float tripAverage = trip.mPowerAvr;
                                maxValue = trip.mPowerMax;
                                // Bit 0x1000 marks recorded power. Without it, both values are
                                // reported as -1.
                                if ((trip.mFlags & 0x1000) == 0) {
                                    maxValue = -1.0F;
                                } else {
                                    first = tripAverage;
                                }
                            } else {
                                first = fallback;
                            }
                            tripGraph.setPowerText(first, maxValue);
                            tripGraph.updatePowerLabels(maxValue);
                        } else if (checkedId == R.id.button_di2) {
                            tripGraph.highlightTab(4);
                            // The Di2 tab hides all four graphs 1 to 4 and shows only the gear
                            // layout, with an empty label.
                            tripGraph.setSpeedLabel(4, ResourceUtil.getColor(tripGraph.getContext(), R.color.orange), "");
                            GraphView[] graphs = tripGraph.mGraphViews;
                            graphs[1].setVisibility(4);
                            graphs[2].setVisibility(4);
                            graphs[3].setVisibility(4);
                            graphs[4].setVisibility(4);
                            tripGraph.mGearLayout.setVisibility(0);
                            ActionHost[] cells = tripGraph.mInfoViews;
                            ((ShrinkedTextView) cells[0].target).setText(R.string.shift_count);
                            ((ShrinkedTextView) cells[0].target).shrinkToFit(tripGraph.mTextSize);
                            ((ShrinkedTextView) cells[1].target).setText(R.string.most_frequently_used_gear);
                            ((ShrinkedTextView) cells[1].target).shrinkToFit(tripGraph.mTextSize);
                            SessionState graphData = tripGraph.mGraphData;
                            short chainRings;
                            short sprocketPattern;
                            int shiftCount;
                            byte majorityFd;
                            byte majorityRd;
                            // Without session data or a trip, every Di2 value, and extra, stays 0.
                            if (graphData != null) {
                                extra = graphData.flags;
                                chainRings = graphData.cadence;
                                sprocketPattern = graphData.power;
                                shiftCount = graphData.elapsedTime;
                                majorityFd = graphData.gear;
                                majorityRd = graphData.mode;
                            } else {
                                majorityRd = 0;
                                chainRings = 0;
                                sprocketPattern = 0;
                                shiftCount = 0;
                                majorityFd = 0;
                            }
                            // A loaded trip overrides the live session values
                            TripV3 tripData = tripGraph.mTrip;
                            if (tripData != null) {
                                extra = tripData.mDi2MaxFdGear;
                                chainRings = tripData.mDi2ChainRingsPattern;
                                sprocketPattern = tripData.mDi2SprocketsPattern;
                                shiftCount = tripData.mDi2GearShiftCount;
                                majorityFd = tripData.mDi2MajorityFdGear;
                                majorityRd = tripData.mDi2MajorityRdGear;
                            }
                            // The last argument is the session flags, or the trip's maximum front
                            // gear when a trip is loaded, or 0 when neither exists.
                            tripGraph.setDi2Text(shiftCount, majorityFd, majorityRd, chainRings, sprocketPattern, extra);
                        }
                    }
                }
                return;
        }
    }
}
