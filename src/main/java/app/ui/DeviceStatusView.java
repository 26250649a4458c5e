/*
 * A quick-settings panel for the ride device. It shows auto-lap, countdown, security, destination
 * and target-altitude controls, and each group is shown or hidden according to the connected
 * device's capability flags. setup2 fills the texts and switch states from SettingsStore
 * preferences, wires the click and toggle listeners, hides the quick-setting button, and registers
 * a "v5" LocalReceiverManager group. release clears those listeners and that group and hides the
 * waiting view again. updateButtonsVisibility reads RideState and SensorStore2 to choose the
 * visible groups and their window backgrounds, and setup2 calls it last. functionView and
 * operationView must be set through their setters before setup2 or release runs, since both
 * dereference them.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.widget.SlideSwitch;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.broadcast.AndroidCompatHelper;
import app.core2.EllipsizeListener;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.intent.Utils;
import app.ble.SensorStore2;
import app.trip2.BaseController;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import ble.protocol.TypeFlags;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;

public final class DeviceStatusView extends LinearLayout implements ScreenController {
    public FunctionView functionView;
    public OperationView operationView;
    public MapController mapController;
    public AddressButtonsView postalAddressListView;
    public TextView autoLapText;
    public TextView countdownText;

    /**
     * Registered on the local broadcaster for the four connect and disconnect actions while the
     * view is attached, and unregistered on detach.
     */
    public DispatchReceiver statusReceiver;

    public BaseController settingsBinding;
    public FragmentManagerDelegate settingsStore;

    /**
     * onMove casts this to SwitchingCallback and its target to TripSettingViewFactory, so any
     * other ContentHost implementation would throw ClassCastException there.
     */
    public ContentHost listener;

    public DeviceStatusView(Context context) {
        super(context);
    }

    /**
     * Sends the requested visibility together with the FunctionView's Sensors header value as
     * "functionHeight". sendBroadcastSync runs the receivers before this method returns.
     */
    public final void sendWaitingViewVisibility(int visibility) {
        Intent intent = Utils.createIntentWithExtra(visibility, "ACTION_CHANGE_WAITING_VIEW_VISIBILITY", "visibility");

        int functionHeight = functionView.getSensorValue(HeaderStyle.Sensors);

        intent.putExtra("functionHeight", functionHeight);
        LocalBroadcastManager e = AndroidCompatHelper.getLocalBroadcaster(this.getContext());
        e.sendBroadcastSync(intent);
    }

    /**
     * viewFlags is masked with 0x17, and any of those bits forces the security group visible.
     * Every device capability counts as 0 when RideState has no deviceName. With no device, the
     * auto-lap group stays visible, group_sc100b is hidden, and security appears only when the
     * masked flags are nonzero.
     */
    public final void updateButtonsVisibility(int viewFlags) {
        RideState rideState = RideState.INSTANCE;
        int internal = viewFlags & 0x17;

        int connected = (int)((rideState.deviceName == null) ? 0 : 1);
        int sc100b = (int)((connected != 0) && ((rideState.flags & 0x4) != 0) ? 1 : 0);
        int isBit8Set = connected != 0 ? rideState.flags & 0x8 : 0;
        int isBit16Set = (int)((connected != 0) && ((rideState.flags & 0x10) != 0) ? 1 : 0);
        int destinationListType = (int)((connected != 0) && TypeFlags.hasDestinationList(rideState.flags) ? 1 : 0);
        int noAutoLapType = (int)((connected != 0) && TypeFlags.hasNoAutoLap(rideState.flags) ? 1 : 0);
        // Security is offered only for a connected device that has neither bit 0x10 nor a
        // destination list.
        int securityEnabled = (int)((connected != 0) && (isBit16Set == 0) && (destinationListType == 0) ? 1 : 0);
        int showButton = (int)((internal != 0) ? 1 : 0);
        // Unlike the values above, this does not test connected. Auto-lap is hidden only by bit
        // 0x10 or the no-auto-lap type. For example, a connected device with flags 0x10 hides it.
        int showTargetAltitude = (int)((isBit16Set == 0) && (noAutoLapType == 0) ? 1 : 0);

        // Feature bits for the named device, or 0 with no device. Only bit 2 is tested below, and
        // only for destination-list devices.
        long flag = connected != 0 ? SensorStore2.INSTANCE.getFeatures(rideState.deviceName) : 0L;

        ViewGroup togroup = (ViewGroup)findViewById(R.id.group_auto_lap);
        togroup.setVisibility(showTargetAltitude != 0 ? View.VISIBLE : View.GONE);
        // For destination-list devices, feature bit 2 makes the auto-lap group visible even when
        // the step above hid it, and gives it the full window background. Without bit 2 it keeps
        // the top-only background.
        if (destinationListType != 0) {
            if ((flag & 2L) != 0L) {
                togroup.setVisibility(View.VISIBLE);
                ViewUtils.setBackgroundKeepPadding((ViewGroup)togroup, R.drawable.window);
            } else {
                ViewUtils.setBackgroundKeepPadding((ViewGroup)togroup, R.drawable.window_top);
            }
        } else {
            // The auto-lap group takes the top background when the security group will sit below
            // it, and the standalone window otherwise.
            ViewUtils.setBackgroundKeepPadding((ViewGroup)togroup, ((securityEnabled != 0) || (showButton != 0)) ? R.drawable.window_top : R.drawable.window);
        }

        ViewGroup togroup2 = (ViewGroup)findViewById(R.id.group_security);
        if ((securityEnabled == 0) && (showButton == 0)) {
            togroup2.setVisibility(View.GONE);
        } else {
            togroup2.setVisibility(View.VISIBLE);
        }
        ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_security), R.drawable.window_bottom);

        ViewGroup togroup3 = (ViewGroup)findViewById(R.id.group_sc100b);
        // The sc100b group appears for sc100b-capable devices and for destination-list devices.
        togroup3.setVisibility((sc100b != 0) || (destinationListType != 0) ? View.VISIBLE : View.GONE);

        togroup = (ViewGroup)findViewById(R.id.group_countdown);
        // The countdown group's visibility changes only for destination-list devices and follows
        // feature bit 2. findViewById may return null here, hence the check.
        if ((togroup != null) && (destinationListType != 0)) {
            if ((flag & 2L) != 0L) {
                togroup.setVisibility(View.VISIBLE);
            } else {
                togroup.setVisibility(View.GONE);
            }
        }

        ViewGroup togroup4 = (ViewGroup)findViewById(R.id.group_target_altitude);
        // The destination button sits in the middle of its group normally, and at the top when the
        // device has a destination list.
        ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_destination), destinationListType == 0 ? R.drawable.window_center : R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_target_altitude), R.drawable.window_bottom);

        TextView tv = (TextView)findViewById(R.id.text_destination);
        String destinationName = null;
        // The destination text comes from the Destination stored in "destination_for_sc100b" for
        // sc100b devices, or from the last saved destination for destination-list devices.
        // Otherwise it stays empty.
        if (sc100b != 0) {
            byte[] bytes = AndroidCompatHelper.loadBytesPref(SettingsStore.INSTANCE.prefs, "destination_for_sc100b");
            Destination destination = bytes != null ? Destination.fromBytes(bytes) : null;
            destinationName = destination != null ? destination.name : null;
        } else if (destinationListType != 0) {
            ArrayList<Destination> destinations = SettingsStore.INSTANCE.getDestinations();
            destinationName = null;
            if (destinations.size() != 0) {
                Destination lastDestination = null;
                // Only the final element survives the loop, so the list's last entry is shown.
                for (Destination destination : destinations) {
                    lastDestination = destination;
                }
                destinationName = lastDestination != null ? lastDestination.name : null;
            }
        }
        tv.setText(destinationName != null ? destinationName : "");
        // A new EllipsizeListener is added on every call that has a name, and none is removed
        // here.
        if (destinationName != null) {
            TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
            EllipsizeListener listener = new EllipsizeListener(tv, destinationName, 0.0F);
            tv.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }

        tv = (TextView)findViewById(R.id.text_target_altitude);
        SettingsStore settings = SettingsStore.INSTANCE;
        // Units code 1 selects feet and anything else meters. For example, a target of 500 with
        // units 1 prints 500 followed by the feet string.
        String unit = settings.activity.getString(settings.getUnits() == 1 ? R.string.feet : R.string.m);
        tv.setText(String.format("%d%s", settings.getTargetAltitudeValue(), unit));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CC_CONNECTED");
        filter.addAction("ACTION_CC_DISCONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.statusReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        LocalReceiverManager.unregister(getContext(), "v5");
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.statusReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onPageEvent(Object data) {
    }

    @Override
    public final void onMove(Direction state) {
        if (this.listener != null) {
            TripSettingViewFactory factory = (TripSettingViewFactory) ((SwitchingCallback) this.listener).target;
            Direction direction = Direction.In;
            if (state == direction) {
                TripDetailView tripDetailView = factory.host;
                tripDetailView.pager.setOffscreenPageLimit(1);
                tripDetailView.pager.setCurrentItem(2, false);
                tripDetailView.reloading = true;
            }
        }
    }

    @Override
    public final void refresh(Object data) {
    }

    @Override
    public final void release() {
        // Undoes setup2: drops the "v5" receivers, the switch and button listeners, and restores
        // the quick-setting button that setup2 hid.
        LocalReceiverManager.unregister(getContext(), "v5");
        ((SlideSwitch) this.findViewById(R.id.slide_auto_lap)).setListener(null);
        ((SlideSwitch) this.findViewById(R.id.slide_countdown)).setListener(null);

        // 恢复按钮
        View btnBack = functionView.getButton();
        btnBack.setOnClickListener((View.OnClickListener) null);
        View quickBtn = functionView.getQuickSettingButton();
        quickBtn.setVisibility(View.VISIBLE);

        Button btnSecurity = (Button)this.findViewById(R.id.button_security);
        btnSecurity.setOnClickListener((View.OnClickListener) null);
        Button btnDestination = (Button)this.findViewById(R.id.button_destination);
        btnDestination.setOnClickListener((View.OnClickListener) null);
        Button btnAltitude = (Button)this.findViewById(R.id.button_target_altitude);
        btnAltitude.setOnClickListener((View.OnClickListener) null);

        // Hides the waiting view that setup2 may have shown.
        sendWaitingViewVisibility(View.INVISIBLE);
    }

    @Override
    public final void setup2() {
        int sc100b;
        RideState rideState = RideState.INSTANCE;
        String first = (String) rideState.getPair().first;
        // The waiting view is shown when the paired address (pair.first) is non-null and differs
        // from connectedAddress. The sc100b variable is then reused below to hold color resource
        // ids.
        sc100b = (first != null) && (!first.equals(rideState.connectedAddress)) ? 1 : 0;
        if (sc100b != 0) {
            sendWaitingViewVisibility(View.VISIBLE);
        }

        TextView tv;
        Button btn;
        Drawable drawable;
        FunctionView view = functionView;
        view.setTitle(R.string.quick_setting);

        SettingsStore settings = SettingsStore.INSTANCE;

        /* auto lap */
        autoLapText.setText(settings.getAutoLapLabel());
        tv = autoLapText;
        boolean isEnabled = settings.prefs.getBoolean("auto_lap_availability", false);
        // Text is black when the feature is enabled and gray when it is off. The countdown text
        // follows the same rule.
        sc100b = isEnabled ? R.color.black : R.color.gray;
        tv.setTextColor(ResourceUtil.getColor(getContext(), sc100b));

        /* countdown */
        tv = countdownText;
        String sText = "";
        boolean isAvailable = settings.prefs.getBoolean("countdown_availability", false);
        Context context = settings.activity;
        int type = settings.prefs.getInt("countdown_type", 0);
        // A stored countdown_type outside 0..1 falls back to 0, the distance countdown.
        if (type < 0 || type > 1) {
            type = 0;
        }
        if (type == 0) {
            String alarmDistance;
            String unit = context.getString(settings.getUnits() == 1 ? R.string.mile : R.string.km);
            // type is reused to hold the countdown distance value, printed with mile or km per the
            // units setting.
            type = settings.getCountdownDistance();
            alarmDistance = String.format("%d%s", type, unit);

            String cdDist = settings.activity.getString(R.string.distance);
            sText = Utils.concat3(cdDist, settings.activity.getString(R.string.colon), alarmDistance);
        } else if (type == 1) {
            // countdown_time packs hours*100+minutes. For example, 130 passes 1 and 30 to
            // hour_min, and the default 1 gives 0 hours 1 minute.
            int alarmTime = settings.prefs.getInt("countdown_time", 1);
            String a3 = settings.activity.getString(R.string.hour_min,
                    new Object[] { alarmTime / 100, alarmTime % 100 });
            sText = Utils.concat3(settings.activity.getString(R.string.time),
                    settings.activity.getString(R.string.colon), a3);
        } else if (type == 2) {
            String alarmAltitude;
            String unit = context.getString(settings.getUnits() == 1 ? R.string.feet : R.string.m);
            type = settings.getCountdownAltitude();
            alarmAltitude = String.format("%d%s", type, unit);
            sText = Utils.concat3(settings.activity.getString(R.string.altitude),
                    settings.activity.getString(R.string.colon), alarmAltitude);
        }
        tv.setText(sText);
        tv = countdownText;
        sc100b = isAvailable ? R.color.black : R.color.gray;
        tv.setTextColor(ResourceUtil.getColor(getContext(), sc100b));

        // Default backgrounds. updateButtonsVisibility, called at the end, may replace them to
        // match the device.
        ViewUtils.setBackgroundKeepPadding((ViewGroup)this.findViewById(R.id.group_auto_lap), R.drawable.window);
        ViewUtils.setBackgroundKeepPadding((ViewGroup)this.findViewById(R.id.group_countdown), R.drawable.window_top);

        SlideSwitch switchAutoLap = (SlideSwitch) findViewById(R.id.slide_auto_lap);
        switchAutoLap.setChecked(settings.prefs.getBoolean("auto_lap_availability", false));
        // Index 0 handles auto-lap and 1 handles countdown. release clears both listeners.
        switchAutoLap.setListener(new AvailabilityToggleListener(this, settings, 0));
        SlideSwitch switchCountdown = (SlideSwitch) findViewById(R.id.slide_countdown);
        switchCountdown.setChecked(settings.prefs.getBoolean("countdown_availability", false));
        switchCountdown.setListener(new AvailabilityToggleListener(this, settings, 1));

        View button = functionView.getButton();
        // The function view's main button becomes a back button handled by index 0, and release
        // removes the handler.
        button.setOnClickListener(new AccountClickListener(this, 0));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        // 隐藏设置按钮
        button = functionView.getQuickSettingButton();
        button.setVisibility(View.INVISIBLE);

        /* icon for buttons */
        drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        // setCompoundDrawables draws with the drawable's bounds, so they are set to its intrinsic
        // size. The same instance is shared by all three buttons.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);

        btn = (Button) findViewById(R.id.button_security);
        // Indexes 1, 2 and 3 select the security, destination and target-altitude actions.
        btn.setOnClickListener(new AccountClickListener(this, 1));
        btn.setCompoundDrawables(null, null, drawable, null);
        btn = (Button)findViewById(R.id.button_destination);
        btn.setOnClickListener(new AccountClickListener(this, 2));
        btn.setCompoundDrawables(null, null, drawable, null);
        btn = (Button)findViewById(R.id.button_target_altitude);
        btn.setOnClickListener(new AccountClickListener(this, 3));
        btn.setCompoundDrawables(null, null, drawable, null);

        ViewUtils.setBackgroundKeepPadding(btn, R.drawable.window_bottom);

        /* sc100b 更新文本 */
        tv = (TextView) findViewById(R.id.text_for_sc100b);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        // operationView is hidden only if it is currently visible, so a GONE state is left as it
        // is.
        if (operationView.getVisibility() == View.VISIBLE) {
            operationView.setVisibility(View.INVISIBLE);
        }

        // The current connecting services serve as the viewFlags whose masked bits force the
        // security group.
        this.updateButtonsVisibility(rideState.connectingServices);
        // The "v5" tag is what release and onDetachedFromWindow pass to
        // LocalReceiverManager.unregister. Device connection and settings-overwrite events reach
        // FunctionViewFactory with indexes 3 and 4.
        LocalReceiverManager manager = new LocalReceiverManager(this.getContext(), "v5");
        manager.register("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED", new FunctionViewFactory(this, 3));
        manager.register("ACTION_CC_OVERWROTE_SETTINGS", new FunctionViewFactory(this, 4));
        manager.registerWithSystem();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setOperationView(
            OperationView operationView) {
        this.operationView = operationView;
    }

    public void setPostalAddressListView(AddressButtonsView view) {
        this.postalAddressListView = view;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void setListener(ContentHost hostView) {
        this.listener = hostView;
    }

}
