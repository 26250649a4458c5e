/*
 * Handles GATT events for a PowerSensor, where the index given by the sensor decides each
 * instance's role. Only index 0 does work in onRead. It parses a measurement into the sensor's
 * RevolutionData and updates the wheel and crank snapshots. It then reports speed and distance,
 * cadence and power according to flag bits 1, 2 and 0x10. onWrite forwards the first byte of a
 * successful write while the sensor is enabled, and onDescriptorWrite passes the write status,
 * device address and characteristic UUID on as an intent.
 */
package app.ble.cycling;

import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;
import app.sensor.SensorReading;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.SystemClock;

import app.intent.Utils;

public final class PowerGattCallback
    implements ReadCallback, WriteCallback, NotifyCallback
{
    public final int index;
    public final PowerSensor owner;


    public PowerGattCallback(final PowerSensor sensor, final int index)
    {
        this.index = index;
        this.owner = sensor;
    }


    @Override
    public void onRead(final BluetoothGatt gatt,
                       final BluetoothGattCharacteristic characteristic,
                       final ServiceCallbacks callbacks)
    {
        PowerSensor sensor;
        RevolutionData counters;
        Snapshot wheelCurrent;
        Snapshot crankCurrent;
        long distance;
        float speed;
        float cadence;
        int power;
        int balance;
        SensorReading reading;

        // Index 1 is also registered for reads, but it falls to the default branch, which does
        // nothing.
        switch (this.index) {
        case 0:
            sensor = this.owner;
            counters = sensor.rawData;
            counters.parse(characteristic, SystemClock.elapsedRealtime());

            wheelCurrent = sensor.wheelSnapshot;
            wheelCurrent.revolutions = counters.wheelRevolutionDelta;
            wheelCurrent.time = counters.wheelTimeDelta;

            crankCurrent = sensor.crankSnapshot;
            crankCurrent.revolutions = counters.crankRevolutionDelta;
            crankCurrent.time = counters.crankTimeDelta;

            if (callbacks != null) {
                // Unlike the speed and cadence sensor, a positive power value on its own also
                // triggers the alert.
                if (counters.power > 0 || counters.wheelRevolutions > 0L || counters.crankRevolutions > 0L) {
                    callbacks.sendSecurityAlert();
                }
            }

            if ((sensor.flags & 1) != 0) {
                wheelCurrent = sensor.wheelSnapshot;

                // A zero time delta reports 0 speed and 0 distance.
                if (wheelCurrent.time > 0) {
                    distance = (counters.wheelRevolutionDelta
                        * (long)sensor.wheelCircumference);
                    // Uses a fixed 2048 multiplier whatever the resolution. Example: 1 revolution
                    // at 2096 over 2048 gives 2096*2048/(2048*1000) = 2.096.
                    speed = (float)(((double)((long)(wheelCurrent.revolutions
                                * sensor.wheelCircumference)
                                * 2048L))
                                / ((double)(wheelCurrent.time
                                    * 1000)));
                }
                else {
                    speed = 0.0f;
                    distance = 0L;
                }

                if (callbacks != null) {
                    callbacks.updateStatus(sensor.address, speed, distance);
                }
            }

            if ((sensor.flags & 2) != 0) {
                crankCurrent = sensor.crankSnapshot;

                if (crankCurrent.time > 0) {
                    // Example: 1 revolution over 1024 gives 60.0.
                    cadence = (float)(((double)(crankCurrent.revolutions * 61440L))
                                                / (double)crankCurrent.time);
                }
                else {
                    cadence = 0.0f;
                }

                if (callbacks != null) {
                    callbacks.updateSignal(sensor.address, cadence);
                }
            }

            // Bit 4 (0x10) enables power. Negative power is stored as 0. All four fields change
            // under deviceTable.devices so a reader holding the lock sees them together.
            if ((sensor.flags & 0x10) != 0) {
                // The device table is reached through callbacks, so power is stored only when
                // callbacks is present.
                if (callbacks != null) {
                    power = counters.power;
                    balance = counters.pedalBalance;
                    reading = callbacks.service.deviceTable.getDevice(sensor.address);
                    synchronized (callbacks.service.deviceTable.devices) {
                        reading.timestamp = SystemClock.elapsedRealtime();
                        // valid is cleared on every power update.
                        reading.valid = false;
                        reading.power = power < 0 ? 0 : power;
                        reading.powerBalance = balance;
                    }
                }
            }
            return;
        default:
            this.owner.getClass();
            return;
        }
    }


    @Override
    public void onWrite(final BluetoothGatt gatt,
                        final BluetoothGattCharacteristic characteristic,
                        final int status, final ServiceCallbacks callbacks)
    {
        final PowerSensor sensor = this.owner;
        // A failed write returns before the enabled check.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            sensor.getClass();
            return;
        }

        // Results are dropped while the sensor is not enabled, as set in connect.
        if (!sensor.enabled) {
            return;
        }

        // First byte, read as unsigned 0..255.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (callbacks != null) {
            callbacks.setSensorState(flags, sensor.address);
        }
    }


    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt,
                                  final BluetoothGattCharacteristic characteristic,
                                  final int status, final ServiceCallbacks callbacks)
    {
        PowerSensor sensor;

        sensor = this.owner;
        sensor.getClass();

        if (callbacks != null) {
            // Passes the raw GATT status, the action name and "status" to the helper, then adds
            // the device address and the characteristic UUID as extras.
            final Intent intent = Utils.createIntentWithExtra(
                    status, "ACTION_BLE_CHARACTERISTIC_RW_STATUS", "status");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("uuid", characteristic.getUuid());
            callbacks.forwardRd500bButtonStatus(intent);
        }
    }


    @Override
    public void onValueChanged(final BluetoothGattCharacteristic characteristic,
                               final Object value)
    {
        PowerSensor sensor;

        sensor = this.owner;
        sensor.getClass();

        // Other value types are ignored.
        if (value instanceof byte[]) {
            characteristic.setValue((byte[])value);
        }
    }
}
