/*
 * Receives a finished characteristic read along with the calling ServiceCallbacks.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.broadcast.ServiceCallbacks;

public interface ReadCallback {
	void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic c,
			ServiceCallbacks caller);
}
