/*
 * Writes notification switches from two toggles: onToggled sets switch 1 and onStateChanged sets
 * switch 4. Each then saves the notifications built by prefs through the owner's model, cast to
 * AccountService. onStateChanged also counts CC devices able to give contact alerts and clears the
 * stored SMS time when none can.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.cycling.callback.PermissionHelper;
import app.trip2.AccountService;
import app.trip2.DeviceSettings;
import app.trip2.PushPreferences;

import com.fenmeno.cycling.widget.ToggleCallback;

public final class PreferenceChangeListener implements FlagListener, ToggleCallback {

	public final NotificationSettingsView owner;
	public final DeviceSettings prefs;

	public PreferenceChangeListener(NotificationSettingsView owner,
			DeviceSettings prefs) {
		this.owner = owner;
		this.prefs = prefs;
	}

	@Override
	public void onStateChanged(boolean enabled) {
		prefs.setSwitch(4, enabled);
		boolean anyContacts;
		int count = 0;
		// A device counts only when READ_CONTACTS and RECEIVE_SMS are both granted and its
		// switches have bit 4 set; for example, switches 5 count and switches 2 do not.
		for (String device : (ArrayList<String>) SensorStore.listCcDevices()) {
			PermissionHelper permissions = PermissionHelper.instance;
			if (permissions.checkPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
				anyContacts = true;
			} else {
				anyContacts = false;
			}
			boolean canSms = permissions.checkPermission("android.permission.RECEIVE_SMS") == PackageManager.PERMISSION_GRANTED;
			boolean deviceContact = false;
			if ((anyContacts && canSms) && (SensorStore2.INSTANCE.getSwitches(device) & 4) != 0) {
				deviceContact = true;
			}
			count += deviceContact == false ? 0 : 1;
		}

		NotificationSettingsView pv = owner;
		Context ctx = pv.getContext();

		// Zero covers an empty device list as well as missing permissions.
		if (count == 0) {
			PushPreferences prefs = PushPreferences.primary;
			prefs.saveSmsTime(0L);
		}

		// model must be an AccountService, or the cast throws ClassCastException.
		AccountService accountService = (AccountService) pv.model;
		accountService.saveNotifications(prefs.buildNotifications());
	}

	@Override
	public void onToggled(boolean enabled) {
		prefs.setSwitch(1, enabled);
		AccountService accountService = (AccountService) owner.model;
		accountService.saveNotifications(prefs.buildNotifications());
	}
}
