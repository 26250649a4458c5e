/*
 * Routes one step of a UUID walk to GattManager. Kind 2 takes the write callback and sends a found
 * characteristic to handleCharacteristicRead; any other kind takes the notify callback and sends
 * it to handleCharacteristicWriteResult. onResult returns true once a characteristic has been
 * handled, and lookupUuids uses the same kind to choose which profile table to read.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.protocol.BatteryServiceUuids;

import java.util.UUID;

public final class CallbackAdapter implements UuidCallback {
	public final int kind;
	public final GattManager manager;

	public CallbackAdapter(GattManager manager, int type) {
		kind = type;
		this.manager = manager;
	}

	@Override
	public boolean onResult(GattConnection gc, int serviceIdx, int charIdx,
			UUID serviceUuid, UUID charUuid, Object param) {

		// Stays false when the callback, the service or the characteristic is missing.
		boolean stop = false;

		switch (kind) {
		// Because default falls into case 1, any kind other than 2 behaves like 1.
		default:
		case 1:
			NotifyCallback cb = gc.controller.getNotifyCallback(serviceIdx, charIdx);
			if (cb != null) {
				BluetoothGatt gatt = gc.gatt;
				BluetoothGattService service = gatt.getService(serviceUuid);
				if (service != null) {
					final BluetoothGattCharacteristic c = service
							.getCharacteristic(charUuid);
					if (c != null) {
						manager.handleCharacteristicWriteResult(gatt, c, -1,
								false);
						stop = true;
					}
				}
			}
			break;

		case 2:
			final WriteCallback b = gc.controller.getWriteCallback(serviceIdx, charIdx);
			if (b != null) {
				final BluetoothGatt gatt2 = gc.gatt;
				final BluetoothGattService service2 = gatt2
						.getService(serviceUuid);
				if (service2 != null) {
					BluetoothGattCharacteristic c2 = service2
							.getCharacteristic(charUuid);
					if (c2 != null) {
						GattManager.handleCharacteristicRead(manager,
								gatt2, c2, -1, false);
						// With scanning on, a battery-level read is followed by removing that
						// connection.
						if (manager.scanEnabled
								&& c2.getUuid()
										.equals(BatteryServiceUuids.batteryLevel)) {
							manager.connections.removeConnection(gatt2);
						}
						stop = true;
					}
				}
			}
			break;
		}

		return stop;
	}

	@Override
	public UUID[] lookupUuids(BleProfile profile, int serviceIndex) {
		// Kind 2 reads the service table; every other kind reads the characteristic table.
		switch (kind) {
		case 2:
			return profile.getServiceUuids(serviceIndex);
		default:
			return profile.getCharacteristicUuids(serviceIndex);
		}
	}
}
