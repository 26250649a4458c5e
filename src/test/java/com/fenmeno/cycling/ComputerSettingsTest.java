package com.fenmeno.cycling;

import static com.fenmeno.cycling.ComputerPagesTest.back;
import static com.fenmeno.cycling.ComputerPagesTest.open;
import static com.fenmeno.cycling.ComputerPagesTest.openComputer;
import static com.fenmeno.cycling.ComputerPagesTest.writes;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.ble.SensorStore2;
import app.trip2.SettingsStore;
import app.ui.AltitudePresetView;
import app.ui.AutoLapView;
import app.ui.DeviceSettingsView;
import app.ui.DisplaySettingView;
import app.ui.GeneralHomeView;
import app.ui.SoundSettingView;
import app.ui.TargetAltitudeView;
import com.fenmeno.cycling.widget.DigitPicker;
import com.fenmeno.cycling.widget.PickerScrollView;
import com.fenmeno.cycling.widget.SlideSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Computer;

/** J24, J29-J31: the sound, screen display, auto-lap, target altitude and altitude preset pages store the user's choice and send it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class ComputerSettingsTest {

    @Test
    public void soundDisplayTargetAltitudeAutoLapAndPresetChoicesAreStoredAndSent() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        DeviceSettingsView settings = openComputer(computer);
        SensorStore2 store = SensorStore2.INSTANCE;

        SoundSettingView sound = open(settings, R.id.button_sound, SoundSettingView.class);
        SlideSwitch touch = sound.findViewById(R.id.slide_touch_sound);
        boolean touchOn = !touch.isChecked();
        touch.setChecked(touchOn);
        idle();
        int writes = writes(computer);
        back(sound, settings);
        assertEquals("touch sound stored", touchOn, (store.getSwitches(computer.address) & 128) != 0);
        assertTrue("and sent", writes(computer) > writes);

        DisplaySettingView display = open(settings, R.id.button_screen_display, DisplaySettingView.class);
        display.check(R.id.button_short);
        idle();
        writes = writes(computer);
        back(display, settings);
        assertTrue("short names stored", (store.getSwitches(computer.address) & 2048) != 0);
        assertEquals(0, new app.trip2.DeviceSettings(computer.address, 2).getLanguage());
        assertTrue("and sent", writes(computer) > writes);

        TargetAltitudeView target = open(settings, R.id.button_target_altitude, TargetAltitudeView.class);
        assertTrue(target.findViewById(R.id.button_distance).performClick());
        pick(1234);
        writes = writes(computer);
        back(target, settings);
        assertEquals("target altitude stored", 1234, SettingsStore.INSTANCE.getTargetAltitudeValue());
        assertTrue("and sent", writes(computer) > writes);

        MainActivity main = (MainActivity) settings.getContext();
        GeneralHomeView general = MainNavigationTest.find(MainNavigationTest.tapMenu(main, R.id.button_general).currentView, GeneralHomeView.class);
        AutoLapView autoLap = open(general, R.id.button_auto_lap, AutoLapView.class);
        SlideSwitch on = autoLap.findViewById(R.id.slide);
        on.setChecked(!on.isChecked());
        idle();
        writes = writes(computer);
        back(autoLap, general);
        assertEquals("auto-lap stored", on.isChecked(), app.trip2.SettingsStore.INSTANCE.getAutoLap().enabled);
        assertTrue("and sent", writes(computer) > writes);
    
        AltitudePresetView presets = open(general, R.id.button_altitude_preset, AltitudePresetView.class);
        ((RadioGroup) presets.findViewById(R.id.group_presets)).check(R.id.button_preset2);
        ((EditText) presets.findViewById(R.id.edit_preset_name)).setText("Pass");
        assertTrue(presets.altitudeButton.performClick());
        pick(850);
        writes = writes(computer);
        back(presets, general);
        assertEquals("Pass", SettingsStore.INSTANCE.getPresets()[1].label);
        assertEquals("preset altitude stored", 850f, SettingsStore.INSTANCE.getPresets()[1].first, 0.5f);
        assertTrue("and sent", writes(computer) > writes);
    }

    /** On the number picker the user turns each digit's drum to the number, then taps Done. */
    static void pick(int number) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DigitPicker picker = MainNavigationTest.find(dialog.getWindow().getDecorView(), DigitPicker.class);
        for (int i = picker.scrollers.size() - 1; i >= 0; i--, number /= 10) {
            PickerScrollView drum = (PickerScrollView) picker.scrollers.get(i);
            drum.snapToItem(number % 10 * drum.itemHeight);
        }
        assertTrue(dialog.findViewById(android.R.id.button1).performClick());
        idle();
    }
}
