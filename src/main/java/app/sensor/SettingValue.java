package app.sensor;

/**
 * One value of a settings page: what it sets, its mode and its value.
 */
public class SettingValue implements java.io.Serializable {

	public int kind;
	public int value;
	public int code;

}
