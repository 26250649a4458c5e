/*
 * Reacts to a notification-setting switch, with type choosing which switch. Type 0 asks the owner
 * to check contacts and phone-state permissions, and any unlisted type contacts only; each passes
 * an explanatory message and a SwitchingCallback. Type 1 gates the SMS permission request on a
 * stored consent and shows a non-cancellable Allow/Deny dialog first when none is recorded. Type 2
 * lets its switch turn on only when Gmail and notification-listener access are both available,
 * then saves the resulting bit.
 */
package app.ui;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.cycling.callback.PermissionHelper;
import app.dialog.SimpleDialogFragment;
import app.sensor.SensorManagerHolder;
import app.trip2.AccountService;
import app.trip2.DeviceSettings;
import app.trip2.PushPreferences;

public final class SwitchPermissionListener implements ToggleCallback {
    public final app.ui.NotificationSettingsView owner;
    public final int type;
    public final SlideSwitch switchView;
    public final DeviceSettings settings;

    public SwitchPermissionListener(app.ui.NotificationSettingsView owner, SlideSwitch switchView, DeviceSettings deviceSettings, int type) {
        this.type = type;
        this.owner = owner;
        this.switchView = switchView;
        settings = deviceSettings;
    }

    @Override
    public final void onToggled(boolean z) {
        switch (type) {
            case 0: {
                String[] strArr = new String[]{"android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE"};
                app.ui.NotificationSettingsView notificationSettingsView = owner;
                SlideSwitch slideSwitch = switchView;
                // The message names both permission groups by label. SwitchingCallback code 21 is
                // this type's continuation, while the default branch uses 22.
                notificationSettingsView.checkAndRequestPermissions(slideSwitch, z, strArr, notificationSettingsView.getContext().getString(R.string.mes_grant_permissions_alert, new Object[]{PermissionHelper.instance.getPermissionGroupLabel(strArr[0]), PermissionHelper.instance.getPermissionGroupLabel(strArr[1])}), new SwitchingCallback(this, 21));
                return;
            }
            case 1: {
                app.ui.NotificationSettingsView notificationSettingsView = owner;
                SlideSwitch slideSwitch = switchView;
                DeviceSettings deviceSettings = settings;
                if (z) {
                    // A stored "sms" value of 0 or less, including the -1 default when nothing is
                    // saved, counts as no consent yet.
                    if (PushPreferences.primary.prefs.getLong("sms", -1L) <= 0) {
                        LocalReceiverManager localReceiverManager = new LocalReceiverManager(notificationSettingsView.getContext(), "Activity");
                        // The receiver is registered before the dialog is shown and is handed the
                        // view, switch, new state, settings and its own manager.
                        localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new SensorManagerHolder(notificationSettingsView, slideSwitch, z, deviceSettings, localReceiverManager));
                        localReceiverManager.registerWithSystem();
                        SimpleDialogFragment newInstance = SimpleDialogFragment.newInstance(notificationSettingsView.getContext().getString(R.string.mes_consent_to_use_sms_alert, new Object[]{notificationSettingsView.getContext().getString(R.string.app_name)}), notificationSettingsView.getContext().getString(R.string.dialog_allow), notificationSettingsView.getContext().getString(R.string.dialog_deny));
                        // Not cancellable, so back or an outside tap cannot dismiss it; only Allow
                        // or Deny closes it.
                        newInstance.setCancelable(false);
                        newInstance.showNowIn(notificationSettingsView.getContext(), notificationSettingsView.navigator);
                        return;
                    }
                    // With consent recorded, or when switching off, the owner's SMS and contacts
                    // request runs directly.
                    notificationSettingsView.requestSmsAndContactsPermissions(slideSwitch, z, deviceSettings);
                    return;
                }
                notificationSettingsView.requestSmsAndContactsPermissions(slideSwitch, z, deviceSettings);
                return;
            }
            case 2: {
                app.ui.NotificationSettingsView notificationSettingsView = owner;
                boolean checked = false;
                // When switching on without Gmail, an install prompt is shown; without
                // notification-listener access, the owner prompts for it. In either case checked
                // stays false, so the switch is set back off and the bit saved as off.
                if (z) {
                    if (!AndroidCompatHelper.isGmailEnabled(notificationSettingsView.getContext())) {
                        LocalReceiverManager localReceiverManager = new LocalReceiverManager(notificationSettingsView.getContext(), "Activity");
                        localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new ManagerReceiver(localReceiverManager, 2));
                        localReceiverManager.registerWithSystem();
                        SimpleDialogFragment.newInstance(notificationSettingsView.getContext().getString(R.string.mes_request_gmail), notificationSettingsView.getContext().getString(R.string.dialog_install), notificationSettingsView.getContext().getString(R.string.dialog_cancel)).showNowIn(notificationSettingsView.getContext(), notificationSettingsView.navigator);
                    } else if (!AndroidCompatHelper.isNotificationListenerEnabled(notificationSettingsView.getContext())) {
                        app.ui.NotificationSettingsView.promptNotificationListener(notificationSettingsView);
                    } else {
                        checked = z;
                    }
                    this.switchView.setChecked(checked);
                } else {
                    checked = z;
                }
                DeviceSettings deviceSettings2 = settings;
                // Bit 65536 (0x10000) of the device settings holds this switch. The owner's model
                // must be an AccountService, which clears accounts and then saves the
                // notifications rebuilt from these settings.
                deviceSettings2.setSwitch(65536, checked);
                ((AccountService) notificationSettingsView.model).clearAccounts();
                ((AccountService) notificationSettingsView.model).saveNotifications(deviceSettings2.buildNotifications());
                return;
            }
            // Any type other than 0, 1 and 2 asks for the contacts permission only, with
            // SwitchingCallback code 22.
            default: {
                String[] strArr = new String[]{"android.permission.READ_CONTACTS"};
                app.ui.NotificationSettingsView notificationSettingsView = owner;
                notificationSettingsView.checkAndRequestPermissions(switchView, z, strArr, notificationSettingsView.getContext().getString(R.string.mes_grant_permission_alert, new Object[]{PermissionHelper.instance.getPermissionGroupLabel(strArr[0])}), new SwitchingCallback(this, 22));
                return;
            }
        }
    }
}
