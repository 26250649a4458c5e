/*
 * Describes the Di2 BLE profile: which services and characteristic UUIDs to use, how a device is
 * recognised by name and which controller handles it. Index arguments pick a row per service, with
 * 0 for service 18ef and 1 for the battery service.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.crash.FileBrowserDialog;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.ProprietaryUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

public final class Di2ServiceInfo implements BleProfile {
    public static final UUID[] serviceUuids = new UUID[] {
        ProprietaryUuids.service18ef,
        BatteryServiceUuids.batteryService,
    };

    /**
     * Returned by getDescriptorUuids. secondaryUuids is returned by getServiceUuids and emptyUuids
     * by getCharacteristicUuids. Each array has two rows, so an index other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final UUID[][] primaryUuids = new UUID[][] {
        new UUID[] {
            ProprietaryUuids.characteristic2ac1,
            ProprietaryUuids.characteristic2ac2
        },
        new UUID[] {
            BatteryServiceUuids.batteryLevel
        }
    };

    public static final UUID[][] secondaryUuids = new UUID[][] {
        new UUID[] {
            ProprietaryUuids.characteristic2ac3
        },
        new UUID[] {
            BatteryServiceUuids.batteryLevel
        }
    };

    public static final UUID[][] emptyUuids = new UUID[][] {
        new UUID[] { },
        new UUID[] { }
    };

    @Override
    public UUID[] getDescriptorUuids(int index) {
        return primaryUuids[index];
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public UUID[] getAllUuids() {
        return serviceUuids;
    }

    @Override
    public UUID[] getCharacteristicUuids(int index) {
        return emptyUuids[index];
    }

    @Override
    public boolean hasService(UUID serviceUuid) {
        // Only characteristic 2ac2 returns true.
        if (ProprietaryUuids.characteristic2ac2.equals(serviceUuid))
            return true;
        return false;
    }

    @Override
    public boolean matchesDevice(String deviceName, String friendlyName) {
        // Matching is an exact, case-sensitive comparison with "DI2"; deviceName is ignored.
        return "DI2".equals(friendlyName);
    }

    @Override
    public UUID[] getServiceUuids(int index) {
        return secondaryUuids[index];
    }

    @Override
    public GattController createController(LoggerService service) {
        // Each call creates a new controller bound to the given service.
        return new FileBrowserDialog(service);
    }
}
