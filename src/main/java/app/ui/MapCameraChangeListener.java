/*
 * On the first camera change of the auto-lap map, shows a short toast asking the user to set the
 * lap location. It then sets the view's visible flag, so later camera changes show nothing.
 */
package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class MapCameraChangeListener implements GoogleMap.OnCameraChangeListener {

    public final AutoLapView mapFragment;

    public MapCameraChangeListener(AutoLapView mapFragment)
    {
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onCameraChange(CameraPosition cameraPosition)
    {
        AutoLapView mapFragment = this.mapFragment;
        if(!mapFragment.visible)
        {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.mes_set_auto_lap_location), 0).show();
            mapFragment.visible = true;
        }
    }
}
