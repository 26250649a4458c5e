package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.SensorStore2;
import com.fenmeno.cycling.type.Sensor;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.PageTransitions;
import app.ui.PeripheralViewFactory;
import app.core2.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J13-J15: the Device page lists the paired devices, and each device's settings pages open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class DevicePagesTest {

    static final String COMPUTER = "C0:11:22:33:44:55";
    static final String SENSOR = "D0:11:22:33:44:66";

    /** Stores a computer (GPS200 model bit 0x40) and a speed sensor as PairingReceiver stores them. */
    static void pair() {
        SensorStore2 store = SensorStore2.INSTANCE;
        Sensor computer = store.createSensor(COMPUTER, "CC", 0, 0, 0, 0x40);
        store.saveSensor(COMPUTER, "CC-GPS200", "CC", computer);
        Sensor speed = store.createSensor(SENSOR, "SPD", 0, 0, 1, 0);
        store.saveSensor(SENSOR, SensorStore2.formatSensorId(speed), "SPD", speed);
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the device's row on the Device page, then opens each settings page of the device and goes back.
     */
    static DeviceSettingsView openEachPage(DeviceView page, String name) {
        assertTrue(row(page, name).performClick());
        idle();
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(page);
        DeviceSettingsView settings = (DeviceSettingsView) flipper.getCurrentView();
        for (int type = 5; type <= 27; type++) {
            PageTransitions.showNextPage(flipper, false, settings.device, new PeripheralViewFactory(settings, type));
            idle();
            assertTrue("page " + type, flipper.getCurrentView() != settings);
            PageTransitions.showPreviousPage(flipper, null, false, false, false);
            idle();
        }
        return settings;
    }

    @Test
    public void devicePageListsPairedDevicesAndEverySettingsPageOpens() throws Exception {
        MainActivity main = start();
        pair();
        assertEquals("GPS200", SensorStore2.INSTANCE.getNickName(COMPUTER));
        DeviceView page = find(tapMenu(main, R.id.button_device).currentView, DeviceView.class);
        List<String> rows = texts(page, new ArrayList<String>());
        assertTrue(rows.toString(), rows.contains("GPS200") && rows.contains("SPD-A1"));
        DeviceSettingsView computer = openEachPage(page, "GPS200");
        assertTrue(texts(computer, new ArrayList<String>()).toString(), texts(computer, new ArrayList<String>()).contains("GPS200"));
        openEachPage(page, "SPD-A1");
    }
}
