package app.ble.cycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.provider.Settings;

import ble.protocol.CustomUuids;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written to the computer's characteristics and read back as it answers. */
@RunWith(RobolectricTestRunner.class)
public class SettingCodecTest {

    @Test
    public void computerSettingWrittenTo4022ReadsBack() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "12");
        LoggerService service = Robolectric.buildService(LoggerService.class).get();
        CcDeviceProfile profile = new CcDeviceProfile();
        CcLegacyService computer = (CcLegacyService) profile.createController(service);
        // 4022 sits at notifyUuids[3][0]; its callback turns the setting into the written value.
        assertEquals(CustomUuids.characteristic4022, profile.getCharacteristicUuids(3)[0]);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CustomUuids.characteristic4022, 0, 0);

        ComputerSetting setting = new ComputerSetting();
        setting.apiFlags = 0x80 | 0x100 | 0x800 | 0x1000 | 0x2000 | 0x4000 | 0x8000;
        setting.option0 = 5;
        setting.kilometer = 0x123456789AL; // over 32 bits
        setting.mile = 77;
        setting.height = 180;
        setting.weight = 70;
        setting.target = 1500;
        computer.getNotifyCallback(3, 0).onValueChanged(c, setting);

        ComputerSetting read = SettingCodec.decodeComputerSetting(c.getValue(), DeviceModel.NONE);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, read.year); // time brings the date
        assertTrue((read.mode & 0x02) != 0);                                          // 12-hour clock
        assertEquals(5, read.option0);
        assertEquals(0x123456789AL, read.kilometer);
        assertEquals(0, read.mile); // km mode (mode bit 0 clear) sends no mile field
        assertEquals(180, read.height);
        assertEquals(70, read.weight);
        assertEquals(1500, read.target);
    }

    @Test
    public void odometerUnitDerivedPerModel() {
        // api flags: kilometre + mile fields; km 16093, mile 5
        byte[] value = {0x00, 0x18, 0x01, (byte) 0xDD, 0x3E, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0};
        assertEquals(5, SettingCodec.decodeComputerSetting(value, DeviceModel.NONE).mile);
        assertEquals(10001, SettingCodec.decodeComputerSetting(value, DeviceModel.RD500B_PA500B).mile);
        assertEquals(10000, SettingCodec.decodeComputerSetting(value, DeviceModel.PA400B).mile);
        // SC100B in mile mode (mode bit 0): kilometre comes from the mile value
        assertEquals(8, SettingCodec.decodeComputerSetting(value, DeviceModel.SC100B).kilometer);
        // a short answer keeps the fields read so far
        ComputerSetting cut = SettingCodec.decodeComputerSetting(new byte[] {0x00, 0x18, 0x01, 1, 2}, DeviceModel.NONE);
        assertEquals(1, cut.mode);
        assertEquals(0, cut.kilometer);
    }

    @Test
    public void sensorRegistrationReadsBackBehindItsSlot() {
        Sensor sensor = new Sensor();
        sensor.name = "C1:02:A3:04:B5:06";
        sensor.type = 0x01 | 0x10 | 0x20; // battery field, status, settings block
        sensor.battery = 0x0302;
        sensor.status = 7;
        sensor.identity.quadByteB = 2;
        sensor.identity.quadByteD = 4;
        sensor.settings.blockByteA = 0x03;
        sensor.settings.blockByteB = 9;
        sensor.settings.triples[3].tripleByteC = 0xE;
        byte[] written = SettingCodec.encodeSensor(sensor);

        // The computer answers with its slot number in front and without the reserved byte
        // that follows the type in a write.
        byte[] answer = new byte[written.length];
        answer[0] = 1;
        System.arraycopy(written, 0, answer, 1, 7);
        System.arraycopy(written, 8, answer, 8, written.length - 8);
        Sensor read = SettingCodec.decodeSensor(answer);
        assertEquals("C1:02:A3:04:B5:06", read.name);
        assertEquals(sensor.type, read.type);
        assertEquals(0x0302, read.battery);
        assertEquals(7, read.status);
        assertEquals(2, read.identity.quadByteB);
        assertEquals(4, read.identity.quadByteD);
        assertEquals(9, read.settings.blockByteB);
        assertEquals(0xE, read.settings.triples[3].tripleByteC);

        answer[0] = (byte) 0xFF; // empty slot
        assertNull(SettingCodec.decodeSensor(answer));
    }

    @Test
    public void screenItemsRoundTripAndStopAtCapacity() {
        ScreenSetting screens = new ScreenSetting(2);
        screens.items[1].enabledFlag = true;
        screens.items[1].channelByteA = 0x12;
        screens.items[1].channelData[7] = 33;
        byte[] value = SettingCodec.encodeScreen(screens);
        ScreenSetting read = SettingCodec.decodeScreen(value);
        assertEquals(2, read.count);
        assertTrue(read.items[1].enabledFlag);
        assertEquals(0x12, read.items[1].channelByteA);
        assertEquals(33, read.items[1].channelData[7]);

        value[0] = 9; // more items announced than the 8 a screen holds, and than were sent
        assertEquals(2, SettingCodec.decodeScreen(value).count);
    }
}
