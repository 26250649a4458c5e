/*
 * Lets the user switch touch, alert and notification sounds for a device. refresh loads an
 * ExternalDisplaySetting from a DeviceSettings for the device, and setup2 sets each SlideSwitch
 * from one bit of it. Toggling a switch flips that bit through SoundSwitchListener.
 * saveSoundSettings copies the bits into the settings store and then writes to the device, shows
 * an error, or closes, depending on ride state; the SoundSwitchListener callbacks close the page
 * after a write result or an error. setup2 shows every switch off while setting is null, and
 * saveSoundSettings reads setting directly, so refresh is expected to run first.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.res.ResourceUtil;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import ble.protocol.BleConstants;

/**
 * Page for the three device sound switches. The switches edit setting.options, and flags keeps
 * the value loaded by refresh so the page can tell whether anything changed.
 */
public final class SoundSettingView extends ScrollView implements ScreenController {

    /**
     * Shows the set and save error dialogs and performs the device writes; its callbacks arrive at
     * SoundSwitchListener.
     */
    public MultiTaskHandler deviceService;
    public FunctionView titleBar;
    public ExternalDisplaySetting setting;
    public short flags;
    /**
     * Replaced by refresh when the event is a DeviceInfo; otherwise the earlier one is kept.
     */
    public DeviceSettings settingsStore;

    public SoundSettingView(Context context) {
        super(context);
    }

    public static void saveSoundSettings(SoundSettingView view) {
        // Only write when the flags differ from the ones loaded
        if(view.setting.options != view.flags) {
            // Bits 2048, 4096 and 8192 of options go to switches 128, 256 and 512 of the stored
            // settings, in touch, alert, notification order.
            view.settingsStore.setSwitch(128, view.getTouchSoundFlag());
            view.settingsStore.setSwitch(256, view.getAlertSoundFlag());
            view.settingsStore.setSwitch(512, view.getNotificationSoundFlag());
            DeviceSettings settings = view.settingsStore;
            // For a known device type without FLAG_SELECTED, FLAG_RUNNING is added. For example, a
            // known type with a computed state of 0 passes no other test and reaches
            // showSetError(false) below.
            int state = RideState.INSTANCE.computeFlags(settings.deviceId);
            if(BleConstants.TypeFlags.isKnownType(settings.getDeviceType())) {
                if((RideState.FLAG_SELECTED & state) == 0) {
                    state |= RideState.FLAG_RUNNING;
                }
            }

            // FLAG_NOT_ACTIVE together with FLAG_RUNNING shows the set error with true and stops.
            // FLAG_SELECTED without FLAG_NOT_ACTIVE writes to the device. Otherwise FLAG_RUNNING
            // shows the set error with false, and any remaining state falls through to close.
            if((RideState.FLAG_NOT_ACTIVE & state) != 0) {
                if((RideState.FLAG_RUNNING & state) != 0) {
                    SoundSwitchListener listener = new SoundSwitchListener(view, 6);
                    view.deviceService.showSetError(true, listener);
                    return;
                }
            } else if((RideState.FLAG_SELECTED & state) != 0) {
                // -16 clears the lowest four bits of features before the write and keeps all other
                // bits.
                view.setting.features &= -16;

                boolean knownType = BleConstants.TypeFlags.isKnownType(view.settingsStore.getDeviceType());
                MultiTaskHandler service = view.deviceService;
                // Known types write a ComputerSetting2 built from the store and get a kind 4
                // listener. Other types write the current ExternalDisplaySetting and get a kind 3
                // listener. Both listeners close the page on index 0 and otherwise show the save
                // error.
                if(knownType) {
                    service.writeComputerSetting2(view.settingsStore.buildComputerSetting2(), new SoundSwitchListener(view, 4));
                } else {
                    ExternalDisplaySetting current = view.setting;
                    view.getContext();
                    String.format("%04x", Integer.valueOf(current.features));
                    String.format("%04x", Short.valueOf(current.options));
                    service.writeExternalDisplaySetting(current, new SoundSwitchListener(view, 3));
                }

                return;
            }

            if((RideState.FLAG_RUNNING & state) != 0) {
                SoundSwitchListener listener = new SoundSwitchListener(view, 6);
                view.deviceService.showSetError(false, listener);
                return;
            }
        }

        // Reached when options still equal the loaded flags, or when no branch above returned.
        view.close();
    }

    public static void applyTouchSound(SoundSettingView view, boolean enabled) {
        view.setTouchSoundFlag(enabled);
    }

    public static void applyAlertSound(SoundSettingView view, boolean enabled) {
        view.setAlertSoundFlag(enabled);
    }

    public static void applyNotificationSound(SoundSettingView view, boolean enabled) {
        view.setNotificationSoundFlag(enabled);
    }

