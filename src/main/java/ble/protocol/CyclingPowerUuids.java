/*
 * Standard Cycling Power service (0x1818) UUIDs: measurement 0x2A63, feature 0x2A65, sensor
 * location 0x2A5D and control point 0x2A66.
 */
package ble.protocol;

import java.util.UUID;

public abstract class CyclingPowerUuids {
    public static final UUID service1818 = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic2a63 = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic2a65 = UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic2a5d = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb");
    /**
     * Under the Cycling Power standard, commands are written to this control point and responses
     * come back as indications.
     */
    public static final UUID characteristic2a66 = UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb");
}
