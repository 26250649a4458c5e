package app.sensor;

/**
 * A wheel sensor's identity and its wheel circumference.
 */
public class WheelData implements java.io.Serializable {

	public String id;
	public int type;
	public String label;
	public int wheelLength;
	public String device;
	public int capabilities;
	public int mode;
	/** The sensor's type code ("SPD", "CDC"...) and its name. */
	public String code;
	public String name;
}
