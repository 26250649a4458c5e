package app.sensor;

/**
 * The latest reading of one sensor.
 */
public class SensorReading implements java.io.Serializable {

	public float speed = -1.0f;
	public long primaryTotal;
	public long secondaryTotal;
	/**
	 * The sensor's battery level, as its battery read reports it (setSensorState), which DeviceTable.aggregate
	 * passes on with each value the sensor supplies; 100 until one is read, which blanks no value.
	 */
	public int sensorId = 100;
	public int cadence = -1;
	public int heartRate = -1;
	public int power = -1;
	public int powerBalance = -1;
	public int gear = -1;
	public long timestamp;
	public boolean valid;
	public int signal;
	public int distance;
	public long lastReceived;
	public boolean timedOut;
	public long lastUpdate;
	public int retryCount;
	public boolean stale;
	public int pedalBalance;
	public int value;
	/** The smoothed signal of the reading. */
	public final app.broadcast.AltitudeHolder altitudeHolder = new app.broadcast.AltitudeHolder();

	/** Back to the state of a new reading: no values (-1 for the readings), nothing received. */
	public void reset() {
		speed = -1.0f;
		primaryTotal = 0L;
		secondaryTotal = 0L;
		sensorId = 100;
		cadence = -1;
		heartRate = -1;
		power = -1;
		powerBalance = -1;
		gear = -1;
		timestamp = 0L;
		valid = false;
		signal = 0;
		distance = 0;
		lastReceived = 0L;
		timedOut = false;
		lastUpdate = 0L;
		retryCount = 0;
		stale = false;
		pedalBalance = 0;
		value = 0;
		altitudeHolder.altitude = 0.0f;
	}
}
