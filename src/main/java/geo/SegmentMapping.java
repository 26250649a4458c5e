package geo;

/**
 * One waypoint of a route sent to the computer: latitude and longitude in units of 1e-7 degree.
 */
public final class SegmentMapping {
    public int latitude;
    public int longitude;
}
