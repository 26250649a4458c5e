/*
 * Builds and recognises the peripheral settings pages shown inside a DeviceSettingsView, and
 * answers that view's toggle, selection and value callbacks. getContentView creates the page for
 * this instance's type and wires it to the owning view's context, fragment manager, device manager
 * and function views. accepts then tells whether a given view is one this type builds. onSelected
 * and onIndexSelected queue work through the view's commandHelper, and onToggled writes one of two
 * boolean fields on the view. Apart from its type, the instance holds only the reference to that
 * view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ble.SensorStore;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.cycling.callback.DispatchReceiver;
import app.sensor.SettingValue;
import app.ble.DeviceCommandCallback;
import app.trip2.DeviceSettingsManager;
import app.trip2.JobConfigProvider;
import app.trip2.SettingsStore;
import app.res.ResourceUtil;
import ble.protocol.TypeFlags;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.widget.ToggleCallback;

/**
 * One class serves many callback roles, and `type` selects which behaviour each method runs. Types
 * 5 to 27 each map to one view class, and every other value falls to SensorSelectView2. An
 * instance's type must therefore match the role it was registered for.
 */
public final class PeripheralViewFactory implements ToggleCallback, OnIndexSelectedListener, ValueListener2, SlideTarget {
    /**
     * This is final, so for one instance the page built by getContentView and the class tested by
     * accepts stay paired for its whole life.
     */
    public final int type;
    /**
     * This is the owning settings view. Every page built here takes its context, fragmentManager,
     * deviceManager and function views from it, and the callbacks write their results back to it.
     */
    public final DeviceSettingsView screen;

    public PeripheralViewFactory(DeviceSettingsView deviceSettingsView, int i) {
        this.type = i;
        screen = deviceSettingsView;
    }

    @Override
    public final void onSelected(int i) {
        // Index 0 does nothing. Any other index submits a JobConfigProvider(14) to the shared
        // commandHelper, so onSelected(2) submits a job and onSelected(0) returns with no effect.
        if (i == 0) {
            return;
        }
        this.screen.commandHelper.submit(new JobConfigProvider(14));
    }

    /**
     * Index 0 posts DeviceCommandCallback(5) through the sensor store's binding and returns to the
     * previous page straight away with all flags false, without waiting for it to run. Any other index submits a
     * SwitchingCallback bound to this instance.
     */
    @Override
    public final void onIndexSelected(int j) {
        DeviceSettingsView view = this.screen;
        if (j == 0) {
            SensorStore queue = view.deviceManager.settingStore;
            // The settings store's SensorStore goes into the callback as its queue, and the
            // callback is passed to runWhenBound on that store's sensorStore.
            queue.sensorStore.runWhenBound(new DeviceCommandCallback(queue, 5));
            view.sendStateChange(false, false, false);
            return;
        }
        // The submitted callback receives this instance together with 15.
        view.commandHelper.submit(new SwitchingCallback(this, 15));
    }

    /**
     * Must stay in step with getContentView: for each type it tests for exactly the class built
     * there, so a view this instance creates is always accepted by it. A new type added only to
     * getContentView would reach the default here and be rejected, because that case only matches
     * SensorSelectView2.
     */
    @Override
    public final boolean accepts(View view) {
        switch (this.type) {
            case 5:
                return view instanceof CcActivityListView;
            case 6:
                return view instanceof DisplayCustomizationView2;
            case 7:
                return view instanceof ScreenSetupView;
            case 8:
                return view instanceof DisplayCustomizationView;
            case 9:
                return view instanceof ComputerSettingView;
            case 10:
                return view instanceof LapScreenSettingView;
            case 11:
                return view instanceof OdometerSettingView;
            case 12:
                return view instanceof NightModeView;
            case 13:
                return view instanceof SoundSettingView;
            case 14:
                return view instanceof ExternalDisplayView;
            case 15:
                return view instanceof AvrPowerView;
            case 16:
                return view instanceof AvrPowerTimeView;
            case 17:
                return view instanceof FtpSettingView;
            case 18:
                return view instanceof ClockFormatView;
            case 19:
                return view instanceof TireCircumferenceView;
            case 20:
                return view instanceof SensorModeView;
            case 21:
                return view instanceof CountdownView;
            case 22:
                return view instanceof NavigationRouteView;
            case 23:
                return view instanceof TargetAltitudeView;
            case 24:
                return view instanceof NotificationSettingsView;
            case 25:
                return view instanceof Di2SwitchView;
            case 26:
                return view instanceof GearInfoRadioGroup;
            case 27:
                return view instanceof DisplaySettingView;
            default:
                return view instanceof SensorSelectView2;
        }
    }

