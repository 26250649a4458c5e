/*
 * Lists the GATT services and characteristics of the CC-PA400B, and creates a CcGattService in
 * mode 0, which uses the CcCharacteristicHandler tables. Each UUID table has four rows whose
 * lengths match the controller's callback groups: write rows 4, 2, 0, 1 and notify rows 4, 2, 0,
 * 0. CcCharacteristicHandler reads serviceUuids directly.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;

import ble.protocol.BatteryServiceUuids;
import ble.protocol.CustomUuids;
import ble.protocol.ExtraUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

/**
 * BLE device profile for PA400B cycle computer.
 */
public final class CcPa400bProfile implements BleProfile {
    public static final UUID[] serviceUuids = {
        CustomUuids.characteristic4002,
        ExtraUuids.service4004
    };

    /**
     * All rows are empty, matching the mode-0 controller's empty read groups.
     */
    public static final UUID[][] readUuidsByIndex = {
        {},
        {},
        {},
        {}
    };

    /**
     * Row 3 holds the battery level; it lines up with the controller's single callback in write
     * group 3.
     */
    public static final UUID[][] writeUuidsByIndex = {
        {
            CustomUuids.characteristic4021,
            CustomUuids.characteristic4022,
            CustomUuids.characteristic4025,
            CustomUuids.characteristic4026
        },
        {
            ExtraUuids.characteristic4042,
            ExtraUuids.characteristic4043
        },
        {},
        {BatteryServiceUuids.batteryLevel}
    };

    public static final UUID[][] notifyUuidsByIndex = {
        {
            CustomUuids.characteristic4022,
            CustomUuids.characteristic4027,
            CustomUuids.characteristic4028,
            CustomUuids.characteristic4029
        },
        {
            ExtraUuids.characteristic4045,
            ExtraUuids.characteristic4048
        },
        {},
        {}
    };

	@Override
	public final boolean matchesDevice(String deviceName, String type) {
        // The type must be exactly "CC" and the name exactly "CC-PA400B"; null arguments return
        // false.
        if (!"CC".equals(type)) return false;

        if ("CC-PA400B".equals(deviceName)) {
            return true;
        }

        return false;
	}

	@Override
	public final int getCount() {
		// Always 0, unlike the four-row tables.
		return 0;
	}

	@Override
	public final UUID[] getAllUuids() { return serviceUuids; }

	@Override
	public final UUID[] getCharacteristicUuids(int index) { return notifyUuidsByIndex[index]; }

	@Override
	public final UUID[] getDescriptorUuids(int index) { return readUuidsByIndex[index]; }

	@Override
	public final boolean hasService(UUID serviceUuid) {

		// Returns false for every UUID.
		return false;
	}

    @Override
    public final UUID[] getServiceUuids(int index) { return writeUuidsByIndex[index]; }

	@Override
	public final GattController createController(LoggerService service) {
		// Each call makes a new controller; mode 0 selects the default table layout.
		return new CcGattService(service, 0);
	}
}
