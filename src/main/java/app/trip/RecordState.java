package app.trip;

import com.fenmeno.cycling.type.Lap;

/**
 * The values of the FIT message being decoded, filled field by field by FieldWriter. For a record
 * message slope holds the distance in meters and voltage the speed in m/s.
 */
public final class RecordState {
    public double latitude;
    public double longitude;
    public float altitude;
    public float slope;
    public float voltage;
    public int cadence;
    public int heartRate;
    public int power;
    public Lap lap = new Lap();
}
