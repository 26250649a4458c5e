/*
 * Handles taps on the AutoLapView map by showing a short toast with the message asking the user to
 * set the auto-lap location.
 */
package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class MapClickListener implements GoogleMap.OnMapClickListener {
    public final AutoLapView owner;

    public MapClickListener(AutoLapView autoLapView) {
        this.owner = autoLapView;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        AutoLapView autoLapView = this.owner;
        // The toast appears only while the owner's visible flag is false. Setting the flag
        // afterwards makes later taps do nothing while it stays true.
        if (!autoLapView.visible) {
            Toast.makeText(autoLapView.getContext(), autoLapView.getContext().getString(R.string.mes_set_auto_lap_location), Toast.LENGTH_SHORT).show();
            autoLapView.visible = true;
        }
    }
}
