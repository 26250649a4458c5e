/*
 * Plain holder for a label and five floats: first, last, minimum, maximum and average.
 */
package app.trip2;

public final class RideMetrics {

	public float first;
	public float last;
	public float minValue;
	public float maxValue;
	public float average;

	public String label;
}
