package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * No-op implementation of {@link GoogleMap.OnMapLongClickListener}.
 */
public final class NoOpMapLongClickListener implements GoogleMap.OnMapLongClickListener {
	/**
	 * Long presses on the map are ignored; this replaces any earlier listener.
	 */
	@Override
	public final void onMapLongClick(LatLng latLng) {
		// do nothing
	}
}
