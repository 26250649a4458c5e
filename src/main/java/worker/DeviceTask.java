package worker;

import app.ble.GattManager;

/**
 * Work on one device that the sensor update hands to the manager's thread. Kind 1 drops the link
 * of a sensor that stopped sending, so that the scan connects it again.
 */
public final class DeviceTask implements Runnable {
    public final GattManager manager;
    public final String address;
    public final int kind;

    public DeviceTask(GattManager manager, String address, int kind) {
        this.manager = manager;
        this.address = address;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            this.manager.disconnect(this.address);
        }
    }
}
