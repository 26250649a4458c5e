package app.trip;

/**
 * Plain data holder for the normalized power of a ride (RecordTask): the sum and count of the
 * current 30-sample window, the sum of the windows' means to the 4th power, the number of windows
 * and the result. Nothing here checks or derives any field.
 */
public final class TrackSummary {

    public int windowCount;
    public int windows;
    public int normalizedPower;
    public double fourthPowerSum;
    public long windowSum;
}
