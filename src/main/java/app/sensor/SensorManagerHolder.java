package app.sensor;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.widget.SlideSwitch;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.trip2.DeviceSettings;
import app.trip2.PushPreferences;
import app.ui.NotificationSettingsView;

/**
 * Hears the answer to the SMS consent dialog of the notification settings. Allow (choice 0)
 * records the consent time and goes on to the SMS and contacts permissions with the requested
 * state; deny turns the SMS switch back off.
 */
public final class SensorManagerHolder implements ReceiverCallback {
    public final NotificationSettingsView view;
    public final SlideSwitch smsSwitch;
    public final boolean enabled;
    public final DeviceSettings settings;
    public final LocalReceiverManager manager;

    public SensorManagerHolder(NotificationSettingsView view, SlideSwitch smsSwitch, boolean enabled, DeviceSettings settings, LocalReceiverManager manager) {
        this.view = view;
        this.smsSwitch = smsSwitch;
        this.enabled = enabled;
        this.settings = settings;
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregisters first, so the dialog's result is handled once.
        this.manager.unregisterFromSystem();
        if (intent.getIntExtra("index", -1) == 0) {
            PushPreferences.primary.saveSmsTime(System.currentTimeMillis());
            this.view.requestSmsAndContactsPermissions(this.smsSwitch, this.enabled, this.settings);
        } else {
            this.smsSwitch.setChecked(false);
        }
    }
}
