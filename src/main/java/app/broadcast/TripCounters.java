/*
 * Plain mutable holder for five int battery levels, all zero when constructed.
 */
package app.broadcast;

public final class TripCounters {
	public int speedBattery;
	public int cadenceBattery;
	public int heartRateBattery;
	public int fourthBattery;
	public int fifthBattery;

	public TripCounters() {
	}
}
