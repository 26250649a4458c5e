/*
 * Holds the state of one connection made through PowerProfile and hands out PowerGattCallback
 * instances by service and characteristic index. connect stores the profile, address, feature bits
 * and enabled flag that the callbacks read, and close sets the wheel circumference. setState can
 * replace the address with one of two fixed labels. That label then becomes the key used for
 * reports and for the device table lookup.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;

public final class PowerSensor
    implements GattController
{
    public BleProfile profile;
    public String address;

    /**
     * Bit mask from connect that PowerGattCallback.onRead tests: 1 for speed and distance, 2 for
     * cadence, 0x10 for power.
     */
    public int flags;
    public boolean enabled;

    public int wheelCircumference;
    /**
     * Also supplies power and pedalBalance to the callback.
     */
    public final RevolutionData rawData;
    public final Snapshot wheelSnapshot;
    public final Snapshot crankSnapshot;

    public final ReadCallback[][] notifyHandlers;
    public final WriteCallback[][] readHandlers;
    public final NotifyCallback[][] writeHandlers;


    @Override
    public final BleProfile getProfile()
    {
        return this.profile;
    }


    public PowerSensor()
    {
        this.wheelCircumference = 2096;

        this.rawData = new RevolutionData();
        this.wheelSnapshot = new Snapshot();
        this.crankSnapshot = new Snapshot();

        // Characteristics 0 and 1 of service 0 get read handlers with index 0 and 1; only index 0
        // processes data.
        this.notifyHandlers = new ReadCallback[][] {
            {
                new PowerGattCallback(this, 0),
                new PowerGattCallback(this, 1)
            },
            new ReadCallback[0],
        };

        // Write handler index 2 sits at service 1, and notify handler index 3 at service 0.
        this.readHandlers = new WriteCallback[][] {
            new WriteCallback[0],
            {
                new PowerGattCallback(this, 2)
            },
        };

        this.writeHandlers = new NotifyCallback[][] {
            {
                new PowerGattCallback(this, 3)
            },
            new NotifyCallback[0],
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
        this.flags = connectionState;
        this.enabled = enabled;
    }


    @Override
    public final void disconnect2(final int state)
    {}


    @Override
    public final void close(final int circumference)
    {
        // 0 restores 2096, and a negative value is used by its magnitude, e.g. -2100 becomes 2100.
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


    @Override
    public final ReadCallback getReadCallback(final int service,
                                              final int characteristic)
    {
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
        return this.writeHandlers[service][characteristic];
    }


    @Override
    public final int getState()
    {
        // Always 0; the value given to setState is not kept.
        return 0;
    }


    @Override
    public final void setState(final int state)
    {
        // 2 and 3 replace the address with fixed labels; any other value leaves it as connect set
        // it.
        switch (state) {
        case 2:
            this.address = "POW_R";
            break;
        case 3:
            this.address = "POW_L";
            break;
        }
    }
}
