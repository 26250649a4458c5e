package app.sensor;

/**
 * The live values of the running trip, sent with the current-values broadcast.
 */
public class CurrentTripData extends com.fenmeno.cycling.type.CurrentValues implements Cloneable {

	public float scale;
	public float startMarkBearing;
	public float startMarkDistance;
	public float goalMarkBearing;
	public float goalMarkDistance;
	public float speed;
	public int cadence;
	public int heartRate;
	public int power;
	public int batteryLevel;
	public float altitude;
	public float tripDistance;
	public int sensorFlags;
	public byte speedBattery;
	public byte cadenceBattery;
	public byte powerBattery;
	public byte heartRateBattery;
	public boolean oneSidePower;
	public double odometer;
	public int lapDistance;
	public int routeDistance;
	public byte fourthBattery;
	public byte fifthBattery;
	public byte grade;
	public float heading;
	public float lapDirection;
	public float routeDirection;
	public int powerBalance;
	public int connections;
	public long distance;

	/** A shallow copy, taken under the lock so the broadcast carries one consistent set. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
