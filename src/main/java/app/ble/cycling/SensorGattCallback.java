/*
 * Routes GATT events for a CadenceSpeedSensor. onRead picks the resolution from the callback's
 * index and hands the measurement to CadenceSpeedSensor.dispatchMeasurement. onWrite forwards the
 * first byte of a successful write while the sensor is enabled.
 */
package app.ble.cycling;

import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class SensorGattCallback
    implements ReadCallback, WriteCallback
{
    public final int index;
    public final CadenceSpeedSensor owner;


    public SensorGattCallback(final CadenceSpeedSensor sensor, final int index)
    {
        this.index = index;
        this.owner = sensor;
    }


    @Override
    public void onRead(final BluetoothGatt gatt,
                       final BluetoothGattCharacteristic characteristic,
                       final ServiceCallbacks service)
    {
        CadenceSpeedSensor sensor;

        // Index 0 selects high resolution, and every other index, including 1, selects low
        // resolution. The flag must be set before dispatch, because dispatchMeasurement reads it
        // to choose between the 32768 and 1024 multipliers.
        switch (this.index) {
        case 0:
            sensor = this.owner;
            sensor.rawData.highResolution = true;
            CadenceSpeedSensor.dispatchMeasurement(sensor, characteristic, service);
            return;
        default:
            sensor = this.owner;
            sensor.rawData.highResolution = false;
            CadenceSpeedSensor.dispatchMeasurement(sensor, characteristic, service);
            return;
        }
    }


    @Override
    public void onWrite(final BluetoothGatt gatt,
                        final BluetoothGattCharacteristic characteristic,
                        final int status, final ServiceCallbacks service)
    {
        CadenceSpeedSensor sensor;

        sensor = this.owner;
        // Failed writes are dropped before the enabled check.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            sensor.getClass();
            return;
        }

        if (!sensor.enabled) {
            return;
        }

        // First byte, read as unsigned 0..255.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (service != null) {
            service.setSensorState(flags, sensor.address);
        }
    }
}
