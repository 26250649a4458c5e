package app.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleCommand;
import app.ble.GattConnection;
import app.ble.GattController;
import app.ble.cycling.PowerProfile;
import app.ble.cycling.SpeedCadenceProfile;
import ble.protocol.CyclingPowerUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** J14: zero-offset calibration of the connected power meters (binder call flushData). */
@RunWith(RobolectricTestRunner.class)
public class PowerCalibrationTest {

    private final LoggerService service = Robolectric.buildService(LoggerService.class).create().get();
    private final LoggerServiceStub binder = (LoggerServiceStub) service.mBinder;
    private final List<Integer> results = new ArrayList<>();

    private void listen() {
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("status", 99));
            }
        }, new IntentFilter("ACTION_POWER_SENSOR_CALIBRATE_RESULT"));
    }

    private void connect(String address, GattController controller) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        GattConnection connection = new GattConnection();
        connection.gatt = gatt;
        connection.controller = controller;
        ((ArrayList) service.mSensorManager.connections.secondary).add(connection);
    }

    @Test
    public void noPowerMeterFailsAtOnce() {
        listen();
        binder.flushData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-1), results);
    }

    @Test
    public void writesOpcodeToPowerMeterAndReportsItsReply() {
        listen();
        PowerProfile power = new PowerProfile();
        GattController meter = power.createController(service);
        meter.connect(power, "POW", 0x10, true);
        connect("00:11:22:33:44:55", meter);
        SpeedCadenceProfile csc = new SpeedCadenceProfile();
        GattController speed = csc.createController(service);
        speed.connect(csc, "SPD", 1, true);
        connect("00:11:22:33:44:66", speed);

        binder.flushData();
        BleCommand write = (BleCommand) service.mSensorManager.commandQueue.poll();
        assertEquals("00:11:22:33:44:55", write.address);
        assertEquals(CyclingPowerUuids.characteristic2a66, write.characteristicUuid);
        assertArrayEquals(new byte[] {0x0C}, (byte[]) write.value);
        assertEquals(0, service.mSensorManager.commandQueue.size()); // the speed sensor is left alone
        assertEquals(List.of(), results);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(service);
        Intent other = new Intent("ACTION_BLE_CHARACTERISTIC_RW_STATUS");
        other.putExtra("uuid", CyclingPowerUuids.characteristic2a63);
        other.putExtra("status", 0);
        lbm.sendBroadcastSync(other);
        assertEquals(List.of(), results); // a reply for another characteristic is not the result

        Intent reply = new Intent("ACTION_BLE_CHARACTERISTIC_RW_STATUS");
        reply.putExtra("uuid", CyclingPowerUuids.characteristic2a66);
        reply.putExtra("status", 5);
        lbm.sendBroadcastSync(reply);
        assertEquals(List.of(-1), results);
    }
}
