/*
 * Handles GATT events for a CommandSensor. The sensor creates three instances, one per handler
 * table, and they all share its counters and snapshots. onRead parses a measurement and, depending
 * on sensor.mode, reports speed and distance (mode 1) or a filtered cadence (mode 2). onWrite
 * forwards the first byte of a successful write, and onValueChanged copies a byte array into the
 * characteristic.
 */
package app.ble.cycling;

import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

public final class CommandGattCallback
    implements ReadCallback, WriteCallback, NotifyCallback
{
    public final CommandSensor owner;


    public CommandGattCallback(final CommandSensor sensor)
    {
        this.owner = sensor;
    }


    @Override
    public void onRead(final BluetoothGatt gatt,
                       final BluetoothGattCharacteristic characteristic,
                       final ServiceCallbacks service)
    {
        final CommandSensor sensor;
        final RawCounters counters;
        final Snapshot wheelCurrent;
        final Snapshot crankCurrent;
        final long distance;
        float cadence;
        final float speed;
        final int leverRevs;
        final long wheelRevs;

        sensor = this.owner;
        counters = sensor.rawData;
        counters.parse(characteristic, SystemClock.elapsedRealtime());

        wheelCurrent = sensor.speedSnapshot;
        wheelCurrent.revolutions = counters.wheelRevolutionDelta;
        wheelCurrent.time = counters.wheelTimeDelta;

        crankCurrent = sensor.crankSnapshot;
        crankCurrent.revolutions = counters.crankRevolutionDelta;
        leverRevs = counters.crankTimeDelta;
        crankCurrent.time = leverRevs;

        // Any mode other than 1 or 2 still parses and stores the deltas but reports nothing.
        if (sensor.mode == 1) {
            if (wheelCurrent.time > 0) {
                wheelRevs = wheelCurrent.revolutions;
                // Distance is revolutions since the last measurement times circumference, and
                // speed reuses it with a fixed 32768 multiplier. Example: 1 revolution at 2096
                // over 32768 gives 2096*32768/(32768*1000) = 2.096.
                distance = (wheelRevs * sensor.wheelCircumference);
                speed = (float)(((double)(distance * 32768L))
                                    / (double)(wheelCurrent.time * 1000));
            }
            else {
                distance = 0L;
                speed = 0.0f;
            }

            if (service != null) {
                service.updateStatus(sensor.address, speed, distance);
            }
        }
        else if (sensor.mode == 2) {
            if (leverRevs > 0) {
                // Example: 2 revolutions over a time delta of 2048 give 122880/2048 = 60.0.
                final float measured = (float)(((double)(crankCurrent.revolutions * 61440L))
                                        / (double)leverRevs);

                // Reject a jump of more than 100 over the last accepted value
                if (sensor.lastCadence >= 0.0f
                    && measured - sensor.lastCadence > 100.0f)
                {
                    cadence = sensor.lastCadence;
                }
                else {
                    cadence = measured;
                }
                // Stores the accepted value, so a rejected jump does not move the baseline.
                sensor.lastCadence = cadence;
            }
            else {
                // A zero time delta reports 0 but leaves lastCadence unchanged.
                cadence = 0.0f;
            }

            if (service != null) {
                service.updateSignal(sensor.address, cadence);
            }
        }
    }


    @Override
    public void onWrite(final BluetoothGatt gatt,
                        final BluetoothGattCharacteristic characteristic,
                        final int status, final ServiceCallbacks service)
    {
        CommandSensor sensor;

        sensor = this.owner;
        sensor.getClass();
        // A failed write is ignored without notifying anyone.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        // Reads the first byte as unsigned, 0..255, and passes it on as the sensor state.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (service != null) {
            service.setSensorState(flags, sensor.address);
        }
    }


    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt,
                                  final BluetoothGattCharacteristic characteristic,
                                  final int status, final ServiceCallbacks service)
    {
        CommandSensor sensor;

        sensor = this.owner;
        sensor.getClass();
    }


    @Override
    public void onValueChanged(final BluetoothGattCharacteristic characteristic,
                               final Object value)
    {
        CommandSensor sensor;

        sensor = this.owner;
        sensor.getClass();

        // Values of any other type, including null, are ignored.
        if (value instanceof byte[]) {
            characteristic.setValue((byte[])value);
        }
    }
}
