package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * No-op implementation of {@link GoogleMap.OnMapClickListener}.
 */
public final class NoOpMapClickListener implements GoogleMap.OnMapClickListener {
	/**
	 * Map taps are ignored; this listener replaces any one set earlier.
	 */
	@Override
	public final void onMapClick(LatLng latLng) {
		// do nothing
	}
}
