package com.fenmeno.cycling;

import static com.fenmeno.cycling.ComputerJobsTest.connectAndOpen;
import static com.fenmeno.cycling.ComputerPagesTest.open;
import static com.fenmeno.cycling.DevicePairingTest.settle;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.SensorStore2;
import app.ble.cycling.SettingCodec;
import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.trip2.SettingsStore;
import app.ui.AltitudePresetView;
import app.ui.AutoLapView;
import app.ui.DeviceSettingsView;
import app.ui.DisplaySettingView;
import app.ui.DivisionGridView;
import app.ui.DivisionSelectorView;
import app.ui.FunctionListView;
import app.ui.GeneralHomeView;
import app.ui.LapPageSettingsView;
import app.ui.LapScreenSettingView;
import app.ui.ScreenSetupView;
import app.ui.ScreenSwapView;
import app.ui.SoundSettingView;
import app.ui.TargetAltitudeView;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.widget.DrumPicker;
import com.fenmeno.cycling.widget.DraggableButton;
import com.fenmeno.cycling.widget.PickerScrollView;
import com.fenmeno.cycling.widget.SlideSwitch;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Computer;

/**
 * From the app's start, with the stand-in computer connected, each page stores
 * what the user picks and, on Back, sends it to the computer. The waits run the clock no faster
 * than the wall clock (settle), so the app's write timeouts don't pass before the computer answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class ComputerSettingsTest {

    Computer computer;
    MainActivity main;
    DeviceSettingsView settings;

    /** Each test's app gets its own broadcaster (as in RideHistoryTest), then the computer is connected and its settings open. */
    @Before
    public void connect() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        main = startWithBluetooth();
        settings = connectAndOpen(main, computer, R.string.product_gps200);
    }

    static final UUID SETTING2 = Computer.base(0x4091);

    /** Taps the page's back button and waits until the computer has had a new write to the characteristic; gives what it held before. */
    byte[] back(View page, UUID uuid) throws Exception {
        int before = computer.written(uuid).size();
        byte[] last = computer.lastWritten(uuid);
        main.functionView.getButton().performClick();
        settle("sent from " + page.getClass().getSimpleName(), () -> computer.written(uuid).size() > before);
        return last;
    }

    /** Back, sent, and the page before shows again once the computer has answered. */
    byte[] backTo(View page, UUID uuid, View earlier) throws Exception {
        ViewFlipper flipper = ViewUtils.getParentFlipper(page);
        byte[] last = back(page, uuid);
        settle("back on " + earlier.getClass().getSimpleName(), () -> flipper.getCurrentView() == earlier);
        return last;
    }

    @Test
    public void lapScreenFunctionIsStoredAndSent() throws Exception {
        LapScreenSettingView laps = open(settings, R.id.button_lap_custom, LapScreenSettingView.class);
        ViewFlipper flipper = ViewUtils.getParentFlipper(laps);
        assertTrue(laps.itemViews[0].getButton().performClick());
        idle();
        LapPageSettingsView page = (LapPageSettingsView) flipper.getCurrentView();
        assertTrue(MainNavigationTest.find(page, DraggableButton.class).performClick());
        idle();
        // a function that the lap screens don't hold yet
        byte[] before = SettingCodec.encodeLapScreen(laps.editSettings);
        int code = 0;
        while (holds(before, code) || page.functionListView.findViewById(FunctionListView.lapButtonIds[code]) == null
                || !page.functionListView.findViewById(FunctionListView.lapButtonIds[code]).isShown()) {
            code++;
        }
        assertTrue(page.functionListView.findViewById(FunctionListView.lapButtonIds[code]).performClick());
        idle();
        assertEquals(code, page.lapScreen.configData[0]);
        backTo(page, Computer.base(0x402f), laps);
        assertTrue("sent", holds(computer.lastWritten(Computer.base(0x402f)), code));
        main.functionView.getButton().performClick();
        byte[] stored = AndroidCompatHelper.loadBytesPref(SensorStore2.INSTANCE.prefs, computer.address + "-CCCSLapScreenSetting");
        assertTrue("stored", holds(stored, code));
    }

    @Test
    public void soundAndScreenDisplayAreStoredAndSent() throws Exception {
        SensorStore2 store = SensorStore2.INSTANCE;
        SoundSettingView sound = open(settings, R.id.button_sound, SoundSettingView.class);
        SlideSwitch touch = sound.findViewById(R.id.slide_touch_sound);
        boolean touchOn = !touch.isChecked();
        touch.setChecked(touchOn);
        idle();
        byte[] before = backTo(sound, SETTING2, settings);
        assertEquals("touch sound stored", touchOn, (store.getSwitches(computer.address) & 128) != 0);
        assertFalse("and sent", Arrays.equals(before, computer.lastWritten(SETTING2)));

        DisplaySettingView display = open(settings, R.id.button_screen_display, DisplaySettingView.class);
        display.check(R.id.button_short);
        idle();
        before = back(display, SETTING2);
        assertTrue("short names stored", (store.getSwitches(computer.address) & 2048) != 0);
        assertFalse("and sent", Arrays.equals(before, computer.lastWritten(SETTING2)));
        assertEquals(0, new app.trip2.DeviceSettings(computer.address, 2).getLanguage());
    }

    @Test
    public void targetAltitudeIsStoredAndSent() throws Exception {
        TargetAltitudeView target = open(settings, R.id.button_target_altitude, TargetAltitudeView.class);
        assertTrue(target.findViewById(R.id.button_distance).performClick());
        pick(1234);
        back(target, SETTING2);
        assertEquals("target altitude stored", 1234, SettingsStore.INSTANCE.getTargetAltitudeValue());
        settle("and sent", () -> computer.written(SETTING2).stream().anyMatch(value -> holds(value, 1234)));
    }

    @Test
    public void altitudePresetIsStoredAndSent() throws Exception {
        AltitudePresetView presets = open(general(), R.id.button_altitude_preset, AltitudePresetView.class);
        ((RadioGroup) presets.findViewById(R.id.group_presets)).check(R.id.button_preset2);
        ((EditText) presets.findViewById(R.id.edit_preset_name)).setText("Pass");
        assertTrue(presets.altitudeButton.performClick());
        pick(850);
        back(presets, SETTING2);
        assertEquals("Pass", SettingsStore.INSTANCE.getPresets()[1].label);
        assertEquals("preset altitude stored", 850f, SettingsStore.INSTANCE.getPresets()[1].first, 0.5f);
        settle("and sent", () -> computer.written(SETTING2).stream().anyMatch(value -> holds(value, 850)));
    }

    @Test
    public void autoLapIsStoredAndSent() throws Exception {
        AutoLapView autoLap = open(general(), R.id.button_auto_lap, AutoLapView.class);
        SlideSwitch on = autoLap.findViewById(R.id.slide);
        on.setChecked(!on.isChecked());
        idle();
        back(autoLap, SETTING2);
        assertEquals("auto-lap stored", on.isChecked(), SettingsStore.INSTANCE.getAutoLap().enabled);
        AutoLapView again = open(general(), R.id.button_auto_lap, AutoLapView.class);
        settle("opens again", () -> again.isShown());
    }

    @Test
    public void screenLayoutIsSent() throws Exception {
        ScreenSetupView sets = open(settings, R.id.button_display_custom, ScreenSetupView.class);
        ViewFlipper flipper = ViewUtils.getParentFlipper(sets);
        // a tap on a row's right half opens it; the page keeps where the touch landed
        sets.touchX = sets.getWidth();
        assertTrue(sets.rows[0].getButton().performClick());
        idle();
        ScreenSwapView screens = (ScreenSwapView) flipper.getCurrentView();
        screens.touchX = screens.getWidth();
        assertTrue(screens.rows[0].getButton().performClick());
        idle();
        DivisionGridView grid = (DivisionGridView) flipper.getCurrentView();
        DivisionSelectorView layouts = open(grid, R.id.button_page_layout, DivisionSelectorView.class);
        assertFalse("one division is not the screen's layout yet", layouts.divisionButtons[0].isChecked());
        assertTrue(layouts.divisionButtons[0].performClick());
        main.functionView.getButton().performClick();
        idle();
        back(grid, Computer.base(0x4023));
        ScreenSetting sent = SettingCodec.decodeScreen(computer.lastWritten(Computer.base(0x4023)));
        assertEquals("the screen's new layout sent", 1, sent.items[0].channelByteB);
    }

    GeneralHomeView general() {
        return MainNavigationTest.find(MainNavigationTest.tapMenu(main, R.id.button_general).currentView, GeneralHomeView.class);
    }

    /** On the number picker the user turns each digit's drum to the number, then taps Done. */
    static void pick(int number) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DrumPicker picker = MainNavigationTest.find(dialog.getWindow().getDecorView(), DrumPicker.class);
        for (int i = picker.scrollers.size() - 1; i >= 0; i--, number /= 10) {
            PickerScrollView drum = (PickerScrollView) picker.scrollers.get(i);
            drum.snapToItem(number % 10 * drum.itemHeight);
        }
        assertTrue(dialog.findViewById(android.R.id.button1).performClick());
        idle();
    }

    /** Whether the bytes hold the value, as one byte or, above 255, as two in little-endian order. */
    static boolean holds(byte[] bytes, int value) {
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            if (value < 256 ? bytes[i] == value : i + 1 < bytes.length && bytes[i] == (byte) value && bytes[i + 1] == (byte) (value >> 8)) return true;
        }
        return false;
    }
}
