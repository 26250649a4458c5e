package com.fenmeno.cycling.model;

import app.trip2.PushPreferences;

/**
 * When the user agreed to the use of the contacts: the time under "contacts" that the newer pages
 * keep in PushPreferences.primary, 0 when not agreed.
 */
public final class AppSetting {

	private static final AppSetting INSTANCE = new AppSetting();

	private AppSetting() {
	}

	public static AppSetting getInstance() {
		return INSTANCE;
	}

	public void setContactsConsentTime(long time) {
		PushPreferences.primary.prefs.edit().putLong("contacts", time).commit();
	}
}
