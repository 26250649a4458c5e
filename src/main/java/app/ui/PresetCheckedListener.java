/*
 * Reacts to a preset radio button in AltitudePresetView by saving its index as the preset number
 * and filling the name field with that preset's label. When both stored coordinates are numbers,
 * it moves the map to them and places the altitude marker there. Otherwise it moves the camera to
 * the last position and calls addMarker with no position. Finally it shows the preset's altitude
 * on the altitude button.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.trip2.RideMetrics;
import app.trip2.SettingsStore;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public final class PresetCheckedListener implements RadioGroup.OnCheckedChangeListener {
	public final AltitudePresetView owner;
	public final SettingsStore settings;
	public final EditText nameField;
	
	public PresetCheckedListener(AltitudePresetView owner, SettingsStore settings, EditText nameField) {
		this.owner = owner;
		this.settings = settings;
		this.nameField = nameField;
	}
	
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		AltitudePresetView view = this.owner;
		int index = AltitudePresetView.presetIndexOf(checkedId);
		// Work is done only when the button for checkedId is actually checked.
		if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
			SettingsStore settingsStore = this.settings;
			SharedPreferences.Editor editor = settingsStore.prefs.edit();
			editor.putInt("preset_number", index);
			editor.commit();
			RideMetrics[] presets = settingsStore.getPresets();
			String label = (presets[index]).label;
			this.nameField.setText(label);
			// NaN in either field means the preset has no location. minValue serves as the
			// latitude and maxValue as the longitude.
			if (!Float.isNaN(presets[index].minValue) && !Float.isNaN(presets[index].maxValue)) {
				view.getContext();
				RideMetrics preset = presets[index];
				LatLng latLng = new LatLng(preset.minValue, preset.maxValue);
				MapController mapController = view.mapController;
				float average = presets[index].average;
				SupportMapFragment mapFragment = mapController.mapFragment;
				// Without a map fragment the camera does not move, but the marker is still added.
				if (mapFragment != null) {
					mapFragment.getMapAsync(new MapReadyCallback4(mapController, latLng, average));
				}
				view.mapController.addMarker(SettingItem.Altitude, latLng);
			} else {
				view.getContext();
				view.mapController.moveCameraToLast();
				view.mapController.addMarker(SettingItem.Altitude, null);
			}
			TextView altitudeButton = view.altitudeButton;
			RideMetrics current = presets[index];
			// Truncated to int, e.g. 123.9 shows "123". last is shown for imperial units, first
			// otherwise.
			altitudeButton.setText(String.valueOf((int) (view.feetUnits ? current.last : current.first)));
		}
	}
}
