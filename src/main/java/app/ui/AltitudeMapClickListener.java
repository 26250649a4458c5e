package app.ui;

import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class AltitudeMapClickListener implements GoogleMap.OnMapClickListener
{
	@Override
	public final void onMapClick(LatLng l)
	{
		final DestinationPlanView destView;
		Toast toast;
		
		destView = this.altitudeView;
		
		// Only the first click after active is cleared shows the hint. Later clicks return here.
		if(destView.active) return;
		
		toast = Toast.makeText(
			destView.getContext(),
			destView.getContext().getString(R.string.mes_set_altitude_location),
			Toast.LENGTH_SHORT
		);
		toast.show();
		
		// Set after showing, so the toast appears once until active is cleared again.
		destView.active = true;
		}
	
	
	
	public AltitudeMapClickListener(
		DestinationPlanView	altitudeView
	)
	{
		this.altitudeView	= altitudeView;
	}
	
	
	
	public final DestinationPlanView altitudeView;
};
