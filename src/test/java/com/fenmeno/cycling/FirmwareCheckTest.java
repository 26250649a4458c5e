package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;

import android.app.Dialog;
import android.widget.TextView;

import app.ble.SensorStore2;
import app.trip2.RideState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;
import standin.device.Computer;

/** With a paired computer near the phone, the app asks the firmware server's stand-in and prompts for a newer version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class FirmwareCheckTest {

    /** The app starts with the computer near the phone, paired in an earlier run (stored as pairing stores it), and connects it. */
    static MainActivity startNear(Computer computer, int modelFlags) throws Exception {
        MainActivity main = startPaired(computer.address, computer.name, modelFlags);
        await("connected with its revision", () -> computer.revision.equals(RideState.INSTANCE.label));
        return main;
    }

    /** The app starts with the computer paired in an earlier run, whether or not it is near the phone yet. */
    static MainActivity startPaired(String address, String name, int modelFlags) throws Exception {
        SensorStore2 store = SensorStore2.INSTANCE;
        store.activity = Robolectric.buildActivity(MainActivity.class).get();
        store.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth_smart", 0);
        store.saveSensor(address, name, "CC", store.createSensor(address, "CC", 0, 0, 0, modelFlags));
        return startWithBluetooth();
    }

    /** The text of the dialog on the screen, or "". */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }

    @Test
    public void newerVersionOnTheServerBringsThePrompt() throws Exception {
        WebStandIn.start();
        // the server lists 2.1.0 for the GPS200's application; the computer runs 1.20
        MainActivity main = startNear(Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00"), 0x40);
        await("the update prompt", () -> dialogText().contains(main.getString(R.string.mes_firmware_update_available_for_gps200)));
        // Later closes it
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick());
        MainNavigationTest.idle();
        assertEquals("", dialogText());
    }
}
