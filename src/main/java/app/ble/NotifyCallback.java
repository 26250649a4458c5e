/*
 * Receives characteristic value changes and descriptor write results, the latter together with the
 * caller's ServiceCallbacks.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.broadcast.ServiceCallbacks;

public interface NotifyCallback {

	void onValueChanged(BluetoothGattCharacteristic c, Object value);

	void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c,
			int status, ServiceCallbacks handler);
}
