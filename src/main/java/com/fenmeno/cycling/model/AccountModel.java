package com.fenmeno.cycling.model;

import android.content.SharedPreferences;

import com.fenmeno.cycling.etc.XmlParser;

import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

/**
 * The FENMENO Atlas, Atlas test and TrainingPeaks accounts as the older account page keeps them:
 * the keys of app.trip2.AppPreferences, names and passwords encoded with XmlParser.convertToBin.
 */
public final class AccountModel {

	private AccountModel() {
	}

	/** {account, password} of the Atlas account; both null when none is stored. */
	public static String[] getAtlasAccount() {
		return AppPreferences.INSTANCE.getCredentials();
	}

	public static String[] getAtlasTestAccount() {
		return AppPreferences.INSTANCE.getAtlasTestNames();
	}

	public static void setAtlasAccount(String account, String password) {
		put("fenmeno_atlas_account", account, "fenmeno_atlas_password", password);
	}

	public static void setAtlasTestAccount(String account, String password) {
		put("fenmeno_atlas_test_account", account, "fenmeno_atlas_test_password", password);
	}

	public static void setTrainingPeaksAccount(String account, String password) {
		put("tp_account", account, "tp_password", password);
	}

	public static void setAtlasEnabled(boolean enabled) {
		AppPreferences.INSTANCE.prefs.edit().putBoolean("fenmeno_atlas_availability", enabled).commit();
	}

	public static void setAtlasTestEnabled(boolean enabled) {
		AppPreferences.INSTANCE.prefs.edit().putBoolean("fenmeno_atlas_test_availability", enabled).commit();
	}

	public static void setTrainingPeaksEnabled(boolean enabled) {
		ExternalServiceAccount.setTrainingPeaksAvailability(enabled);
	}

	public static void clearAtlasAccount() {
		remove("fenmeno_atlas_account", "fenmeno_atlas_password");
	}

	public static void clearAtlasTestAccount() {
		remove("fenmeno_atlas_test_account", "fenmeno_atlas_test_password");
	}

	public static void clearTrainingPeaksAccount() {
		remove("tp_account", "tp_password");
	}

	private static void put(String accountKey, String account, String passwordKey, String password) {
		SharedPreferences.Editor editor = AppPreferences.INSTANCE.prefs.edit();
		editor.putString(accountKey, XmlParser.convertToBin(account));
		editor.putString(passwordKey, XmlParser.convertToBin(password));
		editor.commit();
	}

	private static void remove(String accountKey, String passwordKey) {
		SharedPreferences.Editor editor = AppPreferences.INSTANCE.prefs.edit();
		editor.remove(accountKey);
		editor.remove(passwordKey);
		editor.commit();
	}
}
