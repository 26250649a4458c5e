/*
 * Attaches the stored info-window click handler to a Google map once the map is ready. A null map
 * is skipped, so no listener is set on that call.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class InfoWindowClickAdapter implements OnMapReadyCallback {
    public final InfoWindowClickHandler infoWindowClickListener;

    public InfoWindowClickAdapter(InfoWindowClickHandler infoWindowClickListener) {
        this.infoWindowClickListener = infoWindowClickListener;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setOnInfoWindowClickListener(this.infoWindowClickListener);
        }
    }
}
