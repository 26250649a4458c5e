/*
 * A second service, 0x18FF, on the same base as ProprietaryUuids, with no characteristics.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ProprietaryUuidsB {
    public static final UUID service18ff = UUID.fromString("000018ff-5348-494d-414e-4f5f424c4500");
}
