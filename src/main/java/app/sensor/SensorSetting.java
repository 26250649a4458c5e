package app.sensor;

/**
 * The command setting of one paired sensor, by the sensor's id.
 */
public final class SensorSetting {

    public String id;
    public int command;
}
