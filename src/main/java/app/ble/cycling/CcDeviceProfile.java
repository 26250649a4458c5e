/*
 * Lists the GATT services and characteristics of the CC-GPS100, CC-GPS100N, CC-GPS200 and
 * CC-ESP32, and creates a CcLegacyService controller for them. The three UUID tables each have one
 * row per entry of serviceUuids, in the same order. The getters return rows by index. The row
 * lengths match the callback tables in CcLegacyService.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;

import ble.protocol.BatteryServiceUuids;
import ble.protocol.CcServiceUuids;
import ble.protocol.ConfigUuids;
import ble.protocol.CustomUuids;
import ble.protocol.StatusUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

/**
 * BLE device profile for the CC-GPS and CC-ESP32 models.
 */
public final class CcDeviceProfile implements BleProfile {

    public static final UUID[] serviceUuids = {
        CcServiceUuids.service,
        BatteryServiceUuids.batteryService,
        ConfigUuids.service4003,
        CustomUuids.characteristic4002,
        StatusUuids.service4005
    };

    /**
     * Only rows 2 and 3 list UUIDs; characteristic4035 is also in notifyUuids row 2.
     */
    public static final UUID[][] readUuids = {
        {},
        {},
        {ConfigUuids.characteristic4033,
        	ConfigUuids.characteristic4034,
        	ConfigUuids.characteristic4035},
        {CustomUuids.characteristic4093},
        {}
    };

    /**
     * getServiceUuids returns rows of this table; row 3 has six entries, matching the six write
     * callbacks in CcLegacyService's group 3.
     */
    public static final UUID[][] writeUuids = {
        {CcServiceUuids.characteristic},
        {BatteryServiceUuids.batteryLevel},
        {ConfigUuids.characteristic4031},
        {
        	CustomUuids.characteristic4021,
        	CustomUuids.characteristic4022,
        	CustomUuids.characteristic4023,
        	CustomUuids.characteristic4025,
        	CustomUuids.characteristic4026,
        	CustomUuids.characteristic4093},
        {}
    };

    /**
     * getCharacteristicUuids returns rows of this table; row lengths 0, 0, 2, 11 and 1 match
     * CcLegacyService's writers.
     */
    public static final UUID[][] notifyUuids = {
        {},
        {},
        {ConfigUuids.characteristic4032,
        	ConfigUuids.characteristic4035},
        {
        	CustomUuids.characteristic4022,
        	CustomUuids.characteristic4023,
        	CustomUuids.characteristic4027,
        	CustomUuids.characteristic4028,
        	CustomUuids.characteristic4029,
        	CustomUuids.characteristic402f,
        	CustomUuids.characteristic4091,
        	CustomUuids.characteristic4092,
        	CustomUuids.characteristic4094,
        	CustomUuids.characteristic4095,
        	CustomUuids.characteristic4096},
        {StatusUuids.characteristic4053}
    };

    public String deviceName;
    public int profileIndex;

    /**
     * Static, so it is shared by all instances; nothing shown here reads or writes it.
     */
    public static long lastSeen;

	@Override public final UUID[] getAllUuids() { return serviceUuids; }
    /**
     * A fixed 4, not derived from the table lengths.
     */
    @Override public final int getCount() { return 4; }
    /**
     * The getters map by index into the tables; an index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override public final UUID[] getCharacteristicUuids(int index) { return notifyUuids[index]; }
    @Override public final UUID[] getDescriptorUuids(int index) { return readUuids[index]; }
    /**
     * Each call makes a new controller that keeps a reference to this profile.
     */
    @Override public final GattController createController(LoggerService service) {
        return new CcLegacyService(this, service);
    }
    @Override public final UUID[] getServiceUuids(int index) { return writeUuids[index]; }

    @Override
    public final boolean hasService(UUID uuid) {
        // Only ConfigUuids.characteristic4033 counts; every other UUID, null included, returns
        // false.
        if (ConfigUuids.characteristic4033.equals(uuid)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean matchesDevice(String name, String type) {
        // The type must be exactly "CC", compared case-sensitively; because equals is called on
        // the literal, a null type or name simply fails to match.
        if (!"CC".equals(type)) return false;

        if ("CC-GPS200".equals(name) ||
                "CC-GPS100".equals(name) ||
                "CC-GPS100N".equals(name)) {
            return true;
        }

        return "CC-ESP32".equals(name);
    }

}
