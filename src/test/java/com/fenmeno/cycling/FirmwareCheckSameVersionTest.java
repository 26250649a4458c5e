package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.FirmwareCheckTest.dialogText;
import static com.fenmeno.cycling.FirmwareCheckTest.startNear;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.WebStandIn;
import standin.device.Computer;

/** A computer that runs the version the firmware server's stand-in lists gets no prompt (its own run: one start a JVM). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class FirmwareCheckSameVersionTest {

    @Test
    public void sameVersionBringsNoPrompt() throws Exception {
        WebStandIn.start();
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        computer.revision = "2.1.0";
        MainActivity main = startNear(computer, 0x40);
        await("the version list fetched", () -> new File(main.getFilesDir(), "firmwares/list.json").exists());
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            MainNavigationTest.idle();
        }
        assertEquals("", dialogText());
    }
}
