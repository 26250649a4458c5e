/*
 * Describes the three-service GATT layout shared by devices whose address argument is "ISC", "SPD"
 * or "CDC", and creates a CadenceSpeedSensor for each connection. featureUuids and writeUuids are
 * indexed by service position in serviceUuids, and getServiceUuids reads writeUuids.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CyclingSpeedUuids;
import ble.protocol.MiscUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

// Profile for ISC, SPD and CDC devices
public final class SpeedCadenceProfile
    implements BleProfile
{
    public static final UUID[] serviceUuids;
    public static final UUID[][] featureUuids;
    public static final UUID[][] writeUuids;


    @Override
    public final UUID[] getAllUuids()
    {
        return serviceUuids;
    }


    @Override
    public final int getCount()
    {
        return 1;
    }


    @Override
    public final UUID[] getDescriptorUuids(final int characteristic)
    {
        return featureUuids[characteristic];
    }


    @Override
    public final GattController createController(final LoggerService service)
    {
        return new CadenceSpeedSensor();
    }


    @Override
    public final boolean hasService(final UUID uuid)
    {
        // No UUID is recognised by this profile.
        return false;
    }


    @Override
    public final boolean matchesDevice(final String name,
                                       final String address)
    {
        // Only the address argument is compared; the name is ignored.
        return ("ISC".equals(address)
            || "SPD".equals(address)
            || "CDC".equals(address));
    }


    @Override
    public final UUID[] getCharacteristicUuids(final int service)
    {
        // Returns null for every service, so callers get no characteristic list from this profile.
        return null;
    }


    @Override
    public final UUID[] getServiceUuids(final int service)
    {
        return writeUuids[service];
    }


    static
    {
        serviceUuids = new UUID[] {
            MiscUuids.service4006,
            CyclingSpeedUuids.service1816,
            BatteryServiceUuids.batteryService,
        };

        // Service 2, the battery service, has no feature UUID.
        featureUuids = new UUID[][] {
            new UUID[] { MiscUuids.characteristic4062 },
            new UUID[] { CyclingSpeedUuids.characteristic2a5b },
            new UUID[0],
        };

        // One characteristic per service; rows 0 and 1 repeat the featureUuids entries.
        writeUuids = new UUID[][] {
            new UUID[] { MiscUuids.characteristic4062 },
            new UUID[] { CyclingSpeedUuids.characteristic2a5b },
            new UUID[] { BatteryServiceUuids.batteryLevel },
        };
    }
}
