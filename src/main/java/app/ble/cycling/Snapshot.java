package app.ble.cycling;

/**
 * Revolutions counted over a time span, the latest deltas of one measurement. time is in the
 * event time unit of the sensor (1/1024 s, or 1/2048 s for power wheel data).
 */
public final class Snapshot {
    public long revolutions;
    public int time;
}
