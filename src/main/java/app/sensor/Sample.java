/*
 * Holds an int index, a long time and two double values as one serializable record.
 */
package app.sensor;

public final class Sample implements java.io.Serializable {

    public int sampleIndex;
    public long sampleTime;

    public double sampleValueA;
    public double sampleValueB;
}
