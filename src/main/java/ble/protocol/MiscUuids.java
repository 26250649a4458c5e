/*
 * Service 0x4006 with characteristics 0x4061 and 0x4062, on the same ca7e base as the other 0x40xx
 * groups.
 */
package ble.protocol;

import java.util.UUID;

public abstract class MiscUuids {
    public static final UUID service4006 = UUID.fromString("00004006-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4061 = UUID.fromString("00004061-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4062 = UUID.fromString("00004062-ca7e-4e00-8000-00805f9b34fb");
}
