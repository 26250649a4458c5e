package com.fenmeno.cycling.model;

import android.content.SharedPreferences;

import app.trip2.SettingsStore;

/**
 * The app settings' preferences, those of app.trip2.SettingsStore.
 */
public final class SettingsModel {

	private static final SettingsModel INSTANCE = new SettingsModel();

	public SharedPreferences preferences;

	private SettingsModel() {
	}

	public static SettingsModel getInstance() {
		INSTANCE.preferences = SettingsStore.INSTANCE.prefs;
		return INSTANCE;
	}
}
