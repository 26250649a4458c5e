package app.sensor;

/**
 * The state of a trip at one moment, sent with the milestone broadcast: times, distances,
 * current, average and maximum values, position and lap values.
 */
public class Milestone extends com.fenmeno.cycling.type.Milestone implements Cloneable {

	public float altitude;
	public byte flags;
	public int cadence;
	public int power;
	public long elapsedTime;
	public byte gear;
	public byte mode;
	public int heartRate;
	public long movingTime;
	public float lapDistance;
	public double startDistance;
	public double endDistance;
	public long recordTime;
	public double sumValue;
	public float lastValue;
	public int sampleCount;
	public int frontShifts;
	public int rearShifts;
	public int frontIndex;
	public int rearIndex;
	public int gearType;
	public int frontGearCount;
	public int rearGearCount;
	public long startTime;
	public boolean highlighted;
	public int lapElapsedMillis;
	public short powerIndex;
	public short lapPowerIndex;
	public int elapsedMillis;
	public int timestamp;
	public int rideDistance;
	public long lapMovingTime;
	public int powerRollingAverage;
	public int gradient;
	public int maxGradient;
	public int averageGradient;
	public int lapMaxCadence;
	public int lapAverageCadence;
	public int lapMaxHeartRate;
	public int lapAverageHeartRate;
	public int lapMaxPower;
	public int lapAveragePower;
	public int lapMaxGradient;
	public int lapAverageGradient;
	public int sensorFlags;
	public byte counterFirst;
	public byte counterSecond;
	public byte counterThird;
	public byte powerBattery;
	public byte clockMode;
	public byte unitMode;
	public short frontTeeth;
	public short rearTeeth;
	public int gearChanges;
	public byte mostUsedFront;
	public byte mostUsedRear;

	// the lap, its start and end position, and the minima and maxima as the trip pages read them
	public long lap_trip_time;
	public float lap_average_speed;
	public int start_coord_src;
	public float start_coord_lat;
	public float start_coord_lng;
	public float start_coord_crs;
	public float start_coord_alt;
	public int end_coord_src;
	public float end_coord_lat;
	public float end_coord_lng;
	public float end_coord_crs;
	public float end_coord_alt;
	public float speed;
	public float speedMax;
	public float speedMin;
	public float heartRateMax;
	public float heartRateMin;
	public float cadenceAverage;
	public float cadenceMax;
	public float cadenceMin;
	public float powerAverage;
	public float powerMax;
	public float powerMin;
	public long lastTime;
	public int leftPower;
	public int rightPower;
	public int leftBalance;
	public int rightBalance;
	public int normalizedPower;
	public boolean hasSpeed;
	public boolean hasCadence;
	public boolean hasHeartRate;
	public boolean hasPower;
	public float lapMaxSpeed;
	public float lapAverageSpeed;
	public float ascent;
	public int sensorState;
	public int powerFlags;

	/**
	 * Shallow copy: every field is a primitive, so the copy is independent.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
