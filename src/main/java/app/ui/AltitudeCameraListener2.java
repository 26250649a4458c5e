/*
 * On the first camera change while the owning AltitudePresetView's bound flag is false, shows a
 * short toast with the set-altitude-location message. It then sets the flag, so later camera moves
 * stay silent.
 */
package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class AltitudeCameraListener2 implements GoogleMap.OnCameraChangeListener {
	public final AltitudePresetView owner;
	public AltitudeCameraListener2(AltitudePresetView view) {
		this.owner = view;
	}

	@Override
	public final void onCameraChange(CameraPosition position) {
		AltitudePresetView view = this.owner;
		if (!view.bound) {
			String msg = view.getContext().getString(R.string.mes_set_altitude_location);
			Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
			view.bound = true;
		}
	}
}
