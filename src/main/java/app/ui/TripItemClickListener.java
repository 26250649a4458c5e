/*
 * Handles a trip list item click by reading the start time of the clicked trip; rows that are not
 * a TripItemView, or that have no trip, return early.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Reads the start time of the clicked trip item.
 */
public final class TripItemClickListener implements AdapterView.OnItemClickListener
{
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final int flag = UploadScreen.debugLevel;
		final TripItemView tiv;
		long time;
		
		if((view instanceof TripItemView) == false) return;
		
		tiv = (TripItemView)view;
		if(tiv.getTrip() == null) return;
		time = tiv.getTrip().mStartTime;
	}
}
