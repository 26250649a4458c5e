/*
 * Service 0x18EF and characteristics 0x2AC0–0x2AC3 on their own base; the short numbers resemble
 * standard ones, but this base keeps them distinct from any standard UUID.
 */
package ble.protocol;

import java.util.UUID;

public abstract class ProprietaryUuids {
    public static final UUID service18ef = UUID.fromString("000018ef-5348-494d-414e-4f5f424c4500");
    public static final UUID characteristic2ac1 = UUID.fromString("00002ac1-5348-494d-414e-4f5f424c4500");
    public static final UUID characteristic2ac2 = UUID.fromString("00002ac2-5348-494d-414e-4f5f424c4500");
    public static final UUID characteristic2ac0 = UUID.fromString("00002ac0-5348-494d-414e-4f5f424c4500");
    public static final UUID characteristic2ac3 = UUID.fromString("00002ac3-5348-494d-414e-4f5f424c4500");
}
