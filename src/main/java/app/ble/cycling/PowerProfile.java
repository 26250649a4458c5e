/*
 * Describes the two-service GATT layout for devices whose address argument is "POW", and creates a
 * PowerSensor for each connection. Service 0 is service1818 and service 1 is the battery service.
 * getCharacteristicUuids reads writeUuids and getServiceUuids reads notifyUuids.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CyclingPowerUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

// Profile for POW devices
public final class PowerProfile
    implements BleProfile
{
    public static final UUID[] serviceUuids;
    public static final UUID[][] featureUuids;
    public static final UUID[][] notifyUuids;
    public static final UUID[][] writeUuids;


    @Override
    public final UUID[] getAllUuids()
    {
        return serviceUuids;
    }


    @Override
    public final int getCount()
    {
        return 2;
    }


    @Override
    public final UUID[] getDescriptorUuids(final int characteristic)
    {
        return featureUuids[characteristic];
    }


    @Override
    public final GattController createController(final LoggerService service)
    {
        return new PowerSensor();
    }


    @Override
    public final boolean hasService(final UUID uuid)
    {
        // True only for characteristic2a66, the same UUID listed as service 0's entry in
        // writeUuids.
        return (CyclingPowerUuids.characteristic2a66.equals(uuid));
    }


    @Override
    public final boolean matchesDevice(final String name,
                                       final String address)
    {
        // Only the address argument is compared; the name is ignored.
        return "POW".equals(address);
    }


    @Override
    public final UUID[] getCharacteristicUuids(final int service)
    {
        return writeUuids[service];
    }


    @Override
    public final UUID[] getServiceUuids(final int service)
    {
        return notifyUuids[service];
    }


    static
    {
        serviceUuids = new UUID[] {
            CyclingPowerUuids.service1818,
            BatteryServiceUuids.batteryService,
        };

        // Service 0 lists both of its characteristics here, and service 1 has none.
        featureUuids = new UUID[][] {
            new UUID[] {
                CyclingPowerUuids.characteristic2a63,
                CyclingPowerUuids.characteristic2a66,
            },
            new UUID[0],
        };

        notifyUuids = new UUID[][] {
            new UUID[] { CyclingPowerUuids.characteristic2a63 },
            new UUID[] { BatteryServiceUuids.batteryLevel },
        };

        writeUuids = new UUID[][] {
            new UUID[] { CyclingPowerUuids.characteristic2a66 },
            new UUID[0],
        };
    }
}
