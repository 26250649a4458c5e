package com.fenmeno.cycling.model;

import android.content.SharedPreferences;
import android.util.Base64;

import com.fenmeno.cycling.type.Destination;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import app.trip2.SettingsStore;

/**
 * The app settings as the older pages read them: the same preferences and keys as
 * app.trip2.SettingsStore.
 */
public final class AppModel {

	private static final AppModel INSTANCE = new AppModel();

	public SharedPreferences preferences;

	private AppModel() {
	}

	public static AppModel getInstance() {
		INSTANCE.preferences = SettingsStore.INSTANCE.prefs;
		return INSTANCE;
	}

	/** Destinations stored as SettingsStore stores them ("index:base64"), in stored order. */
	public static LinkedHashSet<Destination> toDestinations(HashSet<String> set) {
		return new LinkedHashSet<Destination>(SettingsStore.fromStringSet(set));
	}

	/** The single destination of a point-navigation computer, or null when none is stored. */
	public Destination getDestination() {
		String value = preferences.getString("destination_for_sc100b", null);
		return value != null ? Destination.fromBytes(Base64.decode(value, Base64.NO_WRAP)) : null;
	}

	/** The route of a route-navigation computer. */
	public LinkedHashSet<Destination> getDestinations() {
		return new LinkedHashSet<Destination>(SettingsStore.INSTANCE.getDestinations());
	}

	public void setDestinations(LinkedHashSet<Destination> destinations) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("destination_for_gps200", SettingsStore.toStringSet(new ArrayList<Destination>(destinations)));
		editor.commit();
	}

	public void setDestinationHistories(LinkedHashSet<Destination> histories) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("destination_histories2", SettingsStore.toStringSet(new ArrayList<Destination>(histories)));
		editor.commit();
	}

	public int getTargetAltitude() {
		return SettingsStore.INSTANCE.getTargetAltitudeValue();
	}

	/** 1 for miles and feet, anything else for kilometres and metres. */
	public int getUnit() {
		return SettingsStore.INSTANCE.getUnits();
	}

	public int getDistanceUnit() {
		return getUnit();
	}

	public int getUnitSystem() {
		return getUnit();
	}

	public boolean isComputerSecurityEnabled() {
		return preferences.getBoolean("computer_security_availability", false);
	}

	public boolean isSensorSecurityEnabled() {
		return preferences.getBoolean("sensor_security_availability", false);
	}

	/** Bit 0 is the computer's security, bit 1 the sensors'. */
	public int getSecurityLevel() {
		return (isComputerSecurityEnabled() ? 1 : 0) | (isSensorSecurityEnabled() ? 2 : 0);
	}

	public int getDi2GearInformation() {
		return preferences.getInt("di2_gear_information", 0);
	}
}
