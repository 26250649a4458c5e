/*
 * Shows a short toast asking the user to set the altitude location on the first map tap, then sets
 * the owning AltitudePresetView's bound flag so that later taps do nothing.
 */
package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class AltitudeMapClickListener2 implements GoogleMap.OnMapClickListener {
    public final AltitudePresetView owner;

    public AltitudeMapClickListener2(AltitudePresetView owner) {
        this.owner = owner;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        AltitudePresetView view = owner;
        if (!view.bound) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.mes_set_altitude_location), 0).show();
            view.bound = true;
        }
    }
}
