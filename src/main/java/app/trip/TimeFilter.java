package app.trip;

/**
 * Follows one gear position: update takes each new reading and returns the position in force;
 * timestamp is the time the position last changed, 0 before the first reading.
 */
public final class TimeFilter {
    public int value;
    public long timestamp;

    public final int update(int reading, long now) {
        if (timestamp == 0L || reading != value) {
            value = reading;
            timestamp = now;
        }
        return value;
    }
}
