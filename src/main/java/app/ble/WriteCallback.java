/*
 * Receives a finished characteristic write with its GATT status and the calling ServiceCallbacks.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.broadcast.ServiceCallbacks;

public interface WriteCallback {
	void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status,
			ServiceCallbacks handler);
}
