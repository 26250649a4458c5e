package app.trip;

/**
 * Plain data holder; nothing here checks or derives any field.
 */
public final class TrackSummary {

    public int lapIndex;
    public int width;
    public int height;
    public double distance;
    public long sampleTime;
}
