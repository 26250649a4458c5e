package app.ble;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.sensor.SensorBlock;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.type.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Di2 switch assignments and options stored for a paired Di2 unit, as loaded for the computer. */
@RunWith(RobolectricTestRunner.class)
public class Di2SettingTest {

    private static final String DI2 = "00:11:22:33:44:55";

    @Test
    public void savedSwitchesAndOptionsGoOutInTheSensorRegistration() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore.INSTANCE.prefs = context.getSharedPreferences("general", 0);
        SensorStore2 store = SensorStore2.INSTANCE;
        store.prefs = context.getSharedPreferences("bluetooth_smart", 0);
        store.prefs.edit().putString(DI2, "1").putInt(DI2 + "-Services", 0x20).commit();

        SensorBlock setting = new SensorBlock();
        setting.blockByteA = 3;
        setting.blockByteB = 0x01 | 0x02; // bit 1: show gear teeth; bit 3 (shifting mode) off
        setting.triples[0].tripleByteA = 5;
        setting.triples[3].tripleByteC = 0xC;
        store.saveDi2Setting(DI2, setting);

        store.loadSensors();
        // the list SensorUploader sends; encodeSensor carries settings for services bit 0x20
        SensorBlock read = ((Sensor) store.sensors.get(0)).settings;
        assertEquals(0x03, read.blockByteB);
        assertEquals(5, read.triples[0].tripleByteA);
        assertEquals(0xC, read.triples[3].tripleByteC);

        // Nothing stored: default switches, shifting mode on, gear shown as ratio.
        SettingsStore.INSTANCE.prefs.edit().clear().commit();
        assertEquals(0x09, store.loadDi2Setting("00:11:22:33:44:66").blockByteB);
    }
}
