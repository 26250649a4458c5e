/*
 * UUIDs of service 0x400F and characteristics 0x40F1–0x40F5 and 0x40FF, on the same base as the
 * other 0x40xx groups.
 */
package ble.protocol;

import java.util.UUID;

public abstract class CustomCharUuids {
    public static final UUID service400f = UUID.fromString("0000400f-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic40f1 = UUID.fromString("000040f1-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic40f2 = UUID.fromString("000040f2-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic40f3 = UUID.fromString("000040f3-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic40f4 = UUID.fromString("000040f4-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic40f5 = UUID.fromString("000040f5-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Breaks the 0x40F1–0x40F5 run; 0x40F6–0x40FE have no constant.
     */
    public static final UUID characteristic40ff = UUID.fromString("000040ff-ca7e-4e00-8000-00805f9b34fb");
}
