/*
 * Pairs two floats with a payload byte array that stays null until it is assigned.
 */
package app.sensor;

public final class Measurement implements java.io.Serializable {

	public float measureA;
	public float measureB;

	public byte[] payload;
}
