package com.fenmeno.cycling.model;

import com.fenmeno.cycling.type.Destination;

import java.util.HashSet;
import java.util.LinkedHashSet;

import app.trip2.SettingsStore;

/**
 * The user's destination history, kept in the settings store under "destination_histories2".
 */
public final class User {

	private static final User INSTANCE = new User();

	/** The history as last loaded or saved. */
	public LinkedHashSet<Destination> histories = new LinkedHashSet<Destination>();

	private User() {
	}

	public static User getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public void reloadHistories() {
		HashSet<String> stored = (HashSet<String>) SettingsStore.INSTANCE.prefs.getStringSet("destination_histories2", new HashSet<String>());
		histories = AppModel.toDestinations(stored);
	}

	public void saveDestinationHistories(LinkedHashSet<Destination> histories) {
		this.histories = histories;
		AppModel.getInstance().setDestinationHistories(histories);
	}
}
