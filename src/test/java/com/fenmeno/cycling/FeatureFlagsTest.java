package com.fenmeno.cycling;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ble.SensorStore2;
import app.trip2.DeviceSettings;
import app.trip2.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The computer's software revision switches its features, which change the settings sent to it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {

    private static final String CC = "00:11:22:33:44:55";

    @Test
    public void revisionSetsFeatureBitsUsedInComputerSetting2() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore.INSTANCE.prefs = context.getSharedPreferences("general", 0);
        SettingsStore.INSTANCE.activity = Robolectric.buildActivity(MainActivity.class).get();
        SensorStore2 store = SensorStore2.INSTANCE;
        store.prefs = context.getSharedPreferences("bluetooth_smart", 0);
        store.prefs.edit().putString(CC, "1").putInt(CC + "-CEDSCharacteristics", 0x40).commit();
        DeviceSettings computer = new DeviceSettings(CC, 0);

        MainActivity.updateFeatureFlags(CC, "1.9.1");
        assertEquals(3, store.getFeatures(CC));
        assertEquals(7803, computer.buildComputerSetting2().shortSetting);

        MainActivity.updateFeatureFlags(CC, "1.x");   // unreadable: left as it was
        assertEquals(3, store.getFeatures(CC));

        MainActivity.updateFeatureFlags(CC, "1.0.1");
        assertEquals(1, store.getFeatures(CC));
        MainActivity.updateFeatureFlags(CC, "1.0.0");
        assertEquals(0, store.getFeatures(CC));
        assertEquals(7793, computer.buildComputerSetting2().shortSetting);
    }
}
