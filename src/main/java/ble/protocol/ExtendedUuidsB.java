/*
 * The three 26eb-base characteristics 0x26EB001A–0x26EB001C, filling the gap between 0x26EB0019
 * and 0x26EB001D in ExtendedUuids.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ExtendedUuidsB {
    public static final UUID characteristic26eb001a = UUID.fromString("26eb001a-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb001b = UUID.fromString("26eb001b-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb001c = UUID.fromString("26eb001c-b012-49a8-b1f8-394fb2032b0f");
}
