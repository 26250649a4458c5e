package app.sensor;

/**
 * Totals of all recorded activities, sent to the activity summary page.
 */
public class ActivitySummary implements java.io.Serializable {

	public int year;
	public Sample thisYear;
	public double maxDistance;
	public double maxAltitude;
	public Sample all;

}
