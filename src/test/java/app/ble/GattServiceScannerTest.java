package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;
import ble.protocol.ExtraUuids;
import ble.protocol.HeartRateUuids;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** What kind of device a paired address is, from the GATT services it offers. */
@RunWith(RobolectricTestRunner.class)
public class GattServiceScannerTest {

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(c, 0, 0));
        }
        return service;
    }

    private static BluetoothGatt gatt(BluetoothGattService... services) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        gatt.discoverServices();
        return gatt;
    }

    @Test
    public void classifiesSensorsByTheirServices() {
        SensorInfo heartRate = GattServiceScanner.detectSensor(gatt(service(HeartRateUuids.heartRateService)), 3);
        assertEquals("HR", heartRate.type);
        assertEquals(8, heartRate.channel);

        SensorInfo power = GattServiceScanner.detectSensor(gatt(service(CyclingPowerUuids.service1818)), 1);
        assertEquals("POW", power.type);
        assertEquals(17, power.channel);

        SensorInfo cadence = GattServiceScanner.detectSensor(gatt(service(CyclingSpeedUuids.service1816)), 2);
        assertEquals("CDC", cadence.type);
        assertEquals(2, cadence.channel);

        SensorInfo computer = GattServiceScanner.detectSensor(
                gatt(service(CustomUuids.characteristic4002), service(ExtraUuids.service4004)), 3);
        assertEquals("CC", computer.type);

        assertNull(GattServiceScanner.detectSensor(gatt(service(UUID.randomUUID())), 3));
    }

    @Test
    public void computerFeaturesFromItsCharacteristics() {
        assertEquals(0x40, GattServiceScanner.getSupportedFeatures(
                gatt(service(CustomUuids.characteristic4002, CustomUuids.characteristic4091))));
        // Older unit: settings characteristic 402f, no status service.
        assertEquals(0x18, GattServiceScanner.getSupportedFeatures(
                gatt(service(CustomUuids.characteristic4002, CustomUuids.characteristic402f))));
        assertEquals(0, GattServiceScanner.getSupportedFeatures(gatt()));
    }
}
