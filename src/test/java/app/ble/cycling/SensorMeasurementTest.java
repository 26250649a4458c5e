package app.ble.cycling;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.GattController;
import app.broadcast.ServiceCallbacks;
import app.sensor.SensorReading;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;
import ble.protocol.HeartRateUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measurement characteristics decoded into the live reading of each sensor slot. */
@RunWith(RobolectricTestRunner.class)
public class SensorMeasurementTest {

    private final LoggerService service = new LoggerService();
    // The sensor callbacks LoggerService hands to the BLE manager.
    private final ServiceCallbacks callbacks = service.sensorCallback;

    private static BluetoothGattCharacteristic value(UUID uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) bytes[i];
        }
        c.setValue(v);
        return c;
    }

    @Test
    public void speedAndCadenceFromCscMeasurement() {
        SpeedCadenceProfile profile = new SpeedCadenceProfile();
        GattController sensor = profile.createController(service);
        sensor.connect(profile, "ISC", 3, true);
        sensor.close(2096);
        // GattManager finds the handler by the characteristic's place in the profile's tables.
        assertEquals(CyclingSpeedUuids.characteristic2a5b, profile.getDescriptorUuids(1)[0]);
        UUID csc = CyclingSpeedUuids.characteristic2a5b;
        // wheel 100 revs at 1024, crank 50 at 1024; one second later wheel 102, crank 51
        sensor.getReadCallback(1, 0).onRead(null, value(csc, 3, 100, 0, 0, 0, 0x00, 0x04, 50, 0, 0x00, 0x04), callbacks);
        sensor.getReadCallback(1, 0).onRead(null, value(csc, 3, 102, 0, 0, 0, 0x00, 0x08, 51, 0, 0x00, 0x08), callbacks);

        SensorReading reading = service.deviceTable.getDevice("ISC");
        assertEquals(4.192f, reading.speed, 0.001f); // 2 x 2.096 m in 1 s
        // 60 rpm; the first report is held to the smoothed average (6) plus 30
        assertEquals(36, reading.cadence);
    }

    @Test
    public void eventTimesRollOver() {
        SpeedCadenceProfile profile = new SpeedCadenceProfile();
        GattController sensor = profile.createController(service);
        sensor.connect(profile, "SPD", 1, true);
        UUID csc = CyclingSpeedUuids.characteristic2a5b;
        sensor.getReadCallback(1, 0).onRead(null, value(csc, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFE), callbacks);
        sensor.getReadCallback(1, 0).onRead(null, value(csc, 1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02), callbacks);
        // 1 rev in 0x400/1024 s across the uint32/uint16 wrap
        assertEquals(2.096f, service.deviceTable.getDevice("SPD").speed, 0.001f);
    }

    @Test
    public void powerAndBalanceFromPowerMeasurement() {
        PowerProfile profile = new PowerProfile();
        GattController sensor = profile.createController(service);
        sensor.connect(profile, "POW", 0x10, true);
        assertEquals(CyclingPowerUuids.characteristic2a63, profile.getDescriptorUuids(0)[0]);
        // flags: balance present; 250 W; balance 100 (= 50 %)
        sensor.getReadCallback(0, 0).onRead(null, value(CyclingPowerUuids.characteristic2a63, 0x01, 0, 250, 0, 100), callbacks);

        SensorReading reading = service.deviceTable.getDevice("POW");
        assertEquals(250, reading.power);
        assertEquals(100, reading.powerBalance);
    }

    @Test
    public void heartRateIn8And16Bits() {
        HeartRateProfile profile = new HeartRateProfile();
        GattController sensor = profile.createController(service);
        sensor.connect(profile, "HR", 0, true);
        assertEquals(HeartRateUuids.heartRateMeasurement, profile.getDescriptorUuids(0)[0]);
        UUID hr = HeartRateUuids.heartRateMeasurement;
        sensor.getReadCallback(0, 0).onRead(null, value(hr, 0x00, 72), callbacks);
        assertEquals(72, service.deviceTable.getDevice("HR").heartRate);
        sensor.getReadCallback(0, 0).onRead(null, value(hr, 0x01, 0x2C, 0x01), callbacks);
        assertEquals(300, service.deviceTable.getDevice("HR").heartRate);
    }
}
