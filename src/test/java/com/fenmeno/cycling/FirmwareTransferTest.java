package com.fenmeno.cycling;

import static com.fenmeno.cycling.ComputerJobsTest.confirm;
import static com.fenmeno.cycling.ComputerJobsTest.connectAndOpen;
import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.ui.DeviceView;
import standin.device.Computer;

/**
 * The firmware update of an SC-100B sends the bundled image (one block of 256 bytes, 0 to 255, at 0x20000)
 * through the unlock and the packet transfer to the computer, which takes it chunk by chunk; the progress closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class FirmwareTransferTest {

    /** The settings written on connecting end the page's progress, and the computer's version (1.20) is offered the bundled image, which OK sends. */
    @Test
    public void settingsWrittenEndTheProgressAndOfferTheImage() throws Exception {
        Computer computer = Computer.near(Computer.Model.SC100B, "C0:00:00:00:01:00");
        MainActivity main = startWithBluetooth();
        View settings = connectAndOpen(main, computer, R.string.product_sc100b);
        String offer = main.getString(R.string.mes_firmware_update_available3);
        await("progress ended, image offered", () -> settings.findViewById(R.id.group_progress).getVisibility() != View.VISIBLE
                && ComputerPagesTest.message(offer) != null);
        assertTrue(ComputerPagesTest.message(offer).findViewById(android.R.id.button1).performClick());
        transfers(main, computer);
    }

    @Test
    public void updateSendsTheBundledImageToTheComputer() throws Exception {
        Computer computer = Computer.near(Computer.Model.SC100B, "C0:00:00:00:01:00");
        MainActivity main = startWithBluetooth();
        View update = connectAndOpen(main, computer, R.string.product_sc100b).findViewById(R.id.button_firmware_update);
        await("update enabled", update::isEnabled);
        assertTrue(update.performClick());
        MainNavigationTest.idle();
        confirm();
        transfers(main, computer);
    }

    /** The phone's settings taken at pairing are written once, and the computer's version (1.20) is offered the image once. */
    @Test
    public void thePhonesSettingsTakenOfferTheImageOnce() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Computer computer = Computer.near(Computer.Model.SC100B, "C0:00:00:00:01:00");
        MainActivity main = startWithBluetooth();
        Dialog ask = ComputerJobsTest.pairAskingWhichSettings(main, computer, R.id.button_mph);
        assertTrue(MainNavigationTest.find(main.getWindow().getDecorView(), DeviceView.class).findViewById(R.id.button_pairing).performClick());
        assertTrue(ask.findViewById(android.R.id.button2).performClick());
        String offer = main.getString(R.string.mes_firmware_update_available3);
        DevicePairingTest.settle("image offered", () -> ComputerPagesTest.message(offer) != null);
        DevicePairingTest.settle("the computer's own sensor taken off", computer.sensors::isEmpty);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("offered once", 1, ShadowDialog.getShownDialogs().stream().filter(dialog -> DevicePairingTest.shows(dialog.getWindow().getDecorView(), offer)).count());
    }

    /** Runs the transfer that the answer started: the computer takes the bundled image and is told the end; the progress closes. */
    static void transfers(MainActivity main, Computer computer) throws Exception {
        String transferring = main.getString(R.string.mes_transferring_firmware);
        // the transfer's retry timer counts on the clock, so it runs here at about the speed of the computer's answers
        for (int i = 0; i < 600 && (ComputerPagesTest.message(transferring) != null || !computer.firmware.finished); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("the computer was told the end", computer.firmware.finished);
        assertEquals("the progress closed", null, ComputerPagesTest.message(transferring));
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        assertArrayEquals(image, computer.firmware.images.get(0x20000));
        assertEquals(0, computer.firmware.rejected);
    }
}
