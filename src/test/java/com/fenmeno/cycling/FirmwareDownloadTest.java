package com.fenmeno.cycling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.sensor.DeviceInfo;
import app.ui.DownloadClickListener;
import app.ui.FirmwareUpdateView;
import app.ui.SideMenuView;

import standin.WebStandIn;

/**
 * J33's download step: the firmware page's update button fetches the DFU package through the
 * logger service from the web stand-in into files/firmwares and broadcasts the result (the DFU itself needs a device).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class FirmwareDownloadTest {

    @Test
    public void updateButtonDownloadsTheDfuPackage() throws Exception {
        WebStandIn.start();
        MainActivity main = MainNavigationTest.start();
        SideMenuView menu = MainNavigationTest.tapMenu(main, R.id.button_device);
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("ACTION_FILE_DOWNLOAD_RESULT"));

        // as SyncCallback builds the page: the DFU package's address in bleVersion
        FirmwareUpdateView page = new FirmwareUpdateView(main, menu.activityHolder, menu.currentPage);
        page.bleVersion = WebStandIn.ENDPOINTS.getProperty("firmwareBase") + "CC-GPS200/placeholder_dfu.zip";
        page.firmwareInfo = new DeviceInfo();
        page.firmwareInfo.address = "C0:11:22:33:44:55";
        new DownloadClickListener(page, 1).onClick(null);

        File dfu = new File(main.getFilesDir(), "firmwares/dfu.zip");
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            MainNavigationTest.idle();
        }
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getIntExtra("status", 1));
        // the web stand-in's placeholder package
        assertArrayEquals(Files.readAllBytes(new File(WebStandIn.FILES, "firmware/placeholder_dfu.zip").toPath()),
                Files.readAllBytes(dfu.toPath()));
        assertFalse(new File(main.getFilesDir(), "download.tmp").exists());
    }
}
