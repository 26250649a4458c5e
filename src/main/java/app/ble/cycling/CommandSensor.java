/*
 * Holds the state of one connection made through CommandProfile: address, mode, wheel
 * circumference, shared counters and snapshots, and the last accepted cadence. It hands out
 * CommandGattCallback instances by service and characteristic index. The mode set by disconnect2
 * decides whether those callbacks report speed or cadence.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;

public final class CommandSensor
    implements GattController
{
    public BleProfile profile;
    public String address;
    /**
     * Set only by disconnect2 and returned by getState. CommandGattCallback reports speed for 1
     * and cadence for 2.
     */
    public int mode;
    public int wheelCircumference;
    public final RawCounters rawData;
    public final Snapshot speedSnapshot;
    public final Snapshot crankSnapshot;
    /**
     * Last accepted cadence, used to filter jumps; -1 means none has been accepted yet.
     */
    public float lastCadence;

    public final ReadCallback[][] writeNotifyHandlers;
    public final WriteCallback[][] readWriteHandlers;
    public final NotifyCallback[][] descriptorWriteHandlers;


    @Override
    public final BleProfile getProfile()
    {
        return this.profile;
    }


    public CommandSensor()
    {
        this.wheelCircumference = 2096;

        this.rawData = new RawCounters();
        this.speedSnapshot = new Snapshot();
        this.crankSnapshot = new Snapshot();

        this.lastCadence = -1.0f;

        // Read handler only at service 0 characteristic 0, write handler only at service 1, notify
        // handler only at service 2. The three are separate objects with the same owner.
        this.writeNotifyHandlers = new ReadCallback[][] {
            {
                new CommandGattCallback(this)
            },
            new ReadCallback[0],
            new ReadCallback[0],
        };

        this.readWriteHandlers = new WriteCallback[][] {
            new WriteCallback[0],
            {
                new CommandGattCallback(this)
            },
            new WriteCallback[0],
        };

        this.descriptorWriteHandlers = new NotifyCallback[][] {
            new NotifyCallback[0],
            new NotifyCallback[0],
            {
                new CommandGattCallback(this)
            },
        };
    }


    @Override
    public final ReadCallback getReadCallback(final int service,
                                              final int characteristic)
    {
        return this.writeNotifyHandlers[service][characteristic];
    }


    @Override
    public final WriteCallback getWriteCallback(final int service,
                                                final int characteristic)
    {
        return this.readWriteHandlers[service][characteristic];
    }


    @Override
    public final NotifyCallback getNotifyCallback(final int service,
                                                  final int characteristic)
    {
        return this.descriptorWriteHandlers[service][characteristic];
    }


    @Override
    public final int getState()
    {
        return this.mode;
    }


    @Override
    public final void setState(final int state)
    {}


    @Override
    public final void connect(final BleProfile profile,
                              final String address,
                              final int state, final boolean enabled)
    {
        this.profile = profile;
        this.address = address;
        // Turns on high resolution for every connection; the state and enabled arguments are not
        // stored.
        this.rawData.highResolution = true;
    }


    @Override
    public final void disconnect2(final int state)
    {
        this.mode = state;
    }


    @Override
    public final void close(final int circumference)
    {
        // 0 restores 2096, and a negative value is used by its magnitude.
        if (circumference == 0) {
            this.wheelCircumference = 2096;
        }
        else if (circumference < 0) {
            this.wheelCircumference = -circumference;
        }
        else {
            this.wheelCircumference = circumference;
        }
    }
}