    /**
     * Each getter reads one bit of setting.options and returns false while setting is null: touch
     * is 2048, alert 4096 and notification 8192.
     */
    private boolean getTouchSoundFlag() {
        boolean enabled = false;

        if(this.setting != null && (this.setting.options & 2048) != 0) {
            enabled = true;
        }

        return enabled;
    }

    private boolean getAlertSoundFlag() {
        boolean enabled = false;

        if(this.setting != null && (this.setting.options & 4096) != 0) {
            enabled = true;
        }

        return enabled;
    }

    private boolean getNotificationSoundFlag() {
        boolean enabled = false;

        if(this.setting != null && (this.setting.options & 8192) != 0) {
            enabled = true;
        }

        return enabled;
    }

    /**
     * Each setter sets or clears the same bit as its getter; -2049 is the complement of 2048, so
     * the &= keeps every other bit. Nothing happens while setting is null.
     */
    private void setTouchSoundFlag(boolean enabled) {
        if(this.setting != null) {
            if(enabled) {
                this.setting.options |= 2048;
            } else {
                this.setting.options &= -2049;
            }
        }

    }

    private void setAlertSoundFlag(boolean enabled) {
        if(this.setting != null) {
            if(enabled) {
                this.setting.options |= 4096;
            } else {
                this.setting.options &= -4097;
            }
        }

    }

    private void setNotificationSoundFlag(boolean enabled) {
        if(this.setting != null) {
            if(enabled) {
                this.setting.options |= 8192;
            } else {
                this.setting.options &= -8193;
            }
        }

    }

    /**
     * Goes back to the previous page of the parent flipper; SoundSwitchListener calls this after a
     * save result or an error dialog.
     */
    public final void close() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, false, false, false);
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void onPageEvent(Object event) {
        boolean isInteger = event instanceof Integer;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Needs titleBar set through setFunctionView beforehand. The back button gets a
     * ClickDispatcher of kind 19, and switch listeners 0, 1 and 2 map to touch, alert and
     * notification in SoundSwitchListener.onToggled.
     */
    @Override
    public final void setup2() {
        this.titleBar.setTitle(R.string.sound);

        View button = this.titleBar.getButton();
        button.setOnClickListener(new ClickDispatcher(this, 19));
        button.setBackgroundResource(R.drawable.i11_btn_back);

        Drawable exclamationIcon = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
        exclamationIcon.setBounds(0, 0, exclamationIcon.getIntrinsicWidth(), exclamationIcon.getIntrinsicHeight());

        // Top, centre and bottom window backgrounds make the three groups stack as one panel, and
        // their padding is kept.
        ViewUtils.setBackgroundKeepPadding((ViewGroup) this.findViewById(R.id.group_touch_sound), R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding((ViewGroup) this.findViewById(R.id.group_alert_sound), R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding((ViewGroup) this.findViewById(R.id.group_notification_sound), R.drawable.window_bottom);

        SlideSwitch touchSwitch = (SlideSwitch)this.findViewById(R.id.slide_touch_sound);
        touchSwitch.setChecked(this.getTouchSoundFlag());
        touchSwitch.setListener(new SoundSwitchListener(this, 0));

        SlideSwitch alertSwitch = (SlideSwitch)this.findViewById(R.id.slide_alert_sound);
        alertSwitch.setChecked(this.getAlertSoundFlag());
        alertSwitch.setListener(new SoundSwitchListener(this, 1));

        SlideSwitch notificationSwitch = (SlideSwitch)this.findViewById(R.id.slide_notification_sound);
        notificationSwitch.setChecked(this.getNotificationSoundFlag());
        notificationSwitch.setListener(new SoundSwitchListener(this, 2));
    }

    public void setFunctionView(FunctionView titleBar) {
        this.titleBar = titleBar;
    }

    /**
     * Removes the back-button and switch listeners that setup2 attached.
     */
    @Override
    public final void release() {
        this.titleBar.getButton().setOnClickListener(null);
        ((SlideSwitch)this.findViewById(R.id.slide_touch_sound)).setListener(null);
        ((SlideSwitch)this.findViewById(R.id.slide_alert_sound)).setListener(null);
        ((SlideSwitch)this.findViewById(R.id.slide_notification_sound)).setListener(null);
    }

    /**
     * A DeviceInfo event builds a new DeviceSettings for that address with mode 2. Any other event
     * reuses settingsStore, which must already exist.
     */
    @Override
    public final void refresh(Object event) {
        if(event instanceof DeviceInfo) {
            DeviceInfo info = (DeviceInfo) event;
            this.settingsStore = new DeviceSettings(info.address, 2);
        }

        ExternalDisplaySetting current = this.settingsStore.buildExternalDisplaySetting();
        this.setting = current;
        this.flags = current.options;
    }
}
