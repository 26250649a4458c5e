package app.trip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import app.ble.SensorStore2;
import app.ble.cycling.CcDeviceProfile;
import app.ble.cycling.DeviceModel;
import app.ble.cycling.SettingCodec;
import ble.protocol.CustomUuids;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ScreenSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Computer settings, from the stored device settings to the bytes the computer reads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private static final String CC = "00:11:22:33:44:55";
    private SharedPreferences device;

    @Before
    public void stores() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore.INSTANCE.prefs = context.getSharedPreferences("general", 0);
        device = context.getSharedPreferences("bluetooth_smart", 0);
        SensorStore2.INSTANCE.prefs = device;
        device.edit().putString(CC, "1").commit();
    }

    /** Written through the computer's controller: 4022 is notifyUuids[3][0], 4023 is [3][1]. */
    private static byte[] written(int index, Object setting) {
        LoggerService service = Robolectric.buildService(LoggerService.class).get();
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CustomUuids.characteristic4022, 0, 0);
        new CcDeviceProfile().createController(service).getNotifyCallback(3, index).onValueChanged(c, setting);
        return c.getValue();
    }

    private static ComputerSetting sentAndRead(ComputerSetting setting) {
        return SettingCodec.decodeComputerSetting(written(0, setting), DeviceModel.NONE);
    }

    @Test
    public void screenItemsCompactedForTheComputer() {
        DeviceSettings settings = new DeviceSettings(CC, 0);
        ScreenSetting screen = new ScreenSetting(6);
        for (int i = 0; i < 6; i++) {
            screen.items[i].enabledFlag = i % 2 == 0;
            screen.items[i].channelData[0] = (byte) (10 + i);
        }
        settings.saveScreenSetting(screen, 0);

        ScreenSetting read = SettingCodec.decodeScreen(written(1, settings.buildFiveScreenSetting()));
        assertEquals(5, read.count);
        for (int i = 0; i < 3; i++) { // items 0, 2, 4 renumbered 1, 2, 3
            assertTrue(read.items[i].enabledFlag);
            assertEquals(i + 1, read.items[i].channelByteA);
            assertEquals(10 + 2 * i, read.items[i].channelData[0]);
        }
        assertFalse(read.items[3].enabledFlag);
        assertEquals(4, read.items[3].channelByteA);
        assertEquals(0, read.items[4].channelData[0]);
    }

    @Test
    public void nightModeLightingAndUnitsReachTheComputer() {
        SettingsStore.INSTANCE.prefs.edit().putInt("units", 1).commit();
        device.edit().putInt(CC + "-Switches", 64)
                .putInt(CC + "-NightModeStartTime", 2130)
                .putInt(CC + "-NightModeEndTime", 605)
                .putInt(CC + "-NightModeLightingTime", 10)
                .commit();

        ComputerSetting read = sentAndRead(new DeviceSettings(CC, 0).buildComputerSetting());
        assertEquals(1, read.mode & 0x01); // miles
        assertEquals(21, read.trip0);
        assertEquals(30, read.trip1);
        assertEquals(6, read.trip2);
        assertEquals(5, read.trip3);
        assertEquals(0, read.weight); // this computer takes no lighting time
    }

    @Test
    public void lightingTimeFtpAndAveragePowerOnAPowerComputer() {
        // characteristics bits 4, 8 and 0x20: lighting time, FTP and average-power window go out
        device.edit().putInt(CC + "-CEDSCharacteristics", 4 | 8 | 0x20)
                .putInt(CC + "-Switches", 64)
                .putInt(CC + "-NightModeLightingTime", 10)
                .putInt(CC + "-FTPValue", 280)
                .putInt(CC + "-CustomAvrPowerTimeForCC", 30)
                .commit();
        ComputerSetting read = sentAndRead(new DeviceSettings(CC, 0).buildComputerSetting());
        assertEquals(0, read.mode & 0x01); // units never set: km
        assertEquals(10, read.weight);
        assertEquals(280, read.target);
        assertEquals(30, read.height);
    }
}
