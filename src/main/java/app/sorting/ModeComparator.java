package app.sorting;

import java.util.Comparator;

import app.sensor.DeviceInfo;

/**
 * Orders stored devices. Mode 2 sorts by sensor name (which sets the kind), then by address.
 */
public final class ModeComparator implements Comparator {
    public final int mode;

    public ModeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        DeviceInfo first = (DeviceInfo) a;
        DeviceInfo second = (DeviceInfo) b;
        int order = first.sensorName.compareTo(second.sensorName);
        return order != 0 ? order : first.address.compareTo(second.address);
    }
}
