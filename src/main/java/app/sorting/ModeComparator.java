package app.sorting;

import java.util.Comparator;

import app.sensor.DeviceInfo;

/**
 * Orders stored devices. Mode 2 sorts by device kind, then by address.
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
        int order = Integer.compare(first.kind, second.kind);
        return order != 0 ? order : first.address.compareTo(second.address);
    }
}
