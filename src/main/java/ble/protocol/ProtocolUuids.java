/*
 * Service 0x4001 with characteristics 0x4011–0x4014 on the ca7e base, plus altService4001, which
 * keeps the number 0x4001 on another base.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ProtocolUuids {
    public static final UUID service4001 = UUID.fromString("00004001-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4012 = UUID.fromString("00004012-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Differs from service4001 only in the second and third fields (ceed-1000 against ca7e-4e00),
     * so the two never compare equal.
     */
    public static final UUID altService4001 = UUID.fromString("00004001-ceed-1000-8000-00805f9b34fb");
    public static final UUID characteristic4013 = UUID.fromString("00004013-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4014 = UUID.fromString("00004014-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4011 = UUID.fromString("00004011-ca7e-4e00-8000-00805f9b34fb");
}
