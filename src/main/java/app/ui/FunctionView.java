/*
 * Builds the header strip used by the setting screens: a title row with buttons and texts,
 * connection lamps for paired devices, three GPS level bars, a Bluetooth icon, a CC file info
 * group and a tab group. setType chooses which of the lower groups are visible. While the view is
 * attached, refreshTask receives a set of local broadcasts. updateSensor turns device connect and
 * disconnect events into lamp tints, keeping per-slot device names and capability bits in
 * sensorSources and sensorFlags. The Bluetooth icon blink runs on the static timer in task slot 0,
 * which detaching cancels.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ControlTask;
import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.dialog.ProgressDialogFragment;
import app.task.IndexedTask;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.util.EnumSet;

public final class FunctionView extends LinearLayout {
    private static final int NONE = 0;
    /**
     * Used as the tint colour for the lamp of an absent device, while a connected lamp is tinted
     * with 0; setup starts every lamp with it.
     */
    private static final int COMPUTER_DISCONNECTED = Integer.MIN_VALUE;
    /**
     * Capability bits kept in sensorFlags; updateSensor ORs all slots together and lights the
     * heart rate, speed, cadence or power lamp when its bit is present.
     */
    private static final int COMPUTER_SPEED = 0x1;
    private static final int COMPUTER_CADENCE = 0x2;
    private static final int COMPUTER_HEART_RATE = 0x8;
    private static final int COMPUTER_POWER = 0x10;
    /**
     * A combined sensor keeps both bits, so one device with deviceId 3 lights both the speed and
     * the cadence lamp.
     */
    private static final int COMPUTER_SPEED_CADENCE = COMPUTER_SPEED | COMPUTER_CADENCE;
    /**
     * timer is static, so every instance shares it and its task slot 0, which holds the Bluetooth
     * icon blink. sensorValues has one slot per HeaderStyle constant, indexed by ordinal.
     * sensorFlags and sensorSources use the same 11 slots, filled by updateSensor: 0 CC, 1
     * STB-1000, 2 ISC, 3 CMD, 4 SPD, 5 CDC, 6 HR, 7 POW, 8 POW_L, 9 POW_R, 10 DI2.
     */
    public ProgressDialogFragment extraListener; public HeaderStyle type; public static final DispatchHandler timer = new DispatchHandler(1); public int textSize; public final int[] sensorValues = new int[EnumSet.allOf(HeaderStyle.class).size()]; public final Handler mainHandler = new Handler(Looper.getMainLooper());public final int[] sensorFlags = new int[11]; public final String[] sensorSources = new String[11]; public final ControlTask bluetoothReceiver = new ControlTask(this);
    /**
     * refreshTask is registered with the local broadcaster only while the view is attached to a
     * window.
     */
    public final FragmentManagerDelegate controller; public View bluetoothIcon; public FrameLayout sensorGroup; public LinearLayout ccFileGroup; public RadioGroup tabGroup; public FrameLayout mainGroup; public View divider; public final DispatchReceiver refreshTask = new DispatchReceiver(this, 23);
    /**
     * Constructor
     */
    public FunctionView(Context context, FragmentManagerDelegate controller) {
        super(context);
        this.controller = controller;
        setup(context);
    }
    
    private void setup(Context context) {
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        inflate(context, R.layout.function, this);
        
        int bgcolor = ResourceUtil.getColor(getContext(), R.color.semitransparent);
        setBackgroundColor(bgcolor);
        
        // The STB-1000 lamp starts hidden and the Di2 lamp shown; updateSensor still tints the
        // hidden one.
        findViewById(R.id.button_stb1000).setVisibility(GONE);
        findViewById(R.id.button_di2).setVisibility(VISIBLE);
        
        // setButtonIcon makes each icon the button background and removes its compound drawables,
        // so the tints applied next reach the background only.
        final int ccSignal = R.drawable.i02_icon_cc;
        setButtonIcon(R.id.button_cc, ccSignal);
        final int hrSignal = R.drawable.i02_icon_hr;
        setButtonIcon(R.id.button_hr, hrSignal);
        final int speedSignal = R.drawable.sp_lamp;
        setButtonIcon(R.id.button_sp, speedSignal);
        final int candenceSignal = R.drawable.i02_icon_cd;
        setButtonIcon(R.id.button_cd, candenceSignal);
        final int powerSignal = R.drawable.i02_icon_pw;
        setButtonIcon(R.id.button_pw, powerSignal);
        final int di2Signal = R.drawable.di2_lamp;
        setButtonIcon(R.id.button_di2, di2Signal);
        final int stb1000Signal = R.drawable.casio;
        setButtonIcon(R.id.button_stb1000, stb1000Signal);
        
        // Every lamp starts in the disconnected tint until updateSensor reports a device.
        setButtonTint(R.id.button_cc, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_hr, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_sp, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_cd, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_pw, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_di2, COMPUTER_DISCONNECTED);
        setButtonTint(R.id.button_stb1000, COMPUTER_DISCONNECTED);
        
        // Level 0 hides all three GPS bars.
        setGpsPower(0);
        
        // These fields must be set here before setType, getUpperPartHeight or any getter that
        // searches mainGroup, ccFileGroup or tabGroup is used.
        mainGroup = (FrameLayout) findViewById(R.id.group_main);
        divider = findViewById(R.id.group_divider);
        sensorGroup = (FrameLayout) findViewById(R.id.group_sensors);
        ccFileGroup = (LinearLayout) findViewById(R.id.group_ccfile);
        tabGroup = (RadioGroup) findViewById(R.id.group_tab);
        
        bluetoothIcon = findViewById(R.id.view_bt);
        
        // The right-hand button and text start invisible; setRightButtonVisibility can reveal the
        // button.
        Button right = mainGroup.findViewById(R.id.button_right);
        right.setVisibility(INVISIBLE);
        
        TextView flag = getRightTextView();
        flag.setVisibility(INVISIBLE);
        
        // Passed to shrinkToFit by each title setter.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_large);
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Eight action strings are delivered to refreshTask. Registering on attach pairs with
        // unregistering on detach, so the receiver is registered only while the view is in a
        // window.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        filter.addAction("ACTION_PACKET_SNR");
        filter.addAction("ACTION_PACKET_LOCATION");
        filter.addAction("ACTION_PACKET_CURRENT_VALUES");
        filter.addAction("ACTION_STB1000_PAIRING_CHANGED");
        filter.addAction("ACTION_DI2_PAIRING_CHANGED");
        filter.addAction("ACTION_CC_OVERWROTE_SETTINGS");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(refreshTask, filter);
    }
    
    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(refreshTask);
        // Because timer is static, this cancels whatever task sits in slot 0, even one scheduled
        // by another FunctionView.
        timer.cancelTask(0);
        super.onDetachedFromWindow();
    }
    
    /**
     * {@inheritDoc}
     * Overrides to consume touched event.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so touches on the header do not pass through to
        // views laid out beneath it.
        return true;
    }
    
    public TextView getFlagTextView() {
        return (TextView) mainGroup.findViewById(R.id.text_flag);
    }
    
    public Button getQuickSettingButton() {
        return (Button) mainGroup.findViewById(R.id.button_quick_setting);
    }
    
    public void setRightButtonVisibility(int visibility) {
        Button right = mainGroup.findViewById(R.id.button_right);
        right.setVisibility(visibility);
    }
    
    public Button getRightButton() {
        return (Button) mainGroup.findViewById(R.id.button_right);
    }
    
    public void setTitleShrinkage(boolean flag) {
        setShrinkage(flag);
    }
    
	public Button getButton() {
        return (Button) mainGroup.findViewById(R.id.button);
    }
    
    public RadioGroup getRadioGroup() {
        return tabGroup;
    }
    
    public TextView getTextView() {
        return (TextView) mainGroup.findViewById(R.id.text);
    }
    
    /**
     * The flag is inverted against the field: false sets the view's shrinking field to true, while
     * true calls shrinkToFit with textSize.
     */
    private void setShrinkage(boolean flag) {
        TextView t = mainGroup.findViewById(R.id.text);
        final ShrinkedTextView tv = (ShrinkedTextView) t;
        if (!flag) {
            tv.shrinking = true;
        } else {
            tv.shrinkToFit(textSize);
        }
    }
    
    public TextView getBottomTextView() {
        return (TextView) mainGroup.findViewById(R.id.text2);
    }
    
    /**
     * Same as setTitleText with shrink set to true.
     */
    public void setTitle(CharSequence str) {
        setTitleText(str, true);
    }
    
    /**
     * Sets the text from a string resource and then shrinks it, like setTitle with a CharSequence.
     */
    public void setTitle(int resId) {
        TextView t = (TextView) mainGroup.findViewById(R.id.text);
        final ShrinkedTextView tv = (ShrinkedTextView) t;
        tv.setText(resId);
        tv.shrinkToFit(textSize);
    }
    
    public TextView getRightTextView() {
        return (TextView) mainGroup.findViewById(R.id.text_right);
    }
    
    public final void setTitleText(CharSequence str, boolean shrink) {
        TextView t = (TextView) mainGroup.findViewById(R.id.text);
        final ShrinkedTextView tv = (ShrinkedTextView) t;
        // With shrink false, the shrinking field is set before the text changes; with true,
        // shrinkToFit runs after setText so it works on the new text.
        if (!shrink) {
            tv.shrinking = true;
        }
        tv.setText(str);
        if (shrink) {
            tv.shrinkToFit(textSize);
        }
    }
    
    public TextView getCCDeviceTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_device);
    }
    
    public TextView getCCInfoTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_info);
    }
    
    public TextView getCCCaptionTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_caption);
    }
    
    /**
     * Simple mode true disables the tab group, each of its tabs and the quick setting button, and
     * false enables them; the loop is needed because enabling a ViewGroup does not change its
     * children.
     */
    public void setEnabledSimpleMode(boolean enabled) {
        tabGroup.setEnabled(!enabled);
        RadioGroup c = tabGroup;
        for (int i = 0, count = c.getChildCount(); i < count; ++i) {
            c.getChildAt(i).setEnabled(!enabled);
        }
        getQuickSettingButton().setEnabled(!enabled);
    }
    
    public void setEnabledBluetoothIcon(boolean flag) {
        final DispatchHandler h = timer;
        // The old slot-0 task is cancelled first so only one blink task repeats; the new one runs
        // at once and then every 500 ms, and the icon is tinted blue.
        if (flag) {
            h.cancelTask(0);
            IndexedTask r = new IndexedTask(this, 29);
            h.scheduleRepeating(0, r, 0L, 500L);
            ViewUtils.tintBackground(bluetoothIcon, Color.BLUE);
        } else {
            // Turning off clears the tint and forces the icon visible, whatever state the
            // repeating task left it in.
            h.cancelTask(0);
            ViewUtils.tintBackground(bluetoothIcon, Color.TRANSPARENT);
            bluetoothIcon.setVisibility(VISIBLE);
        }
    }
    
    public HeaderStyle getType() {
        return type;
    }
    
    /**
     * Nothing changes when the style is unchanged; type starts null, so the first call always
     * applies. None shows all four parts and Title hides them all. TitleAndDivider shows only the
     * divider and TitleAndCCFile adds the CC file group. Sensors shows the divider and sensors,
     * SensorsAndCCFile shows all but the tabs, and Tab shows only the tabs.
     */
    public void setType(HeaderStyle type) {
        if (this.type != type) {
            if (type == HeaderStyle.None) {
                divider.setVisibility(VISIBLE);
                sensorGroup.setVisibility(VISIBLE);
                ccFileGroup.setVisibility(VISIBLE);
                tabGroup.setVisibility(VISIBLE);
            } else if (type == HeaderStyle.Title) {
                divider.setVisibility(GONE);
                sensorGroup.setVisibility(GONE);
                ccFileGroup.setVisibility(GONE);
                tabGroup.setVisibility(GONE);
            } else if (type == HeaderStyle.TitleAndDivider) {
                divider.setVisibility(VISIBLE);
                sensorGroup.setVisibility(GONE);
                ccFileGroup.setVisibility(GONE);
                tabGroup.setVisibility(GONE);
            } else if (type == HeaderStyle.TitleAndCCFile) {
                divider.setVisibility(VISIBLE);
                sensorGroup.setVisibility(GONE);
                ccFileGroup.setVisibility(VISIBLE);
                tabGroup.setVisibility(GONE);
            } else if (type == HeaderStyle.Sensors) {
                divider.setVisibility(VISIBLE);
                sensorGroup.setVisibility(VISIBLE);
                ccFileGroup.setVisibility(GONE);
                tabGroup.setVisibility(GONE);
            } else if (type == HeaderStyle.SensorsAndCCFile) {
                divider.setVisibility(VISIBLE);
                sensorGroup.setVisibility(VISIBLE);
                ccFileGroup.setVisibility(VISIBLE);
                tabGroup.setVisibility(GONE);
            } else if (type == HeaderStyle.Tab) {
                divider.setVisibility(GONE);
                sensorGroup.setVisibility(GONE);
                ccFileGroup.setVisibility(GONE);
                tabGroup.setVisibility(VISIBLE);
            }
            this.type = type;
        }
    }
    
    /**
     * Height left for the title row: for example, a 300 px header with 80 px of sensors and a 60
     * px tab group gives 160. Before layout every height is 0, so the result is 0.
     */
    public int getUpperPartHeight() {
        int total = getHeight();
        int secondPart = sensorGroup.getHeight();
        int thirdPart = tabGroup.getHeight();
        return total - secondPart - thirdPart;
    }
    
    /**
     * Each device type owns one slot. On connect, the name is stored and either the type's own
     * lamp is lit (CC, STB-1000, DI2) or deviceId masked by the type's bits is kept in
     * sensorFlags. On disconnect, the slot is cleared only if the stored name matches, so a
     * disconnect from a different device of the same type leaves it alone, and the stored name
     * stays. An unknown type changes no slot but still reaches the recount below. deviceType must
     * be non-null.
     */
    public static void updateSensor(FunctionView controller, String deviceName, String deviceType, int deviceId, boolean newStatus) {
        mwatch:
        {
            if (deviceType.equals("CC")) { // CCコンピュータ
                if (newStatus) { // 接続開始
                    controller.sensorSources[0] = deviceName;
                    // Inside the connect branch newStatus is true, so the ternary always yields 0
                    // here; inside the disconnect branch it always yields the disconnected tint.
                    controller.setButtonTint(R.id.button_cc, newStatus ?0: COMPUTER_DISCONNECTED);
                } else { // 接続解除
                    if (TextUtils.equals(controller.sensorSources[0], deviceName)) {
                        controller.setButtonTint(R.id.button_cc, newStatus ?0: COMPUTER_DISCONNECTED);
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("STB-1000")) {
                if (newStatus) {
                    controller.sensorSources[1] = deviceName;
                    controller.setButtonTint(R.id.button_stb1000, newStatus ?0: COMPUTER_DISCONNECTED);
                } else {
                    if (TextUtils.equals(controller.sensorSources[1], deviceName)) {
                        controller.setButtonTint(R.id.button_stb1000, newStatus ?0: COMPUTER_DISCONNECTED);
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("DI2")) { 
                if (newStatus) { // Di2
                    controller.sensorSources[10] = deviceName;
                    controller.setButtonTint(R.id.button_di2, newStatus ?0: COMPUTER_DISCONNECTED);
                } else {
                    if (TextUtils.equals(controller.sensorSources[10], deviceName)) {
                        controller.setButtonTint(R.id.button_di2, newStatus ?0: COMPUTER_DISCONNECTED);
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("HR")) {
                if (newStatus) { // Heart rate
                    controller.sensorSources[6] = deviceName;
                    // Only the heart rate bit of deviceId survives: deviceId 0x8 stores 8, while
                    // deviceId 0x1 stores 0 and the lamp stays dark.
                    controller.sensorFlags[6] = FunctionView.COMPUTER_HEART_RATE & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[6], deviceName)) {
                        controller.sensorFlags[6] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("SPD")) {
                if (newStatus) { // Speed
                    controller.sensorSources[4] = deviceName;
                    controller.sensorFlags[4] = FunctionView.COMPUTER_SPEED & deviceId;
                    
                } else {
                    if (TextUtils.equals(controller.sensorSources[4], deviceName)) {
                        controller.sensorFlags[4] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("CDC")) { 
                if (newStatus) { // Cadence
                    controller.sensorSources[5] = deviceName;
                    controller.sensorFlags[5] = FunctionView.COMPUTER_CADENCE & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[5], deviceName)) {
                        controller.sensorFlags[5] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("POW")) { 
                if (newStatus) { // Power
                    controller.sensorSources[7] = deviceName;
                    controller.sensorFlags[7] = FunctionView.COMPUTER_POWER & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[7], deviceName)) {
                        controller.sensorFlags[7] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            // Left, right and plain power use separate slots, so the power lamp stays lit while
            // any of the three is connected.
            if (deviceType.equals("POW_L")) { 
                if (newStatus) { // Power Left
                    controller.sensorSources[8] = deviceName;
                    controller.sensorFlags[8] = FunctionView.COMPUTER_POWER & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[8], deviceName)) {
                        controller.sensorFlags[8] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("POW_R")) { 
                if (newStatus) { // Power Right
                    controller.sensorSources[9] = deviceName;
                    controller.sensorFlags[9] = FunctionView.COMPUTER_POWER & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[9], deviceName)) {
                        controller.sensorFlags[9] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("ISC")) {
                if (newStatus) {
                    controller.sensorSources[2] = deviceName;
                    // ISC and CMD both keep the speed and cadence bits of deviceId.
                    controller.sensorFlags[2] = FunctionView.COMPUTER_SPEED_CADENCE & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[2], deviceName)) {
                        controller.sensorFlags[2] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
            
            if (deviceType.equals("CMD")) { 
                if (newStatus) {
                    controller.sensorSources[3] = deviceName;
                    controller.sensorFlags[3] = FunctionView.COMPUTER_SPEED_CADENCE & deviceId;
                } else {
                    if (TextUtils.equals(controller.sensorSources[3], deviceName)) {
                        controller.sensorFlags[3] = FunctionView.NONE;
                    }
                }
                break mwatch;
            }
        }
        
        // ORing every slot means a lamp goes dark only when no slot holds its bit; for example, HR
        // 8 and ISC 3 give 11, lighting heart rate, speed and cadence but not power.
        int sensors = 0;
        for (int i = 0; i < controller.sensorFlags.length; ++i) {
            sensors |= controller.sensorFlags[i];
        }
        
        boolean hr = (sensors & FunctionView.COMPUTER_HEART_RATE) != FunctionView.NONE;
        controller.setButtonTint(R.id.button_hr, hr ?0: COMPUTER_DISCONNECTED);
        
        boolean sp = (sensors & FunctionView.COMPUTER_SPEED) != FunctionView.NONE;
        controller.setButtonTint(R.id.button_sp, sp ?0: COMPUTER_DISCONNECTED);
        
        boolean cd = (sensors & FunctionView.COMPUTER_CADENCE) != FunctionView.NONE;
        controller.setButtonTint(R.id.button_cd, cd ?0: COMPUTER_DISCONNECTED);
        
        boolean pw = (sensors & FunctionView.COMPUTER_POWER) != FunctionView.NONE;
        controller.setButtonTint(R.id.button_pw, pw ?0: COMPUTER_DISCONNECTED);
    }
    
    public final void setButtonIcon(int id, int resId) {
        Button b = (Button) findViewById(id);
        // Padding is saved and restored because setBackgroundResource can replace it with the new
        // drawable's padding.
        int top = b.getPaddingTop();
        int bottom = b.getPaddingBottom();
        int left = b.getPaddingLeft();
        int right = b.getPaddingRight();
        b.setBackgroundResource(resId);
        // Compound drawables are dropped so the icon shows only as the background.
        b.setCompoundDrawables(null, null, null, null);
        b.setPadding(left, top, right, bottom);
    }
    
    /**
     * Maps speed to a bar count through setGpsPower2.
     */
    public static void applyGpsPower(FunctionView context, float speed) {
        context.setGpsPower2(speed);
    }
    
    private void setGpsPower(short[] cnos) {
        int count = 0;
        for (int i = 0; i < cnos.length; ++i) {
            count += cnos[i] > 25 ? 1: 0;
        }
        
        int level = 0;
        if (count >= 7) {
            level = 3;
        } else if (count >= 5) {
            level = 2;
        } else if (count >= 3) {
            level = 1;
        }
        
        setGpsPower(level);
    }
    
    /**
     * Lower speed gives more bars: below 5 gives 3, below 10 gives 2, below 100 gives 1, and
     * anything else gives 0; for example, 7 gives 2. NaN fails every test and gives 0.
     */
    private void setGpsPower2(float speed) {
        int level = 0;
        if (speed < 5) {
            level = 3;
        } else if (speed < 10) {
            level = 2;
        } else if (speed < 100) {
            level = 1;
        }
        setGpsPower(level);
    }
    
    private void setGpsPower(int level) {
        // Bars are cumulative: level 2 shows the first two and hides the third, levels above 3
        // show all three, and levels of 0 or below show none.
        findViewById(R.id.image_level1).setVisibility(level > 0 ?  VISIBLE: INVISIBLE);
        findViewById(R.id.image_level2).setVisibility(level > 1 ?  VISIBLE: INVISIBLE);
        findViewById(R.id.image_level3).setVisibility(level > 2 ?  VISIBLE: INVISIBLE);
    }
    
    public final int getSensorValue(HeaderStyle key) {
        // One slot per HeaderStyle constant by ordinal; key must be non-null.
        return sensorValues[key.ordinal()];
    }
    
    public final void setSensorValue(HeaderStyle key, int value) {
        sensorValues[key.ordinal()] = value;
    }
    
    public final void setButtonTint(int id, int color) {
        final TextView b = (Button) findViewById(id);
        // The background and every non-null compound drawable get the colour.
        ViewUtils.tintBackground(b, color);
        
        // getCompoundDrawables returns four entries, left, top, right and bottom, which are set
        // back with their intrinsic bounds so the tinted drawables are shown.
        Drawable[] ds = b.getCompoundDrawables();
        for (int i = 0; i < ds.length; ++i) {
            Drawable d = ds[i];
            if (d != null) {
                ViewUtils.applyTint(d, color);
            }
        }
        
        b.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
    }
}
