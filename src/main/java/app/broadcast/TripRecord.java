/*
 * Plain pair of a name and a long timestamp.
 */
package app.broadcast;

public final class TripRecord {
    public String name;
    public long timestamp;
}
