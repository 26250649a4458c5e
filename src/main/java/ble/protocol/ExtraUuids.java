/*
 * Service 0x4004 and its characteristics 0x4041, 0x4042, 0x4043, 0x4045 and 0x4048 on the ca7e
 * base; 0x4044, 0x4046 and 0x4047 have no constant, so the numbers are not a dense run.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ExtraUuids {
    public static final UUID service4004 = UUID.fromString("00004004-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4041 = UUID.fromString("00004041-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4042 = UUID.fromString("00004042-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4043 = UUID.fromString("00004043-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4045 = UUID.fromString("00004045-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4048 = UUID.fromString("00004048-ca7e-4e00-8000-00805f9b34fb");
}
