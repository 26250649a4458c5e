package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.FirmwareCheckTest.dialogText;
import static com.fenmeno.cycling.FirmwareCheckTest.startPaired;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.FirmwareUpdateView;

import com.fenmeno.cycling.service.DfuService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.stream.IntStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;
import standin.device.Computer;

/**
 * Firmware update as far as it runs here: Update on the prompt opens the firmware page, whose update button downloads the package
 * from the firmware server's stand-in into files/firmwares, checks the computer's battery and starts the transfer: the
 * computer answers the firmware request with its bootloader's address and restarts as the bootloader, which the app's
 * scan finds, and the Nordic DFU service is started for the bootloader's address with the package.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class FirmwareDownloadTest {

    @Test
    public void updateDownloadsThePackageAndStartsTheDfuService() throws Exception {
        WebStandIn.start();
        String address = "C0:00:00:00:02:00";
        MainActivity main = startPaired(address, Computer.Model.GPS200.advertisedName, 0x40);
        // the prompt comes over another dialog: Delete on the computer's page asks first, before the computer is near
        ArrayList<View> rows = new ArrayList<>();
        find(MainNavigationTest.tapMenu(main, R.id.button_device).currentView, DeviceView.class).findViewsWithText(rows, main.getString(R.string.product_gps200), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(rows.get(0).performClick());
        idle();
        View delete = find(main.getWindow().getDecorView(), DeviceSettingsView.class).findViewById(R.id.button_delete);
        assertTrue(delete.isShown() && delete.performClick());
        idle();
        assertEquals(main.getString(R.string.mes_device_delete_alert), dialogText());
        Computer.near(Computer.Model.GPS200, address);
        // (the clock as fast as the wall clock: the check waits up to 10 s for the computer's free space)
        DevicePairingTest.settle("the update prompt", () -> dialogText().contains(main.getString(R.string.mes_firmware_update_available0)));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
        idle();
        await("the firmware page", () -> find(main.sideMenuView.currentView, FirmwareUpdateView.class) != null);
        FirmwareUpdateView page = find(main.sideMenuView.currentView, FirmwareUpdateView.class);
        ViewGroup pages = (ViewGroup) page.getParent();
        assertEquals("opened once", 1, IntStream.range(0, pages.getChildCount()).filter(i -> pages.getChildAt(i) instanceof FirmwareUpdateView).count());
        assertTrue(page.findViewById(R.id.button_firmware_update).performClick());
        await("the transfer started", () -> dialogText().equals(main.getString(R.string.mes_transferring_firmware)));
        assertArrayEquals(Files.readAllBytes(new File(WebStandIn.FILES, "firmware/placeholder_dfu.zip").toPath()),
                Files.readAllBytes(new File(main.getFilesDir(), "firmwares/dfu.zip").toPath()));
        // the app takes the computer's answer and waits for its bootloader on its own threads: the clock no faster than the wall clock
        DevicePairingTest.settle("the DFU service started", () -> dfuStart(main) != null);
        assertEquals("C0:00:00:00:02:01", dfuStart(main).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Computer.BOOTLOADER_VERSION, dfuStart(main).getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(new File(main.getFilesDir(), "firmwares/dfu.zip").getPath(), dfuStart(main).getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    private static Intent dfuStart(MainActivity main) {
        for (Intent started : shadowOf(main.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null && DfuService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }
}
