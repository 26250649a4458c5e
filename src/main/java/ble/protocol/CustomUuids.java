/*
 * Characteristic UUIDs with no service constant in this class: a 0x4021–0x4029 run plus 0x402F,
 * then 0x4002 and a 0x4091–0x4096 run, all on the ca7e base.
 */
package ble.protocol;

import java.util.UUID;

public abstract class CustomUuids {
    /**
     * Each string is parsed once, when the class is initialised; a malformed string would make
     * UUID.fromString throw IllegalArgumentException, which would surface as
     * ExceptionInInitializerError on first use of the class.
     */
    public static final UUID characteristic4021 = UUID.fromString("00004021-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4022 = UUID.fromString("00004022-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4023 = UUID.fromString("00004023-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4024 = UUID.fromString("00004024-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4025 = UUID.fromString("00004025-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4026 = UUID.fromString("00004026-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4027 = UUID.fromString("00004027-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4028 = UUID.fromString("00004028-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4029 = UUID.fromString("00004029-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Closes the 0x402x group; 0x402A–0x402E have no constant.
     */
    public static final UUID characteristic402f = UUID.fromString("0000402f-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Sits outside both the 0x402x and 0x409x groups.
     */
    public static final UUID characteristic4002 = UUID.fromString("00004002-ca7e-4e00-8000-00805f9b34fb");
    /**
     * Start of the 0x409x group, which runs without gaps to 0x4096.
     */
    public static final UUID characteristic4091 = UUID.fromString("00004091-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4092 = UUID.fromString("00004092-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4093 = UUID.fromString("00004093-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4094 = UUID.fromString("00004094-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4095 = UUID.fromString("00004095-ca7e-4e00-8000-00805f9b34fb");
    public static final UUID characteristic4096 = UUID.fromString("00004096-ca7e-4e00-8000-00805f9b34fb");
}
