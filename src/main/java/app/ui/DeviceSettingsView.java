/*
 * Shows and edits the settings of one Bluetooth device as a vertical LinearLayout. The constructor
 * inflates a base layout. The first refresh call stores the DeviceInfo, finds the CCSensorSet
 * labelled with the device address and inflates a menu chosen from the device's sensorName and
 * service bits. setup2 then wires the back button and calls setupWidgets, which binds listeners,
 * texts, visibility and enabled states from the device flags, DeviceSettings switch bits and the
 * shared RideState and SensorStore2 singletons. The static helpers updateConnectButton and
 * updateButtonStates later adjust the connect label and enabled states, release detaches the
 * listeners, and connectionReceiver is registered only while the view is attached. setFunctionView
 * must run before setup2 or release, and refresh must run before setup2, because setupWidgets
 * reads the device field.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.widget.NickNameWatcher;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.ble.DialogCallback;
import app.ble.SensorStore2;
import app.ble.SensorStore;
import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.core.MultiRoleHelper;
import app.core.MultiTaskHandler;
import app.core2.EllipsizeListener;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.dialog.ProgressDialogFragment;
import app.intent.Utils;
import app.sensor.DeviceInfo;
import app.sensor.SensorBlock;
import app.trip.TextInputFilter;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.JobConfigProvider;
import app.trip2.RemoteCall;
import app.trip2.RideState;
import app.trip2.SettingChannel;
import ble.protocol.TypeFlags;
import app.res.ResourceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public final class DeviceSettingsView extends LinearLayout implements ScreenController {

    /**
     * The single filter applied to the nickname EditText; nickNameFilters wraps this same instance
     * so setupWidgets can pass it to setFilters.
     */
    public final TextInputFilter nickNameFilter;
    public final DeviceSettingsManager deviceManager;
    /**
     * Built with this view and the code 22; onAttachedToWindow registers it for six actions and
     * onDetachedFromWindow unregisters it.
     */
    public final DispatchReceiver connectionReceiver;
    public final InputFilter[] nickNameFilters;
    /**
     * Built with the code 4; onConnectButtonClicked casts its target to Context, its listener to
     * FragmentManagerDelegate and its owner to SettingChannel, and sendBooleanCommand goes through
     * it too.
     */
    public final MultiTaskHandler commandHelper;
    /**
     * Built from the same context, fragment manager and device manager as commandHelper, but
     * without the trailing number.
     */
    public final MultiTaskHandler sensorCommandHelper;
    public final FragmentManagerDelegate fragmentManager;
    /**
     * Set through setFunctionView; setup2 and release call getButton on it without a null check,
     * so it must be set before either runs.
     */
    public FunctionView functionView;
    public FunctionListView functionListView;
    /**
     * Set through setOperationView; onPageEvent dereferences it without a check.
     */
    public OperationView operationView;
    public MapController mapController;
    public FunctionListView functionLapListView;
    public FunctionListView functionSwitchListView;
    public AddressButtonsView postalAddressListView;
    public final NickNameWatcher nickNameWatcher;
    /**
     * Null until the first refresh; after that, later refresh calls keep this value and ignore
     * their argument.
     */
    public DeviceInfo device;
    /**
     * Written by setupWidgets from the setting store's device list and by updateConnectButton when
     * a broadcast names this address.
     */
    public boolean connected;
    public int destinationItemHeight;
    /**
     * Both DI2 flags are written by every refresh and read by setupWidgets for the two switches,
     * so their switch states match the last refresh before setup2.
     */
    public boolean shiftingModeOn;
    public boolean errorMessageOn;
    /**
     * The first CCSensorSet whose label equals the device address, or null; setupWidgets shows the
     * select-sensor button only when this holds at least one non-null sensor name.
     */
    public CCSensorSet sensorSet;
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Parameters are stored before the helpers are built, and the base layout is inflated last.
     */
    public DeviceSettingsView(Context context, FragmentManagerDelegate fragmentManager, DeviceSettingsManager deviceManager) {
        super(context);

        this.nickNameFilter = new TextInputFilter();
        this.nickNameFilters = new InputFilter[] {this.nickNameFilter};
        this.connectionReceiver = new DispatchReceiver(this, 22);
        this.nickNameWatcher = new NickNameWatcher(this, 3);
        this.fragmentManager = fragmentManager;
        this.deviceManager = deviceManager;
        // Both helpers take this.fragmentManager and this.deviceManager, so those two assignments
        // must come first or the helpers would receive null.
        this.commandHelper = new MultiTaskHandler(context, this.fragmentManager, this.deviceManager, 4);
        this.sensorCommandHelper = new MultiTaskHandler(context, this.fragmentManager, this.deviceManager);
        // Inflates only the base layout; the device-specific menu is added later by the first
        // refresh, once the device is known.
        this.setup(context);
    }

    @Override
    public final void release() {
        // The back button wired in setup2.
        Button button1 = this.functionView.getButton();
        button1.setOnClickListener(null);

        View view = findViewById(R.id.button_import);

        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_notification_setting);

        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_countdown);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_navigation);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_target_altitude);
        if (view != null) {
            view.setOnClickListener(null);
        }

        // A switch is looked up only when its enclosing group exists; the cast then relies on the
        // switch id being present whenever the group is.
        if (findViewById(R.id.group_auto_pause) != null) {
            view = findViewById(R.id.slide_auto_pause);
            ((SlideSwitch) view).setListener(null);
        }

        view = findViewById(R.id.button_display_custom);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_night_mode);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_sound);
        if (view != null) {
            view.setOnClickListener(null);
        }

        if (findViewById(R.id.group_compass) != null) {
            view = findViewById(R.id.slide_compass);
            ((SlideSwitch) view).setListener(null);
        }

        view = findViewById(R.id.button_stb1000_display_custom);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_stb1000_interval_alert);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_odometer);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_lap_custom);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_function_name);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_avr_power_x);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_avr_power_x2);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_ftp_value);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_di2_switch);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_gear_information);
        if (view != null) {
            view.setOnClickListener(null);
        }


        if (findViewById(R.id.group_error_message) != null) {
            view = findViewById(R.id.slide_error_message);
            ((SlideSwitch) view).setListener(null);
        }

        if (findViewById(R.id.group_shifting_mode) != null) {
            view = findViewById(R.id.slide_shifting_mode);
            ((SlideSwitch) view).setListener(null);
        }

        view = findViewById(R.id.button_screen_display);
        if (view != null) {
            view.setOnClickListener(null);
        }

        if (findViewById(R.id.group_altitude_adjustment) != null) {
            view = findViewById(R.id.slide_altitude_adjustment);
            ((SlideSwitch) view).setListener(null);
        }

        if (findViewById(R.id.group_auto_deletion) != null) {
            view = findViewById(R.id.slide_auto_deletion);
            ((SlideSwitch) view).setListener(null);
        }

        if (findViewById(R.id.group_glonass) != null) {
            view = findViewById(R.id.slide_glonass);
            ((SlideSwitch) view).setListener(null);
        }

        view = findViewById(R.id.button_recording_interval);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_reset_trip_distance2);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_select_sensor);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_clock);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_firmware_update);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_tire);
        if (view != null) {
            view.setOnClickListener(null);
        }

        view = findViewById(R.id.button_command);
        if (view != null) {
            view.setOnClickListener(null);
        }

        // Connect, delete and the nickname field are used without null checks, here and in
        // setupWidgets, so every layout configuration must contain them.
        view = findViewById(R.id.button_connect);
        ((Button) view).setOnClickListener(null);
        view = findViewById(R.id.button_delete);
        ((Button) view).setOnClickListener(null);

        view = findViewById(R.id.edit_nick_name);
        EditText ctrl = ((EditText) view);
        // The watcher is removed before the keyboard is dismissed with the field's window token,
        // so teardown cannot reach it through text changes.
        ctrl.removeTextChangedListener(nickNameWatcher);

        AndroidCompatHelper.hideKeyboard(this.getContext(), ctrl.getWindowToken());
    }

    @Override
    public final void onPageEvent(Object data) {
        // Ignores data; INVISIBLE hides the operation view but keeps its layout space.
        operationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void refresh(Object data) {
        DeviceInfo device = this.device;

        // When a device is already bound, data is not read at all, so a later call cannot switch
        // this view to another device.
        if (device == null) {
            device = (DeviceInfo) data;
            this.device = device;
            String name = device.address;
            SensorStore2 ins = SensorStore2.INSTANCE;
            // Linear search over the shared sensor sets; the loop stops at the first label equal
            // to the address, and sensorSet stays null when none matches.
            Iterator iter = ins.sensorSets.iterator();
            CCSensorSet set = null;

            while (iter.hasNext()) {
                CCSensorSet candidate = (CCSensorSet) iter.next();

                if (candidate.label.equals(name)) {
                    set = candidate;
                    break;
                }
            }

            this.sensorSet = set;
            LayoutInflater inflater = (LayoutInflater)
                    this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // メニュー
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.group_menu);
            device = this.device;
            String kind = device.sensorName;
            int features = this.device.services;

            // The menu is chosen in order: "CC" picks cc_menu, or cc_gps100_menu when bit 0x80 of
            // cedsCharacteristics is set; "DI2" picks di2_menu; "STB-1000" picks stb1000_menu;
            // other kinds pick command_menu when services has bit 4 and speed_menu when it has bit
            // 1. For example, an unnamed kind with services 5 gets command_menu, services 1 gets
            // speed_menu, and services 2 gets no menu.
            if (kind.equals("CC")) {
                device = this.device;
                boolean flag = TypeFlags.isBit80Set(device.cedsCharacteristics);
                device = this.device;
                int flags = device.cedsCharacteristics;
                int res = R.layout.cc_menu;

                if (flag) {
                    res = R.layout.cc_gps100_menu;
                }

                inflater.inflate(res, layout);
                // Each row gets a background named for its place: window_top for the first,
                // window_center for the middle and window_bottom for the last. None of these
                // lookups is null-checked, so both CC layouts must contain every id used here.
                View button = layout.findViewById(R.id.button_notification_setting);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_top);
                button = layout.findViewById(R.id.button_countdown);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_navigation);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_target_altitude);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                // Groups are found through this view rather than through layout; both lookups
                // reach them, because layout is a descendant of this view.
                ViewGroup group = (ViewGroup) findViewById(R.id.group_auto_pause);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);
                button = layout.findViewById(R.id.button_display_custom);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                // Within the CC menu, the reset-trip row also gets window_top, and both the clock
                // and firmware rows get window_bottom.
                button = layout.findViewById(R.id.button_reset_trip_distance2);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_top);

                button = layout.findViewById(R.id.button_sound);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                group = (ViewGroup) findViewById(R.id.group_compass);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);

                button = layout.findViewById(R.id.button_night_mode);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_odometer);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_lap_custom);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_function_name);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_avr_power_x);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_avr_power_x2);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_ftp_value);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);

                button = layout.findViewById(R.id.button_screen_display);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                group = (ViewGroup) findViewById(R.id.group_altitude_adjustment);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);
                group = (ViewGroup) findViewById(R.id.group_auto_deletion);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);
                group = (ViewGroup) findViewById(R.id.group_glonass);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);
                button = layout.findViewById(R.id.button_recording_interval);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_select_sensor);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                button = layout.findViewById(R.id.button_clock);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_bottom);
                button = layout.findViewById(R.id.button_firmware_update);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_bottom);
            } else if (kind.equals("DI2")) {
                inflater.inflate(R.layout.di2_menu, layout);
                View button = layout.findViewById(R.id.button_di2_switch);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_top);
                button = layout.findViewById(R.id.button_gear_information);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_center);
                ViewGroup group = (ViewGroup) findViewById(R.id.group_error_message);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_center);
                group = (ViewGroup) findViewById(R.id.group_shifting_mode);
                ViewUtils.setBackgroundKeepPadding(group, R.drawable.window_bottom);
            } else if (kind.equals("STB-1000")) {
                inflater.inflate(R.layout.stb1000_menu, layout);
                View button = layout.findViewById(R.id.button_stb1000_display_custom);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_top);
                button = layout.findViewById(R.id.button_stb1000_interval_alert);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_bottom);
            } else if ((features & 4) != 0) {
                inflater.inflate(R.layout.command_menu, layout);
                View button = layout.findViewById(R.id.button_command);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_top);
                button = layout.findViewById(R.id.button_tire);
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window_bottom);
            } else if ((features & 1) != 0) {
                inflater.inflate(R.layout.speed_menu, layout);
                View button = layout.findViewById(R.id.button_tire);
                // The speed menu has a single row, so it takes the plain window background instead
                // of top or bottom.
                ViewUtils.setBackgroundKeepPadding((Button) button, R.drawable.window);
            }
        }

        // The loaded block must be non-null, because blockByteB is read without a check; the
        // result of getDi2SwitchInformation is not kept.
        String name = this.device.address;
        SensorStore2 ins = SensorStore2.INSTANCE;
        SensorBlock set = ins.loadDi2Setting(name);
        ins.getDi2SwitchInformation(name);

        // errorMessageOn is always reset to false here. shiftingModeOn is true only when
        // blockByteB has bit 8: blockByteB 0x0A gives true, and 0x02 gives false.
        boolean flag = false;
        errorMessageOn = flag;
        if ((set.blockByteB & 8) != 0) {
            flag = true;
        }
        shiftingModeOn = flag;
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void setup2() {
        Button button1 = this.functionView.getButton();
        button1.setOnClickListener(new ClickDispatcher(this, 17));
        button1.setBackgroundResource(R.drawable.i11_btn_back);
        this.setupWidgets(this.device);
    }
    
    /**
     * Returns null before the first refresh.
     */
    public DeviceInfo getDevice() {
        return this.device;
    }

    /**
     * Broadcasts about other addresses are ignored; for this device, the button switches between
     * the connect and disconnect strings and the connected field follows.
     */
    public static void updateConnectButton(DeviceSettingsView self, String address, boolean connected) {
        if (self.device.address.equals(address)) {
            Button button = (Button) self.findViewById(R.id.button_connect);
            button.setText(connected ? R.string.disconnect : R.string.connect);
            self.connected = connected;
        }
    }

    /**
     * Recomputes only enabled states and the battery text after a connection change; visibility
     * set by setupWidgets is left alone. "equal" means this device is RideState's selectedAddress,
     * and several rows need both it and connected.
     */
    public static void updateButtonStates(DeviceSettingsView self, boolean connected) {
        boolean onBtn;
        DeviceInfo info = self.device;
        int flags = info.cedsCharacteristics;

        // onBtn is bit 4 of cedsCharacteristics, the same test setupWidgets uses.
        if ((flags & 4) != 0) {
            onBtn = true;
        } else {
            onBtn = false;
        }

        boolean advanced = TypeFlags.isKnownType(flags);

        boolean bit100 = TypeFlags.isBit100Set(self.device.cedsCharacteristics);
        RideState ins = RideState.INSTANCE;
        boolean equal = self.device.address.equals(ins.selectedAddress);

        View ctrl = self.findViewById(R.id.button_import);
        Button button = ((Button) ctrl);

        if (button != null) {
            // The & is the non-short-circuit boolean AND; with two plain booleans the result
            // equals &&.
            button.setEnabled(connected & equal);
        }

        String text = "";

        // The battery text stays empty unless this connected device is also the selected one; then
        // it shows the RideState level formatted as a percent.
        if (connected & equal) {
            text = RideState.formatPercent(ins.level);
        }

        TextView textView = ((TextView) self.findViewById(R.id.text_battery));

        if (textView != null) {
            textView.setText(text);
        }

        Button notificationButton = (Button) self.findViewById(R.id.button_notification_setting);
        Button countdownButton = (Button) self.findViewById(R.id.button_countdown);
        Button navigationButton = (Button) self.findViewById(R.id.button_navigation);
        //　カスタムボタン
        Button button2 = (Button) self.findViewById(R.id.button_display_custom);

        // Only devices with neither bit 4 nor a known type have the custom-display button toggled;
        // for the rest it keeps whatever state it had, matching the condition in setupWidgets.
        if (button2 != null) {
            if (!onBtn) {
                if (!advanced) {
                    button2.setEnabled(connected);
                }
            }
        }

        // Nightモード
        Button nightModeButton = (Button)self.findViewById(R.id.button_night_mode);
        // サウンドボタン
        Button soundButton = (Button)self.findViewById(R.id.button_sound);

        Button odometerButton = (Button)self.findViewById(R.id.button_odometer);

        if (odometerButton != null) {
            boolean enabled = false;
            if (connected & equal) {
                enabled = true;
            }
            odometerButton.setEnabled(enabled);
        }

        Button button5 = (Button) self.findViewById(R.id.button_function_name);
        Button button6 = (Button) self.findViewById(R.id.button_avr_power_x);
        Button button7 = (Button) self.findViewById(R.id.button_avr_power_x2);
        Button button8 = (Button) self.findViewById(R.id.button_ftp_value);
        Button button9 = (Button) self.findViewById(R.id.button_screen_display);
        // レコーディングインターバルボタン
        Button recordingButton = (Button) self.findViewById(R.id.button_recording_interval);

        Button resetTripButton = (Button) self.findViewById(R.id.button_reset_trip_distance2);
        if (resetTripButton != null) {
            boolean enabled = false;
            if (connected & equal) {
                enabled = true;
            }
            resetTripButton.setEnabled(enabled);
        }

        // Select-sensor and clock follow connected alone, without requiring this device to be the
        // selected one.
        View button11 = self.findViewById(R.id.button_select_sensor);
        if (button11 != null) {
            ((Button) button11).setEnabled(connected);
        }

        View button12 = self.findViewById(R.id.button_clock);
        if (button12 != null) {
            ((Button) button12).setEnabled(connected);
        }

        button12 = self.findViewById(R.id.button_firmware_update);
        if (button12 != null) {
            // With bit 0x100 set, the firmware button's enabled state is left untouched; otherwise
            // it needs connected and selected.
            if (!bit100) {
                boolean enabled = false;
                if (connected & equal) {
                    enabled = true;
                }

                button12.setEnabled(enabled);
            }
        }

        // tire becomes true only when the command row exists and device.command is not 1, and then
        // the tire row is disabled. For example, command 2 disables tire, while command 1 lets it
        // follow connected. Speed menus have no command row, so there tire always follows
        // connected.
        boolean tire = false;

        button12 = self.findViewById(R.id.button_command);

        if (button12 != null) {
            ((Button)button12).setEnabled(connected);

            if (self.device.command != 1) {
                tire = true;
            }
        }

        button12 = self.findViewById(R.id.button_tire);

        if (button12 != null) {
            boolean enabled = connected;

            if (tire) {
                enabled = false;
            }

            ((Button) button12).setEnabled(enabled);
        }

    }

    /**
     * Calls sendDevice with the address first, then queues a RemoteCall carrying the address, the
     * DFU package path and 0; runWhenBound on the dispatcher decides when it runs.
     */
    public static void startFirmwareUpdate(DeviceSettingsView self) {
        BaseController controller = self.deviceManager;
        String address = self.device.address;
        controller.sendDevice(address);
        address = self.device.address;
        String path = self.getDfuFirmwarePath();
        RemoteCall controller3 = new RemoteCall(address, path, 0);
        controller.dispatcher.runWhenBound(controller3);
    }

    /**
     * Gives Utils.appendToBuilder the firmware directory and the file name dfu.zip.
     */
    private String getDfuFirmwarePath() {
        StringBuilder builder = new StringBuilder();
        return Utils.appendToBuilder(builder, this.getFirmwareDir(), "dfu.zip");
    }

    /**
     * Builds the app files directory path plus "/firmwares/"; the trailing slash lets a file name
     * be appended directly.
     */
    private String getFirmwareDir() {
        return new StringBuilder(this.getContext().getFilesDir().getPath()).append("/firmwares/").toString();
    }

    /**
     * Same directory as the DFU package, with the name mcu.zip.
     */
    private String getMcuFirmwarePath() {
        StringBuilder builder = new StringBuilder();
        return Utils.appendToBuilder(builder, this.getFirmwareDir(), "mcu.zip");
    }

    /**
     * Sends value with a JobConfigProvider built from 15 through showSetError on commandHelper.
     */
    public static void sendBooleanCommand(DeviceSettingsView self, boolean value) {
        JobConfigProvider controller = new JobConfigProvider(15);
        self.commandHelper.showSetError(value, controller);
    }

    /**
     * Packs the three booleans into ViewFlags and hands them to PageTransitions.showPreviousPage
     * for this view's parent flipper, along with three fixed false arguments.
     */
    public final void sendStateChange(boolean dirty, boolean locked, boolean visible) {
        ViewFlags flags = new ViewFlags();
        flags.dirty = dirty;
        flags.locked = locked;
        flags.visible = visible;
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), flags, false, false, false);
    }

    /**
     * First removes this address from the setting store and, when Bluetooth is available, requests
     * a refresh. It then branches on the device. A "CC" device reloads the sensor lists, sends
     * them and goes back. A non-CC device with a nonzero kind goes back without reloading. A
     * non-CC device with kind 0 reloads and sends the lists, then either goes back at once or
     * sends a removal request to the selected unit.
     */
    public final void onConnectButtonClicked() {
        boolean hasMainUnits;
        DeviceInfo info = this.device;
        String address = info.address;
        DeviceSettingsManager manager = this.deviceManager;
        manager.settingStore.deleteDevice(address);
        RideState ins = RideState.INSTANCE;

        if (ins.isBluetoothAvailable()) {
            manager.settingStore.requestRefresh(false);
        }

        info = this.device;
        String kind = info.sensorName;

        if (!"CC".equals(kind)) {
            info = this.device;
            int mode = info.kind;

            if (mode == 0) {
                SensorStore2 ins2 = SensorStore2.INSTANCE;
                ins2.loadSensors();
                ArrayList sensors = ins2.accessorySensors;
                ArrayList sensorSets = ins2.sensorSets;
                this.deviceManager.sendLists(sensors, sensorSets);
                address = this.device.address;
                int sensorId = this.device.label;

                // hasMainUnits becomes the third flag passed to sendStateChange and is also given
                // to the DialogCallback.
                if (ins2.countMainUnits() > 0) {
                    hasMainUnits = true;
                } else {
                    hasMainUnits = false;
                }

                DialogCallback callback = new DialogCallback(this, hasMainUnits);
                MultiTaskHandler helper = this.commandHelper;
                Object owner = helper.target;
                LocalReceiverManager ctx = new LocalReceiverManager(((Context) owner), "Activity");

                // With no selected unit there is nobody to notify, so the page returns immediately
                // with locked set to true.
                if (ins.selectedAddress == null) {
                    this.sendStateChange(true, true, hasMainUnits);
                } else {
                    // The progress dialog is not cancelable, so it stays until the registered
                    // handler deals with it. The handler is a MultiRoleHelper holding the helper,
                    // the dialog, the callback, the receiver manager and the code 18, bound to
                    // ACTION_CC_RD500B_REMOVE_SENSOR.
                    ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(0,
                            ((Context) owner).getString(R.string.mes_saving_to_cc), null);
                    fragment.setCancelable(false);
                    fragment.showNowIn(((Context) owner), ((FragmentManagerDelegate) helper.listener));
                    ctx.register("ACTION_CC_RD500B_REMOVE_SENSOR", new MultiRoleHelper(helper, fragment, callback, ctx, 18));
                    // Both registrations happen before sendIdentifier, so the receiver is in place
                    // when the request carrying the device label and address goes out.
                    ctx.registerWithSystem();
                    ((SettingChannel) helper.owner).sendIdentifier(sensorId, address);
                }

                return;
            } else {
                this.sendStateChange(true, false, false);
                return;
            }
        } else {
            SensorStore2 ins3 = SensorStore2.INSTANCE;
            ins3.loadSensors();
            ArrayList sensors = ins3.accessorySensors;
            ArrayList sensorSets = ins3.sensorSets;
            this.deviceManager.sendLists(sensors, sensorSets);
            this.sendStateChange(true, false, false);
            return;
        }
    }

    public final void setProgressVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the progress group's space, so the rows below do not
        // shift when it toggles; layouts without the group are skipped.
        View view = findViewById(R.id.group_progress);

        if (view != null) {
            view.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        filter.addAction("ACTION_CC_CONNECTED");
        filter.addAction("ACTION_CC_DISCONNECTED");
        filter.addAction("ACTION_CC_OVERWROTE_SETTINGS");
        filter.addAction("ACTION_CC_BATTERY_LEVEL");
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.connectionReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Unregisters before calling super, mirroring the registration order in
        // onAttachedToWindow.
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.connectionReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * True for known device types and for flags with bit 4. For example, flags 4 on an unknown
     * type gives true, and flags 8 on an unknown type gives false.
     */
    public static boolean isAdvancedDevice(int flags) {
        boolean result = false;

        if (TypeFlags.isKnownType(flags)) {
            result = true;
        } else {
            if ((flags & 4) != 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Unknown types always get 0. Known types take RideState.computeFlags for the device id and
     * also gain FLAG_RUNNING when FLAG_SELECTED is absent; self is not read.
     */
    public static int computeFeatureFlags(DeviceSettingsView self, DeviceSettings device) {
        boolean knownType = TypeFlags.isKnownType(device.getDeviceType());

        int flags = 0;

        if (knownType) {
            RideState ins = RideState.INSTANCE;
            flags = ins.computeFlags(device.deviceId);
        }

        if (knownType && (RideState.FLAG_SELECTED & flags) == 0) {
            flags |= RideState.FLAG_RUNNING;
        }

        return flags;
    }

    /**
     * Vertical layout, with the default margin as top and bottom padding, the base layout inflated
     * into this view and the base background color.
     */
    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(0, margin, 0, margin);
        inflate(context, R.layout.device_peripheral, this);

        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    /**
     * Binds every row of the base layout and the inflated menu for one device. It decodes
     * cedsCharacteristics into onBtn (bit 0x04), flag5 (0x08), flag7 (0x10), flag6 (0x20, only for
     * unknown types) plus the known-type and bit 0x40 tests. These decide which rows are hidden,
     * and switch states come from DeviceSettings bits. Rows missing from the inflated menu are
     * skipped by null checks.
     */
    private void setupWidgets(DeviceInfo device) {
        Button button1;
        Button button2;
        Button button5;
        Button button7;
        Button button8;

        TextView textView = functionView.getTextView();
        functionView.setTitleText(device.nickName, false);

        String nickName = device.nickName;
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        Field field = ViewUtils.cachedTextLineField;
        // The title is set through functionView, and an EllipsizeListener built with the nickname
        // and 0.0f is attached as a global layout listener on its text view.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(textView, nickName, 0.0f));
        textView = (TextView) this.findViewById(R.id.text_caption);
        String label1 = this.getResources().getString(R.string.device_name);
        String colon = this.getResources().getString(R.string.colon);
        String label2 = this.getResources().getString(R.string.nick_name);
        // The caption joins the device-name label, the colon, the device name, a space and the
        // nickname label.
        StringBuilder builder = Utils.newBuilderPair(label1, colon).append(device.deviceName).append(" ").append(label2);
        textView.setText(builder.toString());

        EditText editText = ((EditText) this.findViewById(R.id.edit_nick_name));
        // Filters are installed before setText, so the stored nickname passes through the filter
        // too. The watcher is added after setText, so loading the initial value does not trigger
        // it.
        editText.setFilters(this.nickNameFilters);
        editText.setText(device.nickName);
        editText.addTextChangedListener(this.nickNameWatcher);
        textView = (TextView) this.findViewById(R.id.text_uuid);
        textView.setText(device.address);
        TextView textView2 = (TextView) this.findViewById(R.id.text_alert);
        int features = device.services;
        int message;

        // Devices with service bit 1 get the second wording of the third-party alert.
        if ((features & 1) != 0) {
            message = R.string.mes_device_3rd_party_alert2;
        }
        else {
            message = R.string.mes_device_3rd_party_alert;
        }

        textView2.setText(message);

        // 8 is View.GONE, so the alert text is set but the alert stays hidden.
        message = 8;
        textView2.setVisibility(message);
        Drawable drawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
        int left = 0;
        int top = 0;
        int right = drawable.getIntrinsicWidth();
        int bottom = drawable.getIntrinsicHeight();
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size here. This one drawable instance is then shared as the right-hand icon of
        // every row.
        drawable.setBounds(left, top, right, bottom);

        Button button = (Button) this.findViewById(R.id.button_connect);
        SensorStore repo = this.deviceManager.settingStore;
        ArrayList devices;

        // The list is copied while holding the lock on repo.devices, and indexOf then runs on the
        // copy outside the lock.
        synchronized (repo.devices) {
            devices = new ArrayList<>(repo.devices);
        }

        top = devices.indexOf(device.address);
        boolean connected = false;

        if (top >= 0) {
            connected = true;
        }

        this.connected = connected;
        int text = R.string.connect;

        if (connected) {
            text = R.string.disconnect;
        }

        button.setText(text);
        // The connect button still gets its label and a MultiClickListener (code 4), but it is
        // then set to GONE.
        button.setOnClickListener(new MultiClickListener(this, device, 4));

        button.setVisibility(View.GONE);

        this.<Button>findViewById(R.id.button_delete).setOnClickListener(new ClickDispatcher(this, 18));

        RideState ins = RideState.INSTANCE;
        // bit02 is true whenever any unit is selected in RideState, not necessarily this device.
        boolean bit02 = ins.selectedAddress != null;
        features = device.cedsCharacteristics;
        boolean knownType = TypeFlags.isKnownType(features);
        boolean bit40 = TypeFlags.isBit40Set(features);
        boolean onBtn;

        if ((features & 4) != 0) {
            onBtn = true;
        } else {
            onBtn = false;
        }

        boolean flag5;
        if ((features & 8) != 0) {
            flag5 = true;
        } else {
            flag5 = false;
        }

        // flag6 needs bit 0x20 and an unknown type. Features 0x24 on an unknown type give onBtn
        // and flag6 both true; on a known type flag6 is false.
        boolean flag6;
        if ((features & 0x20) != 0) {
            if (knownType) {
                flag6 = false;
            } else {
                flag6 = true;
            }
        } else {
            flag6 = false;
        }

        boolean flag7;
        if ((features & 0x10) != 0) {
            flag7 = true;
        } else {
            flag7 = false;
        }

        String address = this.device.address;
        // The switch bits read below, such as 32, 64 and 4096, all come from this DeviceSettings
        // built for the address with 2.
        DeviceSettings settings = new DeviceSettings(address, 2);

        SensorStore2 ins2 = SensorStore2.INSTANCE;
        SensorBlock set = ins2.loadDi2Setting(address);

        ins2.getDi2SwitchInformation(address);
        int deviceFlags = this.device.cedsCharacteristics;

        View view = findViewById(R.id.button_import);
        button1 = (Button) view;

        if (button1 != null) {
            button1.setOnClickListener(new ActionClickListener8(this, knownType));
            // Import is enabled when the address equals RideState.deviceName, while
            // updateButtonStates later uses connected plus selectedAddress for the same button.
            boolean equal = this.device.address.equals(ins.deviceName);

            button1.setEnabled(equal);
        }

        ViewGroup group = (ViewGroup) this.findViewById(R.id.group_import);

        if (group != null) {
            String kind = this.device.sensorName;

            // The import group stays visible only for "CC" devices.
            if (!"CC".equals(kind)) {
                group.setVisibility(View.GONE);
            }
        }

        textView = (TextView) this.findViewById(R.id.text_battery);

        if (textView != null) {
            String level = "";

            if (bit02 && device.address.equals(ins.selectedAddress)) {
                level = RideState.formatPercent(ins.level);
            }

            textView.setText(level);
        }

        view = this.findViewById(R.id.group_battery);
        ViewGroup ctrl = ((ViewGroup) view);
        if (ctrl != null) {
            int visibility = View.INVISIBLE;
            // Unknown types keep the battery group's space but hide it.
            if (knownType) {
                visibility = View.VISIBLE;
            }
            ctrl.setVisibility(visibility);
        }

        textView = ((TextView) this.findViewById(R.id.text_clock));

        if (textView != null) {
            textView.setText(R.string.h_24);
        }

        textView = ((TextView) this.findViewById(R.id.text_tire));

        if (textView != null) {
            top = device.wheel;

            // A wheel value of 0 falls back to 2096, shown as "2096mm".
            if (top == 0) {
                top = 2096;
            }

            textView.setText(String.format("%dmm", top));
        }

        textView = (TextView) this.findViewById(R.id.text_command);

        if (textView != null) {
            int commandType = device.command;
            top = R.string.speed;

            // A command value of 2 shows the cadence label; any other value shows speed.
            if (commandType == 2) {
                top = R.string.cadence;
            }

            textView.setText(top);
        }

        Button button3 = (Button) this.findViewById(R.id.button_notification_setting);

        if (button3 != null) {
            button3.setOnClickListener(new ClickDispatcher(this, 19));
            button3.setEnabled(true);
            button3.setCompoundDrawables(null, null, drawable, null);

            // The notification row is hidden when bit 0x10 is set or the type is known.
            if (flag7 | knownType) {
                button3.setVisibility(View.GONE);
            }
        }

        Button button4 = (Button) this.findViewById(R.id.button_countdown);
        if (button4 != null) {
            button4.setOnClickListener(new ClickDispatcher(this, 20));
            button4.setEnabled(true);
            button4.setCompoundDrawables(null, null, drawable, null);

            // Countdown is first hidden for devices without bit 4, then shown again when bit 0x40
            // is set and SensorStore2 reports feature bit 2. Because != binds tighter than &, the
            // test reads bit40 & (functions != 0).
            if (!onBtn) {
                button4.setVisibility(View.GONE);
            }

            long functions = ins2.getFeatures(settings.deviceId);
            functions = functions & 2;

            if (bit40 & functions != 0) {
                button4.setVisibility(View.VISIBLE);
            }
        }

        button4 = (Button) this.findViewById(R.id.button_navigation);

        if (button4 != null) {
            button4.setOnClickListener(new ClickDispatcher(this, 21));
            button4.setEnabled(true);
            button4.setCompoundDrawables(null, null, drawable, null);

            // Navigation stays visible when either onBtn or bit 0x40 holds.
            if (!onBtn) {
                if (!bit40) {
                    button4.setVisibility(View.GONE);
                }
            }
        }

        button4 = (Button) this.findViewById(R.id.button_target_altitude);
        if (button4 != null) {
            button4.setOnClickListener(new ClickDispatcher(this, 0));
            button4.setEnabled(true);
            button4.setCompoundDrawables(null, null, drawable, null);

            // Target altitude needs bit 0x08 or bit 0x40 to stay visible.
            if (!flag5) {
                if (!bit40) {
                    button4.setVisibility(View.GONE);
                }
            }
        }

        ViewGroup group2 = (ViewGroup)this.findViewById(R.id.group_auto_pause);
        if (group2 != null) {
            SlideSwitch switcher = (SlideSwitch) this.findViewById(R.id.slide_auto_pause);
            // Auto pause reflects switch bit 32 and writes back through a FlagSwitchListener with
            // code 0; it is hidden in the same cases as the notification row.
            switcher.setChecked(settings.hasSwitch(32));
            switcher.setListener(new FlagSwitchListener(settings, 0));
            if ((flag7 | knownType)) {
                group2.setVisibility(View.GONE);
            }
        }

        // The progress group shows while this device is RideState.address but not yet the device
        // that matters for its class: deviceName for advanced devices, selectedAddress for the
        // rest. For example, an advanced device whose address equals ins.address but not
        // ins.deviceName shows progress.
        if (isAdvancedDevice(features)) {
            boolean equal = this.device.address.equals(ins.address);
            setProgressVisible(equal && !this.device.address.equals(ins.deviceName));
        }
        else {
            boolean equal = this.device.address.equals(ins.address);
            setProgressVisible(equal && !this.device.address.equals(ins.selectedAddress));
        }

        button4 = (Button)this.findViewById(R.id.button_display_custom);

        if (button4 != null) {
            // All four flags go to the click listener; enabled state is set only for devices with
            // neither bit 4 nor a known type, and it follows bit02.
            button4.setOnClickListener(new MenuClickListener2(this, flag7, onBtn, knownType, bit40));

            if (!onBtn && !knownType) {
                button4.setEnabled(bit02);
            }

            button4.setCompoundDrawables(null, null, drawable, null);
        }

        button4 = (Button) this.findViewById(R.id.button_night_mode);

        if (button4 != null) {
            button4.setOnClickListener(new ClickDispatcher(this, 1));
            button4.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_night_mode);
        ctrl = ((ViewGroup) view);

        if (ctrl != null) {
            // The night-mode group is hidden unless onBtn or a known type.
            if (!onBtn) {
                if (!knownType) {
                    ctrl.setVisibility(View.GONE);
                }
            }

            textView = ((TextView) this.findViewById(R.id.text_night_mode));

            Context context1 = this.getContext();

            String ret = "";

            // Switch bit 4096 shows the seasonal label. Otherwise the start and end are stored as
            // hhmm integers: 2130 splits by /100 and %100 into 21 and 30, and 600 into 6 and 0.
            if (settings.hasSwitch(4096)) {
                ret = context1.getString(R.string.seasonal_adjustment);
            } else {
                top = settings.getNightModeStartTime();
                ret = context1.getString(R.string.hour_min, top / 100, top % 100);
                ret += context1.getString(R.string.time_range);
                top = settings.getNightModeEndTime();
                ret += context1.getString(R.string.hour_min, top / 100, top % 100);
            }

            textView.setText(ret);
            top = R.color.gray;

            // The text is black when switch bit 64 is set and gray otherwise.
            if (settings.hasSwitch(64)) {
                top = R.color.black;
            }

            textView.setTextColor(ResourceUtil.getColor(this.getContext(), top));
        }

        Button button6 = (Button)this.findViewById(R.id.button_sound);

        if (button6 != null) {
            button6.setOnClickListener(new ClickDispatcher(this, 2));
            button6.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_sound);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            // The sound group is hidden unless onBtn or bit 0x40.
            if (!onBtn) {
                if (!bit40) {
                    ctrl.setVisibility(View.GONE);
                }
            }

            textView = ((TextView) this.findViewById(R.id.text_sound));
            Context ictx = this.getContext();
            // Builds "touch, delimiter, alert, delimiter, notification", noting each piece's start
            // and end so a span covers just that piece. Touch, alert and notification are styled
            // by switch bits 128, 256 and 512, and the delimiters always use true. The flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int pos = ssb.length();
            ssb.append(ictx.getString(R.string.touch));
            int end = ssb.length();

            boolean flag = settings.hasSwitch(128);
            ssb.setSpan(DeviceSettings.createTextSpan(ictx, flag), pos, end, 33);
            pos = ssb.length();
            ssb.append(ictx.getString(R.string.sound_delimiter));
            end = ssb.length();

            ssb.setSpan(DeviceSettings.createTextSpan(ictx, true), pos, end, 33);
            pos = ssb.length();
            ssb.append(ictx.getString(R.string.alert));
            end = ssb.length();

            flag = settings.hasSwitch(256);
            ssb.setSpan(DeviceSettings.createTextSpan(ictx, flag), pos, end, 33);
            pos = ssb.length();
            ssb.append(ictx.getString(R.string.sound_delimiter));
            end = ssb.length();

            ssb.setSpan(DeviceSettings.createTextSpan(ictx, true), pos, end, 33);
            pos = ssb.length();
            ssb.append(ictx.getString(R.string.notification));
            end = ssb.length();

            flag = settings.hasSwitch(512);
            ssb.setSpan(DeviceSettings.createTextSpan(ictx, flag), pos, end, 33);
            textView.setText(ssb);
        }

        ViewGroup group3 = (ViewGroup) findViewById(R.id.group_compass);
        if (group3 != null) {
            SlideSwitch switcher = (SlideSwitch)this.findViewById(R.id.slide_compass);
            // Compass reflects switch bit 1024 and writes through a ToggleListener with code 0,
            // which, unlike FlagSwitchListener, also receives this view.
            switcher.setChecked(settings.hasSwitch(1024));
            switcher.setListener(new ToggleListener(this, settings, 0));
            if (!onBtn) {
                if (!bit40) {
                    group3.setVisibility(View.GONE);
                }
            }
        }

        button2 = (Button)this.findViewById(R.id.button_odometer);
        if (button2 != null) {
            // Basic devices hide every row after the odometer, so the odometer takes the bottom
            // background; the others use center.
            if (!onBtn && !knownType) {
                top = R.drawable.window_bottom;
            }
            else {
                top = R.drawable.window_center;
            }

            ViewUtils.setBackgroundKeepPadding(button2, top);
            button2.setOnClickListener(new ClickDispatcher(this, 3));

            // Enabled only when a unit is selected and it is this device.
            boolean equal = bit02 && device.address.equals(ins.selectedAddress);
            button2.setEnabled(equal);
            button2.setCompoundDrawables(null, null, drawable, null);
        }

        Button btn7 = (Button)this.findViewById(R.id.button_lap_custom);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 4));
            btn7.setEnabled(true);
            btn7.setCompoundDrawables(null, null, drawable, null);
            // Lap custom needs bit 0x08 or bit 0x40, like target altitude.
            if (!flag5) {
                if (!bit40) {
                    btn7.setVisibility(View.GONE);
                }
            }
        }

        btn7 = (Button)this.findViewById(R.id.button_function_name);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 5));
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_function_name);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            // The function-name group is always hidden here; its text is still set to the short
            // label when switch bit 2048 is set and the full label otherwise.
            ctrl.setVisibility(View.GONE);
            TextView textFunctionName = ((TextView)this.findViewById(R.id.text_function_name));
            Context ictx = this.getContext();

            boolean shortNameFlag = settings.hasSwitch(2048);

            String s = "";

            if (!shortNameFlag) {
                s = ictx.getString(R.string.function_full);
            }
            else if (shortNameFlag) {
                s = ictx.getString(R.string.function_short);
            }

            textFunctionName.setText(s);
        }

        button5 = (Button)this.findViewById(R.id.button_avr_power_x);
        if (button5 != null) {
            button5.setOnClickListener(new ClickDispatcher(this, 6));
            button5.setEnabled(true);
            button5.setCompoundDrawables(null, null, drawable, null);
            // Average power x is hidden when bit 4 is missing or flag6 holds, while x2 and FTP are
            // shown only under flag6. With onBtn set, x shows when flag6 is false, and x2 and FTP
            // show when it is true.
            if (!onBtn || flag6) {
                button5.setVisibility(View.GONE);
            }
        }

        button7 = (Button)this.findViewById(R.id.button_avr_power_x2);
        if (button7 != null) {
            button7.setOnClickListener(new ClickDispatcher(this, 7));
            button7.setEnabled(true);
            button7.setCompoundDrawables(null, null, drawable, null);

            if (!flag6) {
                button7.setVisibility(View.GONE);
            }
        }

        button8 = (Button)this.findViewById(R.id.button_ftp_value);
        if (button8 != null) {
            button8.setOnClickListener(new ClickDispatcher(this, 8));
            button8.setEnabled(true);
            button8.setCompoundDrawables(null, null, drawable, null);
            if (!flag6) {
                button8.setVisibility(View.GONE);
            }
        }

        btn7 = (Button)this.findViewById(R.id.button_di2_switch);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 9));
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        btn7 = (Button)this.findViewById(R.id.button_gear_information);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 10));
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        group = (ViewGroup)this.findViewById(R.id.group_gear_information);
        if (group != null) {
            textView = ((TextView)this.findViewById(R.id.text_teeth_or_ratio));

            // Bit 2 of the DI2 block selects the gear-ratio label instead of teeth; this is the
            // block loaded at the top of this method.
            boolean gearRatio = (set.blockByteB & 2) != 0;
            top = R.string.di2_teeth;

            if (gearRatio) {
                top = R.string.di2_gear_ratio;
            }

            textView.setText(top);
        }

        view = findViewById(R.id.group_error_message);
        ctrl = ((ViewGroup)view);
        if (ctrl != null) {
            SlideSwitch switcher = (SlideSwitch) this.findViewById(R.id.slide_error_message);
            // Checked from errorMessageOn, which refresh always sets to false. The group is then
            // hidden, and its listener uses PeripheralViewFactory code 0, while shifting mode uses
            // code 1.
            switcher.setChecked(errorMessageOn);
            switcher.setListener(new PeripheralViewFactory(this, 0));
            ctrl.setVisibility(View.GONE);
        }

        view = findViewById(R.id.group_shifting_mode);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            SlideSwitch switcher = (SlideSwitch)this.findViewById(R.id.slide_shifting_mode);
            switcher.setChecked(shiftingModeOn);
            switcher.setListener(new PeripheralViewFactory(this, 1));
        }

        btn7 = (Button)this.findViewById(R.id.button_screen_display);
        if (btn7 != null) {
            btn7.setOnClickListener(new ConfirmClickListener2(this, onBtn, knownType));
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_screen_display);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            // The screen-display group is hidden unless onBtn or bit 0x40.
            if (!onBtn) {
                if (!bit40) {
                    ctrl.setVisibility(View.GONE);
                }
            }

            textView = ((TextView) this.findViewById(R.id.text_screen_display));
        }

        view = findViewById(R.id.group_altitude_adjustment);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            SlideSwitch switcher = (SlideSwitch)this.findViewById(R.id.slide_altitude_adjustment);
            // Altitude adjustment uses switch bit 16384 and ToggleListener code 1, and it is shown
            // only with bit 0x40.
            switcher.setChecked(settings.hasSwitch(16384));
            switcher.setListener(new ToggleListener(this, settings, 1));

            if (!bit40) {
                ctrl.setVisibility(View.GONE);
            }
        }

        view = findViewById(R.id.group_auto_deletion);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            SlideSwitch switcher = (SlideSwitch)this.findViewById(R.id.slide_auto_deletion);
            // Auto deletion uses switch bit 32768 with FlagSwitchListener code 1, and it is shown
            // only for known types.
            switcher.setChecked(settings.hasSwitch(32768));
            switcher.setListener(new FlagSwitchListener(settings, 1));

            if (!knownType) {
                ctrl.setVisibility(View.GONE);
            }
        }

        view = findViewById(R.id.group_glonass);
        ctrl = ((ViewGroup)view);

        if (ctrl != null) {
            SlideSwitch switcher = (SlideSwitch)this.findViewById(R.id.slide_glonass);
            // GLONASS uses switch bit 8192 with ToggleListener code 2, and it is shown only for
            // known types.
            switcher.setChecked(settings.hasSwitch(8192));
            switcher.setListener(new ToggleListener(this, settings, 2));

            if (!knownType) {
                ctrl.setVisibility(View.GONE);
            }
        }

        btn7 = (Button)this.findViewById(R.id.button_recording_interval);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 11));
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_recording_interval);
        ctrl = ((ViewGroup)view);
        if (ctrl != null) {
            // The recording-interval group is shown only for known types.
            if (!knownType) {
                ctrl.setVisibility(View.GONE);
            }

            textView = ((TextView)this.findViewById(R.id.text_recording_interval));
        }

        btn7 = (Button)this.findViewById(R.id.button_reset_trip_distance2);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 12));
            // Enabled whenever any unit is selected; updateButtonStates later tightens this to
            // connected and selected.
            btn7.setEnabled(bit02);
            btn7.setCompoundDrawables(null, null, drawable, null);
        }

        btn7 = (Button)this.findViewById(R.id.button_select_sensor);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 13));
            btn7.setEnabled(true);
            btn7.setCompoundDrawables(null, null, drawable, null);

            // shown only when the sensor set has at least one sensor
            int visibility = View.GONE;
            // A null sensorSet, as when refresh found no set labelled with this address, leaves
            // the button GONE. The loop does not stop early, so one non-null name anywhere is
            // enough.
            CCSensorSet currentSet = this.sensorSet;
            if (currentSet != null) {
                String[] arr = currentSet.sensorNames;
                int len = arr.length;
                int i;

                for (i = 0; i < len; ++i) {
                    if (arr[i] != null) {
                        visibility = View.VISIBLE;
                    }
                }
            }

            btn7.setVisibility(visibility);
        }

        button4 = (Button)this.findViewById(R.id.button_clock);
        if (button4 != null) {
            button4.setOnClickListener(new ClickDispatcher(this, 14));
            // The clock button follows bit02, but its group is then always hidden.
            button4.setEnabled(bit02);
            button4.setCompoundDrawables(null, null, drawable, null);
        }

        view = findViewById(R.id.group_clock);
        ctrl = ((ViewGroup)view);
        if (ctrl != null) {
            ctrl.setVisibility(View.GONE);
        }

        button2 = (Button)this.findViewById(R.id.button_firmware_update);
        if (button2 != null) {
            // Enabled only when this device is the selected unit; hidden for devices with neither
            // bit 4 nor a known type.
            button2.setOnClickListener(new FirmwareClickListener(this, knownType, features));
            button2.setEnabled(bit02 && device.address.equals(ins.selectedAddress));
            button2.setCompoundDrawables(null, null, drawable, null);
            if (!onBtn && !knownType) {
                button2.setVisibility(View.GONE);
            }
        }

        Button button9 = (Button)this.findViewById(R.id.button_command);
        boolean notSpeed;
        if (button9 != null) {
            button9.setOnClickListener(new ClickDispatcher(this, 15));
            button9.setEnabled(true);
            button9.setCompoundDrawables(null, null, drawable, null);
            // notSpeed is true only when the command row exists and command is not 1. For example,
            // command 2 disables the tire row, while a speed menu without a command row leaves
            // tire enabled.
            if (device.command != 1) {
                notSpeed = true;
            } else {
                notSpeed = false;
            }
        } else {
            notSpeed = false;
        }

        btn7 = (Button)this.findViewById(R.id.button_tire);
        if (btn7 != null) {
            btn7.setOnClickListener(new ClickDispatcher(this, 16));
            btn7.setEnabled(!notSpeed);
            btn7.setCompoundDrawables(null, null, drawable, null);
        }
    }

    public void setDestinationItemHeight(int destinationItemHeight) {
        this.destinationItemHeight = destinationItemHeight;
    }

    public void setFunctionLapListView(FunctionListView functionLapListView) {
        this.functionLapListView = functionLapListView;
    }

    public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }

    public void setFunctionSwitchListView(FunctionListView functionSwitchListView) {
        this.functionSwitchListView = functionSwitchListView;
    }

    /**
     * Must be called before setup2 and release, which use this view's button.
     */
    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    /**
     * Must be called before onPageEvent, which hides this view.
     */
    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setPostalAddressListView(AddressButtonsView postalAddressListView) {
        this.postalAddressListView = postalAddressListView;
    }
}
