package com.fenmeno.cycling;

import static com.fenmeno.cycling.ComputerPagesTest.open;
import static com.fenmeno.cycling.ComputerPagesTest.openComputer;
import static com.fenmeno.cycling.ComputerPagesTest.writes;
import static com.fenmeno.cycling.ComputerPagesTest.settle;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import app.ble.SensorStore2;
import app.ble.cycling.SettingCodec;
import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.ui.DeviceSettingsView;
import app.ui.FunctionListView;
import app.ui.LapPageSettingsView;
import app.ui.LapScreenSettingView;
import com.fenmeno.cycling.widget.DraggableButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Computer;

/** J23: on the connected computer's lap screen pages the user picks a function; it is stored and sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class LapScreenTest {

    @Test
    public void lapScreenFunctionIsStoredAndSent() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        DeviceSettingsView settings = openComputer(computer);
        LapScreenSettingView laps = open(settings, R.id.button_lap_custom, LapScreenSettingView.class);
        ViewFlipper flipper = ViewUtils.getParentFlipper(laps);
        assertTrue(laps.itemViews[0].getButton().performClick());
        idle();
        LapPageSettingsView page = (LapPageSettingsView) flipper.getCurrentView();
        DraggableButton cell = MainNavigationTest.find(page, DraggableButton.class);
        assertTrue(cell.performClick());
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
        page.functionView.getButton().performClick();
        settle("back on the lap screens", () -> flipper.getCurrentView() == laps);
        int writes = writes(computer);
        laps.functionView.getButton().performClick();
        settle("back on the settings", () -> flipper.getCurrentView() == settings);
        byte[] stored = AndroidCompatHelper.loadBytesPref(SensorStore2.INSTANCE.prefs, computer.address + "-CCCSLapScreenSetting");
        assertTrue("stored", holds(stored, code));
        assertTrue("sent", writes(computer) > writes && holds(computer.lastWritten(ComputerPagesTest.base(0x402f)), code));
    }

    static boolean holds(byte[] bytes, int value) {
        for (byte b : bytes) if (b == value) return true;
        return false;
    }
}
