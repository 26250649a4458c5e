/*
 * Describes the three-service GATT layout for devices whose address argument is "CMD", and creates
 * a CommandSensor for each connection. The tables are indexed by service position in serviceUuids.
 * getCharacteristicUuids reads writeUuids and getServiceUuids reads notifyUuids.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.ProtocolUuids;
import ble.protocol.MiscUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

// Profile for CMD devices
public final class CommandProfile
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
        return new CommandSensor();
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
        return "CMD".equals(address);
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
            MiscUuids.service4006,
            BatteryServiceUuids.batteryService,
            ProtocolUuids.service4001,
        };

        // Characteristic 4062 of service 0 appears in both featureUuids and notifyUuids.
        featureUuids = new UUID[][] {
            new UUID[] { MiscUuids.characteristic4062 },
            new UUID[0],
            new UUID[0],
        };

        notifyUuids = new UUID[][] {
            new UUID[] { MiscUuids.characteristic4062 },
            new UUID[] { BatteryServiceUuids.batteryLevel },
            new UUID[0],
        };

        // Only service 2 has an entry here.
        writeUuids = new UUID[][] {
            new UUID[0],
            new UUID[0],
            new UUID[] { ProtocolUuids.characteristic4012 },
        };
    }
}
