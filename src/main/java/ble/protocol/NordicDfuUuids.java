/*
 * Secure firmware-update service (16-bit 0xFE59) with its control point and packet
 * characteristics, which use their own 8ec9 base.
 */
package ble.protocol;

import java.util.UUID;

public abstract class NordicDfuUuids {
    public static final UUID dfuService = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID controlPoint = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID packet = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
}
