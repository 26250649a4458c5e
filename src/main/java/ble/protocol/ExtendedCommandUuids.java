/*
 * Characteristic UUIDs on a second 128-bit base ending b012-49a8-b1f8-394fb2032b0f, where only the
 * first field varies: 0x26EB000D–0x26EB0017 here, plus 0x26EB001E. ExtendedUuids, ExtendedUuidsB
 * and ExtendedUuidsC hold 0x26EB0018–0x26EB001D and 0x26EB0005 on the same base, so together the
 * four classes cover 0x26EB000D–0x26EB001E with no gap and no duplicate.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ExtendedCommandUuids {
    public static final UUID characteristic26eb000d = UUID.fromString("26eb000d-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb000e = UUID.fromString("26eb000e-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb000f = UUID.fromString("26eb000f-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0010 = UUID.fromString("26eb0010-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0011 = UUID.fromString("26eb0011-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0012 = UUID.fromString("26eb0012-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0013 = UUID.fromString("26eb0013-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0014 = UUID.fromString("26eb0014-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0015 = UUID.fromString("26eb0015-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0016 = UUID.fromString("26eb0016-b012-49a8-b1f8-394fb2032b0f");
    public static final UUID characteristic26eb0017 = UUID.fromString("26eb0017-b012-49a8-b1f8-394fb2032b0f");
    /**
     * Out of sequence here: it follows 0x26EB0018–0x26EB001D, which live in ExtendedUuids and
     * ExtendedUuidsB.
     */
    public static final UUID characteristic26eb001e = UUID.fromString("26eb001e-b012-49a8-b1f8-394fb2032b0f");
}
