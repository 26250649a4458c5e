/*
 * Shows a one-time hint on the plan screen's map. While the DestinationPlanView's active flag is
 * false, a camera change shows a short toast with the set-altitude-location message and then sets
 * the flag.
 */
package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class AltitudeCameraListener implements GoogleMap.OnCameraChangeListener
{
    public final DestinationPlanView screen;
    public AltitudeCameraListener(DestinationPlanView screen) { super(); this.screen = screen; }

    @Override
    public final void onCameraChange(CameraPosition cameraPos)
    {
    	DestinationPlanView screen = this.screen;
        // The flag lives on the screen. If anything sets it back to false, the next camera change
        // shows the toast again.
        if (!screen.active)
        {
            String msg = screen.getContext().getString(R.string.mes_set_altitude_location);
            Toast.makeText(screen.getContext(), msg, Toast.LENGTH_SHORT).show();
            // Setting active keeps later camera moves silent.
            screen.active = true;
        }
    }
}
