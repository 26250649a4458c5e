package app.ble.cycling;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Counters of a CSC Measurement (0x2A5B): the cumulative wheel and crank revolutions and the
 * deltas since the previous measurement. highResolution tells that the wheel event time counts in
 * 1/32768 s instead of 1/1024 s; it only changes how the caller scales the time.
 */
public final class RawCounters {
    public long wheelRevolutions;
    public long crankRevolutions;
    public long wheelRevolutionDelta;
    public int wheelTimeDelta;
    public long crankRevolutionDelta;
    public int crankTimeDelta;
    public boolean highResolution;
    public int wheelEventTime = -1;
    public int crankEventTime = -1;
    public long updateTime;

    /**
     * Reads one measurement. The first value of each counter gives zero deltas; the uint16 event
     * times and the crank count roll over, the uint32 wheel count too.
     */
    public final void parse(BluetoothGattCharacteristic characteristic, long now) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int offset = 1;
        wheelRevolutionDelta = 0;
        wheelTimeDelta = 0;
        crankRevolutionDelta = 0;
        crankTimeDelta = 0;
        if ((flags & 1) != 0) {
            long revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset) & 0xffffffffL;
            int eventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4);
            offset += 6;
            if (wheelEventTime >= 0) {
                wheelRevolutionDelta = (revolutions - wheelRevolutions) & 0xffffffffL;
                wheelTimeDelta = (eventTime - wheelEventTime) & 0xffff;
            }
            wheelRevolutions = revolutions;
            wheelEventTime = eventTime;
        }
        if ((flags & 2) != 0) {
            int revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            int eventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
            if (crankEventTime >= 0) {
                crankRevolutionDelta = (revolutions - crankRevolutions) & 0xffff;
                crankTimeDelta = (eventTime - crankEventTime) & 0xffff;
            }
            crankRevolutions = revolutions;
            crankEventTime = eventTime;
        }
        updateTime = now;
    }
}
