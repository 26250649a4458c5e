/*
 * Callback for GATT results: onResult receives status, type and UUIDs and returns a boolean;
 * lookupUuids supplies UUIDs per profile.
 */
package app.ble;

import java.util.UUID;

public interface UuidCallback {
    boolean onResult(GattConnection connection, int status, int type, UUID primaryServiceUuid,
                     UUID descriptorUuid, Object result);

    UUID[] lookupUuids(BleProfile profile, int uuidType);
}
