/*
 * Describes the GATT layout of devices accepted by matchesDevice. serviceUuids lists seven
 * services, and featureUuids, notifyUuids and writeUuids hold UUID rows looked up by service
 * index. getDescriptorUuids returns a featureUuids row, getCharacteristicUuids a notifyUuids row
 * and getServiceUuids a writeUuids row. createController builds a CcGattService from the given
 * LoggerService and 1. The static block fills all four tables once, when the class is initialised.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CcServiceUuids;
import ble.protocol.CustomCharUuids;
import ble.protocol.CustomUuids;
import ble.protocol.ExtraUuids;
import ble.protocol.ServiceUuids;
import ble.protocol.StatusUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

// Profile for CC-SC100B devices
public final class CcSc100bProfile
    implements BleProfile
{
    /**
     * Position in this array is the service index used to pick rows from the other tables.
     */
    public static final UUID[] serviceUuids;
    public static final UUID[][] featureUuids;
    public static final UUID[][] writeUuids;
    public static final UUID[][] notifyUuids;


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
        // Rows for services without features are empty arrays, not null; an out-of-range index
        // throws.
        return featureUuids[characteristic];
    }


    @Override
    public final GattController createController(final LoggerService service)
    {
        return new CcGattService(service, 1);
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
        // Both arguments must match: the address argument must be exactly "CC" and the name
        // exactly "CC-SC100B". A null argument gives false.
        return ("CC".equals(address) && "CC-SC100B".equals(name));
    }


    @Override
    public final UUID[] getCharacteristicUuids(final int service)
    {
        // Rows come from notifyUuids, not from writeUuids.
        return notifyUuids[service];
    }


    @Override
    public final UUID[] getServiceUuids(final int service)
    {
        // Rows come from writeUuids, which lists the battery level characteristic both for service
        // 1 and in its last row.
        return writeUuids[service];
    }


    static
    {
        serviceUuids = new UUID[] {
            CcServiceUuids.service,
            BatteryServiceUuids.batteryService,
            CustomUuids.characteristic4002,
            ExtraUuids.service4004,
            StatusUuids.service4005,
            CustomCharUuids.service400f,
            ServiceUuids.service4008,
        };

        // Only services 4 and 5 carry a feature UUID.
        featureUuids = new UUID[][] {
            new UUID[0],
            new UUID[0],
            new UUID[0],
            new UUID[0],
            new UUID[] { StatusUuids.characteristic405c },
            new UUID[] { CustomCharUuids.characteristic40f5 },
            new UUID[0],
        };

        // Service 2 lists seven characteristics, and 4022, 4023, 4024 and 402f also appear in its
        // notifyUuids row.
        writeUuids = new UUID[][] {
            new UUID[] { CcServiceUuids.characteristic },
            new UUID[] { BatteryServiceUuids.batteryLevel },
            new UUID[] {
                CustomUuids.characteristic4021,
                CustomUuids.characteristic4022,
                CustomUuids.characteristic4023,
                CustomUuids.characteristic4024,
                CustomUuids.characteristic4025,
                CustomUuids.characteristic4026,
                CustomUuids.characteristic402f,
            },
            new UUID[] {
                ExtraUuids.characteristic4042,
                ExtraUuids.characteristic4043,
            },
            new UUID[0],
            new UUID[0],
            new UUID[0],
            new UUID[] {
                BatteryServiceUuids.batteryLevel,
            },
        };

        // Rows 0 and 1 are empty, so the first two services have no entries here.
        notifyUuids = new UUID[][] {
            new UUID[0],
            new UUID[0],
            new UUID[] {
                CustomUuids.characteristic4022,
                CustomUuids.characteristic4023,
                CustomUuids.characteristic4024,
                CustomUuids.characteristic4027,
                CustomUuids.characteristic4028,
                CustomUuids.characteristic4029,
                CustomUuids.characteristic402f,
            },
            new UUID[] {
                ExtraUuids.characteristic4045,
                ExtraUuids.characteristic4048,
            },
            new UUID[] {
                StatusUuids.characteristic4053,
                StatusUuids.characteristic4054,
                StatusUuids.characteristic4057,
                StatusUuids.characteristic4058,
                StatusUuids.characteristic4059,
                StatusUuids.characteristic405a,
            },
            new UUID[] {
                CustomCharUuids.characteristic40f2,
                CustomCharUuids.characteristic40f4,
                CustomCharUuids.characteristic40ff,
            },
            new UUID[] {
                ServiceUuids.characteristic4081,
                ServiceUuids.characteristic4082,
            },
        };
    }
}
