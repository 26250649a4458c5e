package app.sensor;

/**
 * One track sample of the running trip, as it is written to the track file.
 */
public class PacketSnapshot implements java.io.Serializable, Cloneable {

	public double latitude;
	public double longitude;
	public double altitude;
	public float distance;
	public float speed;
	public int cadence;
	public int heartRate;
	public int power;
	public int slope;
	public long time;
	public byte frontGear;
	public byte rearGear;
	public int calories;
	public float accuracy;
	public int gradient;
	public int balance;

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
