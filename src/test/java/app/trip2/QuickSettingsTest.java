package app.trip2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ble.SensorStore2;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.ComputerSetting2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto-lap and countdown chosen in the quick settings, as sent to the computer (ComputerSetting2). */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    @Test
    public void autoLapAndCountdownGoIntoComputerSetting2() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStore.INSTANCE;
        settings.prefs = context.getSharedPreferences("general", 0);
        settings.activity = Robolectric.buildActivity(MainActivity.class).get(); // preset names
        SensorStore2.INSTANCE.prefs = context.getSharedPreferences("bluetooth_smart", 0);
        settings.prefs.edit()
                .putBoolean("auto_lap_availability", true).putInt("auto_lap_type", 1).putInt("auto_lap_time", 130)
                .putBoolean("countdown_availability", true).putInt("countdown_type", 1)
                .putInt("countdown_distance", 5)
                .commit();

        ComputerSetting2 sent = new DeviceSettings("00:11:22:33:44:55", 0).buildComputerSetting2();
        assertEquals(2, sent.byteSetting2);     // auto-lap by time
        assertEquals(5400, sent.intSetting3);   // 1:30 in seconds
        assertEquals(1, sent.byteSetting4);     // countdown on, type 1
        assertEquals(500, sent.intSetting7);    // km x 100
        assertEquals(310, sent.intSetting8);    // the same in miles x 100

        settings.prefs.edit().putBoolean("countdown_availability", false).commit();
        assertEquals(0, new DeviceSettings("00:11:22:33:44:55", 0).buildComputerSetting2().byteSetting4);
    }
}
