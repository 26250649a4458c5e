/*
 * Standard Heart Rate service (0x180D) and its Heart Rate Measurement characteristic (0x2A37), on
 * the Bluetooth base UUID.
 */
package ble.protocol;

import java.util.UUID;

public abstract class HeartRateUuids {
    public static final UUID heartRateService = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
