/*
 * Writes a toggle's new state to the settings' shared preferences under a key chosen by mode. Mode
 * 0 saves preset availability, mode 1 stores wifi control as the int 1 or 0, and any other mode
 * saves auto pause.
 */
package app.ui;

import android.content.SharedPreferences;

import app.intent.Utils;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.widget.ToggleCallback;

public final class PreferenceToggleListener implements ToggleCallback {
	public final int mode;
	public final SettingsStore settings;
	
	public PreferenceToggleListener(SettingsStore settings, int mode) {
		this.mode = mode;
		this.settings = settings;
	}

	@Override
	public final void onToggled(boolean toggle) {
		switch (mode) {
			case 0:
				Utils.saveBoolean(this.settings.prefs, "preset_availability", toggle);
				break;
			case 1:
				SharedPreferences.Editor editor = this.settings.prefs.edit();
				editor.putInt("wifi_control", (toggle ? 1 : 0));
				// commit writes the change synchronously.
				editor.commit();
				break;
			default:
				Utils.saveBoolean(this.settings.prefs, "auto_pause", toggle);
				break;
		}
	}
}
