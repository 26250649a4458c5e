/*
 * UUIDs on a separate vendor base ending a057-47bc-a344-06b3f6fea349: one service, d44f00c0, and
 * four characteristics, d44fc001 to d44fc004.
 */
package ble.protocol;

import java.util.UUID;

public abstract class VendorUuids {
    public static final UUID vendorService = UUID.fromString("d44f00c0-a057-47bc-a344-06b3f6fea349");
    public static final UUID vendorCharacteristic = UUID.fromString("d44fc001-a057-47bc-a344-06b3f6fea349");
    public static final UUID characteristic2 = UUID.fromString("d44fc002-a057-47bc-a344-06b3f6fea349");
    public static final UUID characteristic3 = UUID.fromString("d44fc003-a057-47bc-a344-06b3f6fea349");
    public static final UUID characteristic4 = UUID.fromString("d44fc004-a057-47bc-a344-06b3f6fea349");
    /**
     * The UUIDs whose bytes MainActivity hands on at start: the service, then its first
     * characteristic.
     */
    public static final UUID primaryUuid = vendorService;
    /**
     * An alias, not a copy: secondaryUuid refers to the same UUID object as vendorCharacteristic,
     * just as primaryUuid does to vendorService.
     */
    public static final UUID secondaryUuid = vendorCharacteristic;
}
