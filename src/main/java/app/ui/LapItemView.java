/*
 * Renders one lap as a list row. setup inflates the row and keeps its text views. setLap stores
 * the lap and colours the value texts, and bindLap fills the number, the two times and the
 * distance from it. bindSensorData fills speed, heart rate, cadence, power and slope from a
 * Coordinates. setLap must precede bindLap, which reads the stored lap.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sensor.Coordinates;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Lap;

public final class LapItemView extends LinearLayout {
	public Lap lap;
	public TextView lapNumberView;
	public TextView lapTimeView;
	public TextView splitTimeView;
	public TextView distanceView;
	public TextView speedView;
	public TextView heartRateView;
	public TextView cadenceView;
	public TextView powerView;
	public TextView slopeAngleView;
	/**
	 * Constructor
	 */
	public LapItemView(Context context) {
		super(context);
		setup(context);
	}
	/**
	 * Sets up the lap to this view
	 * 
	 * @param lap the lap to set.
	 */
	public void setLap(Lap lap) {
		this.lap = lap;
		// A lap with startIndex 0 gets the lap_current colour on every value text; the number
		// keeps the colour set in setup.
		int current = R.color.black;
		if (lap.startIndex == 0) {
			current = R.color.lap_current;
		}
		int textColor = ResourceUtil.getColor(getContext(), current);
		lapTimeView.setTextColor(textColor);
		splitTimeView.setTextColor(textColor);
		distanceView.setTextColor(textColor);
		speedView.setTextColor(textColor);
		heartRateView.setTextColor(textColor);
		cadenceView.setTextColor(textColor);
		powerView.setTextColor(textColor);
		slopeAngleView.setTextColor(textColor);
	}
	
	private void setup(Context context) {
		setOrientation(HORIZONTAL);
		ViewGroup.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		
		final int pad = getResources().getDimensionPixelSize(R.dimen.default_margin);
		setPadding(pad, pad, pad, pad);
		
		inflate(context, R.layout.lap_list_item, this);
		lapNumberView = (TextView) findViewById(R.id.text_lap_no);
		lapNumberView.setTextColor(ResourceUtil.getColor(getContext(), R.color.lap_number));
		lapTimeView = (TextView) findViewById(R.id.text_lap_time);
		splitTimeView = (TextView) findViewById(R.id.text_split_time);
		distanceView = (TextView) findViewById(R.id.text_distance);
		speedView = (TextView) findViewById(R.id.text_speed);
		heartRateView = (TextView) findViewById(R.id.text_heart_rate);
		cadenceView = (TextView) findViewById(R.id.text_cadence);
		powerView = (TextView) findViewById(R.id.text_power);
		slopeAngleView = (TextView) findViewById(R.id.text_slope_angle);
	}
	/**
	 * Binds lap to this view.  
	 * @param imperial - true when distances are shown in miles.
	 */
	public final void bindLap(boolean imperial) {
		if (lap.startIndex == 0) {
			lapNumberView.setText("");
		} else {
			// The number is startIndex followed by A when lapType is positive, so startIndex 3
			// with lapType 1 shows 3A.
			String l 	= lap.lapType > 0 ? "A" : "";
			String s = String.format("%d%s", lap.startIndex, l);
			lapNumberView.setText(s);
		}
		
        String s1 = formatLapTime(lap.startTime);
 		lapTimeView.setText(s1);
 		
        String s2 = formatLapTime(lap.endTime);
		splitTimeView.setText(s2);
		
		// Divisor 1609.344 when imperial is true, otherwise 1000.
		final float factor = imperial ? 1609.344f : 1000;
		// The text comes from speedAverage over the divisor, with width 5: 1500 in metric gives "
		// 1.50".
		String s3 = String.format("%5.2f", lap.speedAverage / factor);
		distanceView.setText(s3);
	}
	
    /**
     * Lap time -> string for display lap time
     */
    public static String formatLapTime(long time) {
    	// Converts milliseconds to h:mm.ss, with hours uncapped: 3725000 gives 3725 s, that is 5
    	// s, 2 min and 1 h, shown as 1:02.05.
    	time /= 1000;
        long ss = time % 60;
        time /= 60;
        long mm = time % 60;
        time /= 60;
        long hh = time;
        return String.format("%d:%02d.%02d", hh, mm, ss);
    }
    
	public final void bindSensorData(Coordinates data, boolean imperial) {
		final float factor = imperial ? 1609.344f : 1000;
		// The value is multiplied by 3600 and divided by the divisor: 10 in metric gives 36.0.
		String s1 = String.format("%4.1f", data.coordA * 3600 / factor);
		speedView.setText(s1);
		
		// The cast truncates, so 142.9 shows 142, and a NaN value becomes 0 under Java's cast
		// rules rather than a dash.
		int hr = (int) data.coordB;
		String s2 = String.format("%d", hr);
		heartRateView.setText(s2);
		
		int cd = (int) data.coordC;
		String s3 = String.format("%d", cd);
		cadenceView.setText(s3);
		
		float pw = data.coordD;
		// Unlike heart rate and cadence, a NaN power shows a dash.
		String s4 = Float.isNaN(pw) ? "-" : String.format("%d", (int) pw);
		powerView.setText(s4);
		
		float slopeAngle = data.coordE;
		// Positive slopes get an explicit plus and negatives carry their own minus; 2.34 shows
		// +2.3.
		String s5 = Float.isNaN(slopeAngle) ? "-" : 
			(slopeAngle > 0 ? "+" : "") + String.format("%3.1f", slopeAngle);
		slopeAngleView.setText(s5);
	}
}
