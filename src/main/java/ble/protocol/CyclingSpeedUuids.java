/*
 * Standard Cycling Speed and Cadence service (0x1816) with its measurement (0x2A5B) and feature
 * (0x2A5C) characteristics.
 */
package ble.protocol;

import java.util.UUID;

public abstract class CyclingSpeedUuids {
    public static final UUID service1816 = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic2a5b = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic2a5c = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");
}
