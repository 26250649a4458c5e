package app.broadcast;

/**
 * Plain mutable holder of five int counters, each starting at zero.
 */
public final class TripCounters {
	public int countA;
	public int countB;
	public int countC;
	public int countD;
	public int countE;

	public TripCounters() {
	}
}
