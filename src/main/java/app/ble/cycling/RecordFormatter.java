package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.cycling.callback.FitHeaderPacket;

/**
 * Controller for heart rate sensors. The measurement is parsed into packet.value; the battery
 * level read is reported when enabled is set.
 */
public final class RecordFormatter implements GattController {
    public BleProfile profile;
    public String address;
    public int flags;
    public boolean enabled;
    public final Object packet = new FitHeaderPacket(0);

    /**
     * Indexed [service][characteristic] in HeartRateProfile's service order: row 0 heart rate,
     * row 1 battery.
     */
    public final ReadCallback[][] notifyHandlers = new ReadCallback[][] {
            {new Di2ValueHandler(this)},
            new ReadCallback[0]
    };
    public final WriteCallback[][] readHandlers = new WriteCallback[][] {
            new WriteCallback[0],
            {new Di2ValueHandler(this)}
    };

    @Override
    public final BleProfile getProfile() {
        return this.profile;
    }

    @Override
    public final void connect(BleProfile profile, String address, int flags, boolean enabled) {
        this.profile = profile;
        this.address = address;
        this.flags = flags;
        this.enabled = enabled;
    }

    @Override
    public final void close(int circumference) {
    }

    @Override
    public final void disconnect2(int state) {
    }

    @Override
    public final ReadCallback getReadCallback(int service, int characteristic) {
        return this.notifyHandlers[service][characteristic];
    }

    @Override
    public final WriteCallback getWriteCallback(int service, int characteristic) {
        return this.readHandlers[service][characteristic];
    }

    @Override
    public final NotifyCallback getNotifyCallback(int service, int characteristic) {
        return null;
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final void setState(int state) {
    }
}
