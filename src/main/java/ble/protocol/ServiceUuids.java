/*
 * Service 0x4008 and its characteristics 0x4081 and 0x4082, on the same ca7e base as the other
 * 0x40xx groups.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ServiceUuids {
    public static final UUID service4008 = UUID.fromString("00004008-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4081 = UUID.fromString("00004081-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4082 = UUID.fromString("00004082-ca7e-4e00-8000-00805f9b34fb");
}
