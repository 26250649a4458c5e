/*
 * Holds 0x26EB0018, 0x26EB0019 and 0x26EB001D on the shared 26eb base; 0x26EB001A–0x26EB001C,
 * between them, are in ExtendedUuidsB.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ExtendedUuids {
    public static final UUID characteristic26eb0018 = UUID.fromString("26eb0018-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0019 = UUID.fromString("26eb0019-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb001d = UUID.fromString("26eb001d-b012-49a8-b1f8-394fb2032b0f");
}
