package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.adapter;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import android.content.pm.PackageManager;

import android.widget.TextView;

import app.ui.DeviceView;

import ble.protocol.HeartRateUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** J12: from the Device page the user scans; a heart-rate sensor nearby advertises, the app connects and offers to pair it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class DevicePairingTest {

    @Test
    public void scanConnectsToAnAdvertisingSensorAndOffersIt() throws Exception {
        // the phone has Bluetooth LE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = start();
        // a heart-rate sensor nearby advertises: flags, the Heart Rate service (0x180D), its name
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(sensor).setName("HRM");
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 4, 0x09, 'H', 'R', 'M'};
        shadowOf(scanner).addScanResult(new ScanResult(sensor, ScanRecord.parseFromBytes(record), -60, 0L));

        DeviceView page = find(tapMenu(main, R.id.button_device).currentView, DeviceView.class);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        assertTrue(page.pairingInProgress);
        // the service's scan task runs on its own timer thread
        for (int i = 0; i < 30 && shadowOf(sensor).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse("a scan runs", shadowOf(scanner).getScanCallbacks().isEmpty());
        assertFalse("the app connects to the sensor", shadowOf(sensor).getBluetoothGatts().isEmpty());

        // the sensor accepts the connection and offers its Heart Rate service; the app asks to pair it
        BluetoothGattService heartRate = new BluetoothGattService(HeartRateUuids.heartRateService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        heartRate.addCharacteristic(new BluetoothGattCharacteristic(HeartRateUuids.heartRateMeasurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(shadowOf(sensor).getBluetoothGatts().get(0)).addDiscoverableService(heartRate);
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (int i = 0; i < 30 && page.pairingAttempts == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.mes_device_discovered_alert, "HRM"), alert.getText().toString());
    }
}
