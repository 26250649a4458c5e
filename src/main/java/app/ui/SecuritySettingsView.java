/*
 * A settings page with two switches, for the computer and for sensors, whose states live in
 * SettingsStore preferences. setType and setFunctionView come first, then buildLayout inflates the
 * layout, then setup2 wires the back button and switch listeners; release detaches those listeners
 * again. While attached, it hears smart device connect and disconnect broadcasts through
 * DispatchReceiver kind 28. In QuickSetting mode, updateSwitchVisibility shows only the groups
 * that match the connecting services flags.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.SlideSwitch;
import app.cycling.callback.DispatchReceiver;
import app.trip2.BaseController;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import app.sensor.DeviceInfo;
import app.core2.ViewUtils;
import app.broadcast.AndroidCompatHelper;
import app.res.ResourceUtil;

public final class SecuritySettingsView extends LinearLayout implements ScreenController {
    public final BaseController settings;
    public final DispatchReceiver receiver;
    public SettingsCategory2 type;
    public FunctionView functionView;

    public SecuritySettingsView(Context context, BaseController settings) {
        super(context);
        // One receiver instance is created here, so the same object is registered on attach and
        // unregistered on detach.
        this.receiver = new DispatchReceiver(this, 28);
        // Defaults to General; setType has to be called before buildLayout for QuickSetting to add
        // the spacer.
        this.type = SettingsCategory2.General;
        this.settings = settings;
    }

    @Override
    public final void refresh(Object param) {
        if(param instanceof DeviceInfo) {
            String mac = ((DeviceInfo) param).address;
        }
    }

    @Override
    public final void setup2() {
        this.functionView.setTitle(R.string.security);
        View button = this.functionView.getButton();
        button.setOnClickListener(new ClickHandler3(this, 1));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        this.functionView.getQuickSettingButton().setVisibility(View.INVISIBLE);
        // With both groups shown, the computer group takes the top window background and the
        // sensor group the bottom one.
        ViewUtils.setBackgroundKeepPadding((ViewGroup) this.findViewById(R.id.group_computer), R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding((ViewGroup) this.findViewById(R.id.group_sensor), R.drawable.window_bottom);
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        SlideSwitch slide = (SlideSwitch) this.findViewById(R.id.slide_computer);
        // Both switches read as off when their key is absent.
        slide.setChecked(settingsStore.prefs.getBoolean("computer_security_availability", false));
        slide.setListener(new SecuritySwitchListener(this, settingsStore, 0));
        slide = (SlideSwitch) this.findViewById(R.id.slide_sensor);
        slide.setChecked(settingsStore.prefs.getBoolean("sensor_security_availability", false));
        slide.setListener(new SecuritySwitchListener(this, settingsStore, 1));
        // Outside QuickSetting mode this call returns at once and both groups stay visible.
        this.updateSwitchVisibility(RideState.INSTANCE.connectingServices);
    }

    @Override
    public final void release() {
        this.functionView.getButton().setOnClickListener(null);
        ((SlideSwitch) this.findViewById(R.id.slide_computer)).setListener(null);
        ((SlideSwitch) this.findViewById(R.id.slide_sensor)).setListener(null);
    }

    @Override
    public final void onMove(Direction state) {

    }

    public final void buildLayout() {
        this.setOrientation(LinearLayout.VERTICAL);
        if(this.type == SettingsCategory2.QuickSetting) {
            Space empty = new Space(this.getContext());
            // The spacer is as wide as the parent (-1 is MATCH_PARENT) and as tall as
            // getSensorValue returns for the Sensors header style.
            this.addView(empty, new LayoutParams(-1, this.functionView.getSensorValue(HeaderStyle.Sensors)));
            this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
        }
        this.setPadding(0, this.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
        // Inflated after the spacer, so the security groups come below it.
        View.inflate(this.getContext(), R.layout.general_security, this);
    }

    public final void updateSwitchVisibility(int flags) {
        if(this.type != SettingsCategory2.QuickSetting) {
            return;
        }
        // Bit 0x100 shows the computer group, and any of bits 0x01, 0x02, 0x04 or 0x10 shows the
        // sensor group. For example, 0x101 shows both and 0x100 shows only the computer group.
        boolean hasComputer = (flags & 0x100) != 0;
        boolean hasSensor = (flags & 0x17) != 0;
        ViewGroup group = (ViewGroup) this.findViewById(R.id.group_computer);
        // A group shown alone gets the full window background; when both are shown they split into
        // top and bottom.
        ViewUtils.setBackgroundKeepPadding(group, hasSensor ? R.drawable.window_top : R.drawable.window);
        group.setVisibility(hasComputer ? View.VISIBLE : View.GONE);
        group = (ViewGroup) this.findViewById(R.id.group_sensor);
        ViewUtils.setBackgroundKeepPadding(group, hasComputer ? R.drawable.window_bottom : R.drawable.window);
        group.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        // Registering here and unregistering on detach means broadcasts are only handled while the
        // view is in a window.
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.receiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onPageEvent(Object param) {
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setType(SettingsCategory2 type) {
        this.type = type;
    }
}
