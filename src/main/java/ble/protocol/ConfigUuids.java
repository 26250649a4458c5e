/*
 * UUIDs of service 0x4003 and its characteristics 0x4031–0x4035, all on one 128-bit base that is
 * not the Bluetooth base UUID, so they cannot be written in 16-bit short form.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ConfigUuids {
    public static final UUID service4003 = UUID.fromString("00004003-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4031 = UUID.fromString("00004031-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Also exported as TRIP_CONTROL_POINT_UUID below, so both names refer to the same UUID object.
     */
    public static final UUID characteristic4032 = UUID.fromString("00004032-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4033 = UUID.fromString("00004033-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4034 = UUID.fromString("00004034-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4035 = UUID.fromString("00004035-ca7e-4e00-8000-00805f9b34fb");
    /** The trip transfer's control point: commands are written here (4032), answers come on 4033. */
    public static final UUID TRIP_CONTROL_POINT_UUID = characteristic4032;
}
