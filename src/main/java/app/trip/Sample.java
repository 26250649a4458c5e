/*
 * Plain holder for a float offset and scale plus an int size.
 */
package app.trip;

public final class Sample {
	public float offset;
	public float scale;
	public int size;
}
