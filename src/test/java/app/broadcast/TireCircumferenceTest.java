package app.broadcast;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;

import app.ble.GattConnection;
import app.ble.GattController;
import app.ble.cycling.SpeedCadenceProfile;
import ble.protocol.CyclingSpeedUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The tire circumference set for a speed sensor reaches the speed it reports. */
@RunWith(RobolectricTestRunner.class)
public class TireCircumferenceTest {

    private static final String SENSOR = "00:11:22:33:44:55";

    private static BluetoothGattCharacteristic csc(int revolutions, int time) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CyclingSpeedUuids.characteristic2a5b, 0, 0);
        c.setValue(new byte[] {1, (byte) revolutions, 0, 0, 0, (byte) time, (byte) (time >> 8)});
        return c;
    }

    @Test
    public void storedWheelSizeIsAppliedToTheConnectedSensor() {
        LoggerService service = Robolectric.buildService(LoggerService.class).create().get();
        SpeedCadenceProfile profile = new SpeedCadenceProfile();
        GattController sensor = profile.createController(service);
        sensor.connect(profile, "SPD", 1, true);
        GattConnection connection = new GattConnection();
        connection.gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR));
        connection.controller = sensor;
        ((ArrayList) service.mSensorManager.connections.secondary).add(connection);

        // TireCircumferenceView stores the size; DeviceCommandCallback hands all pairings to the service.
        SharedPreferences pairings = service.getSharedPreferences("bluetooth_smart", 0);
        pairings.edit().putString(SENSOR, "1").putInt(SENSOR + "-Wheel", 2100).commit();
        ((LoggerServiceStub) service.mBinder).setSettingsMap(pairings.getAll());

        sensor.getReadCallback(1, 0).onRead(null, csc(10, 0), service.sensorCallback);
        sensor.getReadCallback(1, 0).onRead(null, csc(12, 1024), service.sensorCallback);
        assertEquals(4.2f, service.deviceTable.getDevice("SPD").speed, 0.001f); // 2 x 2100 mm in 1 s
    }
}
