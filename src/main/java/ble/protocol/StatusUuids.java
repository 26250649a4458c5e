/*
 * Service 0x4005 and a run of twelve characteristics, 0x4051 through 0x405C, on the ca7e base.
 */
package ble.protocol;

import java.util.UUID;

public abstract class StatusUuids {
    public static final UUID service4005 = UUID.fromString("00004005-ca7e-4e00-8000-00805f9b34fb");
    /**
     * As in the other groups, characteristic numbers extend the service number by one hex digit:
     * service 0x4005 gives 0x405x, just as 0x4003 gives 0x403x and 0x4004 gives 0x404x.
     */
    public static final UUID characteristic4051 = UUID.fromString("00004051-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4052 = UUID.fromString("00004052-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4053 = UUID.fromString("00004053-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4054 = UUID.fromString("00004054-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4055 = UUID.fromString("00004055-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4056 = UUID.fromString("00004056-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4057 = UUID.fromString("00004057-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4058 = UUID.fromString("00004058-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4059 = UUID.fromString("00004059-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Hex continues past 9: 0x405A, 0x405B and 0x405C follow 0x4059, so the run from 0x4051 to
     * 0x405C has no gap.
     */
    public static final UUID characteristic405a = UUID.fromString("0000405a-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic405b = UUID.fromString("0000405b-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic405c = UUID.fromString("0000405c-ca7e-4e00-8000-00805f9b34fb");
}
