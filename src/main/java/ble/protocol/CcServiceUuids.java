package ble.protocol;

import java.util.UUID;

/**
 * The standard Device Information service (0x180A) that a CC computer lists first, and the
 * characteristic (Model Number String, 0x2A24) that is read before settings are written. The
 * handshake read and the profile's read table name the same characteristic.
 */
public abstract class CcServiceUuids {
    public static final UUID service = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristic = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID handshake = characteristic;
}
