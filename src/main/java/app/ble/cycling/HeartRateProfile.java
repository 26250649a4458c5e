package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.HeartRateUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

/**
 * Profile for HR devices: the heart rate measurement is notified, the battery level is read.
 */
public final class HeartRateProfile implements BleProfile {
    public static final UUID[] serviceUuids = {
            HeartRateUuids.heartRateService,
            BatteryServiceUuids.batteryService
    };
    public static final UUID[][] notifyUuids = {
            {HeartRateUuids.heartRateMeasurement},
            {}
    };
    public static final UUID[][] readUuids = {
            {},
            {BatteryServiceUuids.batteryLevel}
    };
    public static final UUID[][] writeUuids = {
            {},
            {}
    };

    @Override
    public final UUID[] getAllUuids() {
        return serviceUuids;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final GattController createController(LoggerService loggerService) {
        return new RecordFormatter();
    }

    @Override
    public final UUID[] getServiceUuids(int serviceIndex) {
        return readUuids[serviceIndex];
    }

    @Override
    public final UUID[] getCharacteristicUuids(int serviceIndex) {
        return writeUuids[serviceIndex];
    }

    @Override
    public final UUID[] getDescriptorUuids(int serviceIndex) {
        return notifyUuids[serviceIndex];
    }

    @Override
    public final boolean hasService(UUID uuid) {
        return false;
    }

    @Override
    public final boolean matchesDevice(String name, String type) {
        return "HR".equals(type);
    }
}
