/*
 * Mutable holder pairing an int index with three float values.
 */
package app.ui;

public final class SensorSample
{
	public int index;

	public float x;
	public float y;
	public float z;
};
