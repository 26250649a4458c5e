package app.ble;

/**
 * Class holding sensor identifier.
 */
public final class SensorInfo {
    /**
     * Callers compare this with "ISC", "POW" and "CC" to choose setup.
     */
    public String type;
    public boolean reconnect;
    public int channel;
}
