/*
 * Describes a BLE sensor profile: UUID tables looked up by index, a factory for the connection
 * controller, and tests that match a service or a device by name and address.
 */
package app.ble;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

public interface BleProfile {
	UUID[] getAllUuids();

	int getCount();

	GattController createController(LoggerService loggerService);

	UUID[] getServiceUuids(int serviceIndex);

	UUID[] getCharacteristicUuids(int serviceIndex);

	UUID[] getDescriptorUuids(int characteristicIndex);

	boolean hasService(UUID service);

	boolean matchesDevice(String deviceName, String address);
}
