/*
 * Tracks one speed and cadence sensor connection. connect stores the profile, address, feature
 * bits and enabled flag, and close sets the wheel circumference. The handler tables hand out
 * SensorGattCallback instances by service and characteristic index. Each measurement reaches
 * dispatchMeasurement through one of those callbacks, which first sets rawData.highResolution.
 * dispatchMeasurement then parses the characteristic into the shared RawCounters and copies the
 * deltas into the wheel and crank snapshots. It reports speed and distance when flag value 1 is
 * set, and cadence when flag value 2 is set.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import java.util.UUID;

public final class CadenceSpeedSensor
    implements GattController
{
    public BleProfile profile;
    public String address;

    /**
     * Feature bits taken from connect's connectionState: value 1 enables speed and distance
     * reports, and value 2 enables cadence reports in dispatchMeasurement.
     */
    public int flags;
    /**
     * Checked by SensorGattCallback.onWrite, which forwards write results only while this is true.
     */
    public boolean enabled;

    /**
     * Distance covered per wheel revolution; it is 2096 until close sets another value.
     */
    public int wheelCircumference;
    /**
     * The parsed counters and both snapshots are reused and overwritten on every measurement.
     */
    public final RawCounters rawData;
    public final Snapshot wheelSnapshot;
    public final Snapshot crankSnapshot;

    /**
     * Indexed [service][characteristic]: services 0 and 1 each hold one read callback, with index
     * 0 and 1 respectively, and service 2 holds none.
     */
    public final ReadCallback[][] notifyHandlers;
    /**
     * Only service 2, characteristic 0 has a write callback, with index 2. The other rows are
     * empty, so looking them up throws ArrayIndexOutOfBoundsException.
     */
    public final WriteCallback[][] readHandlers;


    @Override
    public final BleProfile getProfile()
    {
        return this.profile;
    }


    public CadenceSpeedSensor()
    {
        this.wheelCircumference = 2096;

        this.rawData = new RawCounters();
        this.wheelSnapshot = new Snapshot();
        this.crankSnapshot = new Snapshot();

        this.notifyHandlers = new ReadCallback[][] {
            {
                new SensorGattCallback(this, 0)
            },
            {
                new SensorGattCallback(this, 1)
            },
            new ReadCallback[0],
        };

        this.readHandlers = new WriteCallback[][] {
            new WriteCallback[0],
            new WriteCallback[0],
            {
                new SensorGattCallback(this, 2)
            },
        };
    }


    @Override
    public final void connect(final BleProfile profile,
                              final String address,
                              final int connectionState,
                              final boolean enabled)
    {
        this.profile = profile;
        this.address = address;
        // connectionState is kept as the feature bit mask that dispatchMeasurement tests.
        this.flags = connectionState;
        this.enabled = enabled;
    }


    @Override
    public final void disconnect2(final int pairState)
    {}


    @Override
    public final void close(final int circumference)
    {
        // 0 restores the 2096 default, and a negative value is used by its magnitude, e.g. -2100
        // becomes 2100.
        if (circumference == 0) {
            this.wheelCircumference = 2096;
        }
        else if (circumference < 0) {
            this.wheelCircumference = -circumference;
        }
        else {
            this.wheelCircumference = circumference;
        }

        UUID[] uuids = SpeedCadenceProfile.serviceUuids;
    }


    @Override
    public final ReadCallback getReadCallback(final int service,
                                              final int characteristic)
    {
        // Throws ArrayIndexOutOfBoundsException for a pair with no handler, such as any
        // characteristic of service 2.
        return this.notifyHandlers[service][characteristic];
    }


    @Override
    public final WriteCallback getWriteCallback(final int service,
                                                final int characteristic)
    {
        return this.readHandlers[service][characteristic];
    }


    @Override
    public final NotifyCallback getNotifyCallback(final int service,
                                                  final int characteristic)
    {
        // This sensor has no notify handlers, so every pair yields null.
        return null;
    }


    @Override
    public final int getState()
    {
        return 0;
    }


    @Override
    public final void setState(final int state)
    {}


    /**
     * Called by SensorGattCallback.onRead for each measurement. When callbacks is null, values are
     * still computed but nothing is reported.
     */
    public static void dispatchMeasurement(final CadenceSpeedSensor sensor,
                                           final BluetoothGattCharacteristic characteristic,
                                           final ServiceCallbacks callbacks)
    {
        final RawCounters counters;
        final Snapshot wheelCurrent;
        final Snapshot crankCurrent;
        final boolean highResolution;
        float speed;
        float cadence;
        long distance;

        counters = sensor.rawData;
        // Parses against the current elapsed-realtime clock; the delta fields read below come from
        // this call.
        counters.parse(characteristic, SystemClock.elapsedRealtime());

        wheelCurrent = sensor.wheelSnapshot;
        wheelCurrent.revolutions = counters.wheelRevolutionDelta;
        wheelCurrent.time = counters.wheelTimeDelta;

        crankCurrent = sensor.crankSnapshot;
        crankCurrent.revolutions = counters.crankRevolutionDelta;
        crankCurrent.time = counters.crankTimeDelta;

        if (callbacks != null) {
            // The alert fires when either cumulative revolution count is positive, independent of
            // the flag bits.
            if (counters.wheelRevolutions > 0L || counters.crankRevolutions > 0L) {
                callbacks.sendSecurityAlert();
            }
        }

        if (counters.highResolution) {
            highResolution = true;
        }
        else {
            highResolution = false;
        }

        if ((sensor.flags & 1) != 0) {
            // A zero or negative time delta reports 0 speed and 0 distance instead of dividing.
            if (wheelCurrent.time > 0) {
                // Distance and speed both use the revolutions since the previous measurement: the
                // distance is added up by the caller.
                distance = (counters.wheelRevolutionDelta
                    * (long)sensor.wheelCircumference);
                // Example at low resolution: 2 revolutions, circumference 2096 and time delta 1024
                // give 2*2096*1024/(1024*1000) = 4.192. With highResolution set, the multiplier is
                // 32768 instead of 1024.
                speed = (float)(((double)((long)(wheelCurrent.revolutions
                            * sensor.wheelCircumference)
                            * (highResolution
                                ? 32768L
                                : 1024L)))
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
            if (crankCurrent.time > 0) {
                // Example: 1 revolution over a time delta of 1024 gives 61440/1024 = 60.0.
                cadence = (float)(((double)(crankCurrent.revolutions
                            * 61440L))
                            / (double)crankCurrent.time);
            }
            else {
                cadence = 0.0f;
            }

            if (callbacks != null) {
                callbacks.updateSignal(sensor.address, cadence);
            }
        }
    }
}
