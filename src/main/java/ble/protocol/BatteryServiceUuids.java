/*
 * Standard Battery Service (0x180F) and Battery Level characteristic (0x2A19) UUIDs, on the
 * Bluetooth base UUID.
 */
package ble.protocol;

import java.util.UUID;

public abstract class BatteryServiceUuids {
    public static final UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
