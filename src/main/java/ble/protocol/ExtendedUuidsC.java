/*
 * Pairs one 26eb-base characteristic with the standard Alert Level characteristic 0x2A06 on the
 * Bluetooth base UUID.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ExtendedUuidsC {
    public static final UUID characteristic26eb0005 = UUID.fromString("26eb0005-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic2a06 = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
}