    @Override
    public final void onToggled(boolean z) {
        // Here type 0 writes errorMessageOn and every other type writes shiftingModeOn. The same
        // type values mean something else in getContentView, where 0 falls to the sensor selection
        // page.
        switch (this.type) {
            case 0:
                this.screen.errorMessageOn = z;
                break;
            default:
                this.screen.shiftingModeOn = z;
                break;
        }
    }

    @Override
    public final View getContentView() {
        // Each call builds a new view and caches nothing, so two calls give two separate pages
        // with their own state.
        DeviceSettingsView view = this.screen;
        switch (this.type) {
            case 5: {
                HeaderStyle viewType = HeaderStyle.SensorsAndCCFile;
                // waitingPadding is the function view's value for the combined sensors-and-file
                // header.
                int waitingPadding = view.functionView.getSensorValue(viewType);
                // firstPadding is how much the combined header exceeds the plain sensors header.
                // For example, values of 180 and 120 give a first padding of 60.
                int firstPadding = waitingPadding - view.functionView.getSensorValue(HeaderStyle.Sensors);
                CcActivityListView ccActivityListView = new CcActivityListView(view.getContext(), view.fragmentManager, view.deviceManager);
                ccActivityListView.setFunctionViewType(viewType);
                ccActivityListView.setFirstPaddingSize(firstPadding);
                ccActivityListView.setWaitingViewPaddingSize(waitingPadding);
                ccActivityListView.setFunctionView(view.functionView);
                ccActivityListView.setOperationView(view.operationView);
                ccActivityListView.setType(ListItemType.CheckBox);
                ccActivityListView.setItemType(PageMode.Fit);
                // The list starts with an empty array at index 0, so it shows no rows until new
                // data is set.
                ccActivityListView.setData(new String[0], 0, false);
                return ccActivityListView;
            }
            case 6: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                DisplayCustomizationView2 customizationView2 = new DisplayCustomizationView2(context);
                // Each page gets a new SettingValue and its own MultiTaskHandler, so pages built
                // by separate calls share no edit state.
                customizationView2.displayConfig = new SettingValue();
                customizationView2.deviceSettings = deviceManager;
                customizationView2.DataController = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                // The layout is inflated with customizationView2 as its root. Its children attach
                // directly to that view, after the fields above are set.
                View.inflate(customizationView2.getContext(), R.layout.device_peripheral_cc_display_custom, customizationView2);
                customizationView2.setFunctionView(view.functionView);
                return customizationView2;
            }
            case 7: {
                ScreenSetupView screenSetupView = new ScreenSetupView(view.getContext(), view.fragmentManager, view.deviceManager);
                screenSetupView.setFunctionView(view.functionView);
                screenSetupView.setFunctionListView(view.functionListView);
                return screenSetupView;
            }
            case 8: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                DisplayCustomizationView displayCustomizationView = new DisplayCustomizationView(context);
                // The array size of 3 must match labelIds and the three setType calls below, which
                // index rows 0 to 2 directly.
                displayCustomizationView.rows = new DisplayListItemView[3];
                displayCustomizationView.upperItem = new SettingValue();
                displayCustomizationView.middleItem = new SettingValue();
                displayCustomizationView.lowerItem = new SettingValue();
                displayCustomizationView.controller = cyclingSettings;
                displayCustomizationView.handler = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                displayCustomizationView.setOrientation(LinearLayout.VERTICAL);
                View.inflate(displayCustomizationView.getContext(), R.layout.device_peripheral_cc_display_custom_pa400b, displayCustomizationView);
                LayoutInflater inflater = (LayoutInflater) displayCustomizationView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // group_scroll is looked up in the layout that was just inflated, so this lookup
                // has to come after View.inflate.
                ViewGroup group = (LinearLayout) displayCustomizationView.findViewById(R.id.group_scroll);
                DisplayListItemView[] items = displayCustomizationView.rows;
                // With 3 rows the loop adds item, divider, item, divider, item, which is 5
                // children. A divider follows only when index is below 2.
                for (int index = 0; index < items.length; index++) {
                    // Here the item is given -1 as its index, while the lap page gives each item
                    // its loop index.
                    DisplayListItemView item = new DisplayListItemView(displayCustomizationView.getContext(), -1);
                    item.getScreenTextView().setText(DisplayCustomizationView.labelIds[index]);
                    items[index] = item;
                    group.addView(item);
                    // dividers only between items
                    if (index < items.length - 1) {
                        // The divider is inflated with no parent, then added to the group in the
                        // next position.
                        group.addView(inflater.inflate(R.layout.divider, null));
                    }
                }
                // The rows take the upper, middle and lower modes in order, matching upperItem,
                // middleItem and lowerItem above.
                items[0].setType(AmplifierMode.PA400B_Upper);
                items[1].setType(AmplifierMode.PA400B_Middle);
                items[2].setType(AmplifierMode.PA400B_Lower);
                // Only the black colour is kept, stored as valueColor.
                displayCustomizationView.valueColor = ResourceUtil.getColor(displayCustomizationView.getContext(), R.color.black);
                ResourceUtil.getColor(displayCustomizationView.getContext(), R.color.gray);
                displayCustomizationView.setFunctionView(view.functionView);
                displayCustomizationView.setFunctionListView(view.functionListView);
                return displayCustomizationView;
            }
            case 9: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                ComputerSettingView computerSettingView = new ComputerSettingView(context);
                // Two rows must match titleResIds and the two setType calls below. This page uses
                // the middle and lower modes of the three-row page, not the upper.
                computerSettingView.itemViews = new DisplayListItemView[2];
                computerSettingView.firstValue = new SettingValue();
                computerSettingView.secondValue = new SettingValue();
                computerSettingView.mapState = cyclingSettings;
                computerSettingView.bindings = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                computerSettingView.setOrientation(LinearLayout.VERTICAL);
                View.inflate(computerSettingView.getContext(), R.layout.device_peripheral_cc_display_custom_gps100, computerSettingView);
                LayoutInflater inflater = (LayoutInflater) computerSettingView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup group = (LinearLayout) computerSettingView.findViewById(R.id.group_scroll);
                DisplayListItemView[] items = computerSettingView.itemViews;
                for (int index = 0; index < items.length; index++) {
                    DisplayListItemView item = new DisplayListItemView(computerSettingView.getContext(), -1);
                    item.getScreenTextView().setText(ComputerSettingView.titleResIds[index]);
                    items[index] = item;
                    group.addView(item);
                    // With two rows the loop adds one divider, between them.
                    if (index < items.length - 1) {
                        group.addView(inflater.inflate(R.layout.divider, null));
                    }
                }
                items[0].setType(AmplifierMode.PA400B_Middle);
                items[1].setType(AmplifierMode.PA400B_Lower);
                computerSettingView.valueColor = ResourceUtil.getColor(computerSettingView.getContext(), R.color.black);
                ResourceUtil.getColor(computerSettingView.getContext(), R.color.gray);
                computerSettingView.setFunctionView(view.functionView);
                computerSettingView.setFunctionListView(view.functionListView);
                return computerSettingView;
            }
            case 10: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                LapScreenSettingView lapScreenSettingView = new LapScreenSettingView(context);
                // This page creates separate edit and saved LapScreenSetting objects, and it uses
                // functionLapListView in place of functionListView.
                lapScreenSettingView.itemViews = new DisplayListItemView[2];
                lapScreenSettingView.editSettings = new LapScreenSetting();
                lapScreenSettingView.savedSettings = new LapScreenSetting();
                lapScreenSettingView.mapState = cyclingSettings;
                lapScreenSettingView.lapSettings = deviceManager;
                lapScreenSettingView.bindings = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                lapScreenSettingView.setOrientation(LinearLayout.VERTICAL);
                View.inflate(lapScreenSettingView.getContext(), R.layout.device_peripheral_cc_lap_custom_sc100b, lapScreenSettingView);
                LayoutInflater inflater = (LayoutInflater) lapScreenSettingView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup group = (LinearLayout) lapScreenSettingView.findViewById(R.id.group_scroll);
                DisplayListItemView[] items = lapScreenSettingView.itemViews;
                for (int index = 0; index < items.length; index++) {
                    // Each item gets its loop index, 0 or 1, instead of the -1 used by the two
                    // display pages.
                    DisplayListItemView item = new DisplayListItemView(lapScreenSettingView.getContext(), index);
                    item.getScreenTextView().setText(LapScreenSettingView.screenTitleResIds[index]);
                    items[index] = item;
                    group.addView(item);
                    if (index < items.length - 1) {
                        group.addView(inflater.inflate(R.layout.divider, null));
                    }
                }
                // Unlike pages 8 and 9, both colours are stored, as active and inactive.
                lapScreenSettingView.activeColor = ResourceUtil.getColor(lapScreenSettingView.getContext(), R.color.black);
                lapScreenSettingView.inactiveColor = ResourceUtil.getColor(lapScreenSettingView.getContext(), R.color.gray);
                lapScreenSettingView.setFunctionView(view.functionView);
                lapScreenSettingView.setFunctionListView(view.functionLapListView);
                return lapScreenSettingView;
            }
            case 11: {
                OdometerSettingView odometerSettingView = new OdometerSettingView(view.getContext(), view.fragmentManager, view.deviceManager);
                odometerSettingView.setFunctionView(view.functionView);
                // The device's cedsCharacteristics bit field decides the odometer width.
                int flags = view.device.cedsCharacteristics;
                boolean flag4 = (flags & 4) != 0;
                boolean flag16 = (flags & 0x10) != 0;
                boolean knownType = TypeFlags.isKnownType(flags);
                // Five digits are used only when bits 4 and 0x10 are both clear and TypeFlags does
                // not recognise the flags. For example, flags 0x04 gives 6, and flags 0 gives 5
                // unless isKnownType(0) is true.
                odometerSettingView.setOdoDigits(!flag4 && !flag16 && !knownType ? 5 : 6);
                return odometerSettingView;
            }
            case 12: {
                NightModeView nightModeView = new NightModeView(view.getContext(), view.fragmentManager, view.deviceManager);
                nightModeView.setFunctionView(view.functionView);
                return nightModeView;
            }
            case 13: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                SoundSettingView soundSettingView = new SoundSettingView(context);
                // The sound page keeps only its MultiTaskHandler before its layout is inflated
                // into it.
                soundSettingView.deviceService = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                View.inflate(soundSettingView.getContext(), R.layout.device_peripheral_cc_sound, soundSettingView);
                soundSettingView.setFunctionView(view.functionView);
                return soundSettingView;
            }
            case 14: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                ExternalDisplayView externalDisplayView = new ExternalDisplayView(context);
                externalDisplayView.presenter = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                // Top padding comes from general_padding_top and is set before inflation. Pages 18
                // and 20 use device_padding_top instead.
                externalDisplayView.setPadding(0, externalDisplayView.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(externalDisplayView.getContext(), R.layout.device_peripheral_cc_function, externalDisplayView);
                externalDisplayView.setFunctionView(view.functionView);
                return externalDisplayView;
            }
            case 15: {
                AvrPowerView avrPowerView = new AvrPowerView(view.getContext(), view.fragmentManager, view.deviceManager);
                avrPowerView.setFunctionView(view.functionView);
                return avrPowerView;
            }
            case 16: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                AvrPowerTimeView avrPowerTimeView = new AvrPowerTimeView(context);
                // This page gets no MultiTaskHandler. It keeps only the fragment manager, as
                // pageHandler, and the device manager.
                avrPowerTimeView.pageHandler = cyclingSettings;
                avrPowerTimeView.cyclingSettings = deviceManager;
                avrPowerTimeView.setOrientation(LinearLayout.VERTICAL);
                View.inflate(avrPowerTimeView.getContext(), R.layout.device_peripheral_cc_avr_power_x2, avrPowerTimeView);
                avrPowerTimeView.setFunctionView(view.functionView);
                return avrPowerTimeView;
            }
            case 17: {
                FtpSettingView ftpSettingView = new FtpSettingView(view.getContext(), view.fragmentManager, view.deviceManager);
                ftpSettingView.setFunctionView(view.functionView);
                return ftpSettingView;
            }
            case 18: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                ClockFormatView clockFormatView = new ClockFormatView(context);
                clockFormatView.settingsStore = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                clockFormatView.setOrientation(LinearLayout.VERTICAL);
                clockFormatView.setPadding(0, clockFormatView.getResources().getDimensionPixelSize(R.dimen.device_padding_top), 0, 0);
                View.inflate(clockFormatView.getContext(), R.layout.device_peripheral_cc_clock, clockFormatView);
                clockFormatView.setFunctionView(view.functionView);
                return clockFormatView;
            }
            case 19: {
                TireCircumferenceView tireCircumferenceView = new TireCircumferenceView(view.getContext(), view.fragmentManager, view.deviceManager);
                tireCircumferenceView.setFunctionView(view.functionView);
                return tireCircumferenceView;
            }
            case 20: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                SensorModeView sensorModeView = new SensorModeView(context);
                sensorModeView.settings = deviceManager;
                sensorModeView.adapter = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                sensorModeView.setOrientation(LinearLayout.VERTICAL);
                sensorModeView.setPadding(0, sensorModeView.getResources().getDimensionPixelSize(R.dimen.device_padding_top), 0, 0);
                View.inflate(sensorModeView.getContext(), R.layout.device_peripheral_command_mode, sensorModeView);
                sensorModeView.setFunctionView(view.functionView);
                return sensorModeView;
            }
            case 21: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                CountdownView countdownView = new CountdownView(context);
                countdownView.countdown = new Countdown();
                // The DispatchReceiver is built around this countdown view, with 18.
                countdownView.receiver = new DispatchReceiver(countdownView, 18);
                countdownView.context = cyclingSettings;
                countdownView.settings = deviceManager;
                countdownView.unitsHolder = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                countdownView.setOrientation(LinearLayout.VERTICAL);
                View.inflate(countdownView.getContext(), R.layout.device_peripheral_cc_countdown, countdownView);
                // enabled is true only when the shared settings report units equal to 1. Any other
                // value leaves it false.
                countdownView.enabled = SettingsStore.INSTANCE.getUnits() == 1;
                countdownView.setFunctionView(view.functionView);
                return countdownView;
            }
            case 22: {
                NavigationRouteView navigationRouteView = new NavigationRouteView(view.getContext(), view.fragmentManager, view.deviceManager);
                // The map controller, address list, type and item height are all set before
                // setupLayout, which is called last.
                navigationRouteView.setMapController(view.mapController);
                navigationRouteView.setFunctionView(view.functionView);
                navigationRouteView.setPostalAddressListView(view.postalAddressListView);
                navigationRouteView.setType(SettingsCategory.Device);
                navigationRouteView.setDestinationItemHeight(view.destinationItemHeight);
                navigationRouteView.setupLayout();
                return navigationRouteView;
            }
            case 23: {
                TargetAltitudeView targetAltitudeView = new TargetAltitudeView(view.getContext(), view.fragmentManager, view.deviceManager);
                targetAltitudeView.setFunctionView(view.functionView);
                // inflateLayout comes after setFunctionView here.
                targetAltitudeView.inflateLayout();
                return targetAltitudeView;
            }
            case 24: {
                NotificationSettingsView notificationSettingsView = new NotificationSettingsView(view.getContext(), view.fragmentManager, view.deviceManager);
                notificationSettingsView.setFunctionView(view.functionView);
                // Messaging apps are enabled only when bit 4 of cedsCharacteristics is set, the
                // same bit the odometer page tests.
                notificationSettingsView.setEnabledMessagingApp((view.device.cedsCharacteristics & 4) != 0);
                return notificationSettingsView;
            }
            case 25: {
                // This is the only page built without the device manager. It gets the switch list
                // view as its function list.
                Di2SwitchView di2SwitchView = new Di2SwitchView(view.getContext(), view.fragmentManager);
                di2SwitchView.setFunctionView(view.functionView);
                di2SwitchView.setFunctionListView(view.functionSwitchListView);
                return di2SwitchView;
            }
            case 26: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                GearInfoRadioGroup gearInfoRadioGroup = new GearInfoRadioGroup(context);
                gearInfoRadioGroup.settings = deviceManager;
                gearInfoRadioGroup.connector = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                gearInfoRadioGroup.setPadding(0, gearInfoRadioGroup.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(gearInfoRadioGroup.getContext(), R.layout.device_peripheral_di2_gear_information, gearInfoRadioGroup);
                gearInfoRadioGroup.setFunctionView(view.functionView);
                return gearInfoRadioGroup;
            }
            case 27: {
                Context context = view.getContext();
                FragmentManagerDelegate cyclingSettings = view.fragmentManager;
                DeviceSettingsManager deviceManager = view.deviceManager;
                DisplaySettingView displaySettingView = new DisplaySettingView(context);
                // The DisplaySettingView inflates the device_peripheral_cc_language layout.
                displaySettingView.settingsStore = new MultiTaskHandler(context, cyclingSettings, deviceManager, 4);
                displaySettingView.setPadding(0, displaySettingView.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(displaySettingView.getContext(), R.layout.device_peripheral_cc_language, displaySettingView);
                displaySettingView.setFunctionView(view.functionView);
                return displaySettingView;
            }
            default: {
                // Any type outside 5 to 27, including 0 to 4 and negative values, builds this
                // sensor selection page. accepts matches it through its own default case.
                SensorSelectView2 sensorSelectView2 = new SensorSelectView2(view.getContext(), view.fragmentManager, view.deviceManager);
                sensorSelectView2.setFunctionView(view.functionView);
                return sensorSelectView2;
            }
        }
    }
}
