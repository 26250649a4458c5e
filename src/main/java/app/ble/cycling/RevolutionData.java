package app.ble.cycling;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Values of a Cycling Power Measurement (0x2A63): instantaneous power, pedal balance (in 1/2 %,
 * -1 when absent), and the cumulative wheel and crank revolutions with the deltas since the
 * previous measurement. Wheel event times count in 1/2048 s, crank event times in 1/1024 s.
 */
public final class RevolutionData {
    public int power;
    public int pedalBalance = -1;
    public long wheelRevolutions;
    public long crankRevolutions;
    public long wheelRevolutionDelta;
    public int wheelTimeDelta;
    public long crankRevolutionDelta;
    public int crankTimeDelta;
    public int wheelEventTime = -1;
    public int crankEventTime = -1;
    public long updateTime;

    public final void parse(BluetoothGattCharacteristic characteristic, long now) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        int offset = 4;
        wheelRevolutionDelta = 0;
        wheelTimeDelta = 0;
        crankRevolutionDelta = 0;
        crankTimeDelta = 0;
        pedalBalance = -1;
        if ((flags & 1) != 0) {
            pedalBalance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
        }
        if ((flags & 4) != 0) {
            // accumulated torque
            offset += 2;
        }
        if ((flags & 0x10) != 0) {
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
        if ((flags & 0x20) != 0) {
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
