package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.BackupRestoreView;
import app.ui.FileListView;
import app.ui.GeneralHomeView;
import app.ui.SideMenuView;

import com.fenmeno.cycling.type.TripV3;

import host.GoogleSignInOnPhone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

/**
 * General -> Backup, sign in with the phone's Google account, Back up sends the rides to the
 * Drive stand-in and the page shows the backup's time; with the rides gone from the phone, Restore
 * brings them back; with no backup left on Drive, Restore shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class,
        MainActivityStartTest.MapsModuleOnPhone.class, GoogleSignInOnPhone.Tokens.class})
public class DriveBackupTest {

    /** Waits for the Drive tasks, which run on the app's own thread, and the main looper. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** General -> Backup, signed in with the phone's Google account (asked the first time), once the page has read Drive. */
    private static BackupRestoreView openBackup(MainActivity main) throws InterruptedException {
        SideMenuView menu = tapMenu(main, R.id.button_general);
        find(menu.currentView, GeneralHomeView.class).findViewById(R.id.button_backup).performClick();
        idle();
        GoogleSignInOnPhone.answer(main);
        BackupRestoreView page = find(menu.currentView, BackupRestoreView.class);
        until(() -> !page.findViewById(R.id.group_progress).isShown());
        return page;
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the dialog that the page shows with its first button and gives its message. */
    private static String confirm() {
        String message = message();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void backupGoesToDriveAndRestoreBringsTheRidesBack() throws Exception {
        WebStandIn.start();
        File drive = new File(WebStandIn.DATA, "drive/" + GoogleSignInOnPhone.EMAIL);
        for (File file : drive.exists() ? drive.listFiles() : new File[0]) file.delete();
        File trips = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trips");
        trips.mkdirs();
        TripV3 ride = new TripV3();
        ride.mName = "Morning ride";
        ride.mStartTime = 1710498600000L;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(trips, "202403151030000.trp")))) {
            out.writeObject(ride);
        }
        byte[] track = new byte[3000];
        new java.util.Random(1).nextBytes(track);
        Files.write(new File(trips, "202403151030000.trk").toPath(), track);

        MainActivity main = start();
        BackupRestoreView page = openBackup(main);
        TextView date = page.findViewById(R.id.text_backup_date);
        String none = main.getString(R.string.latest_backup) + main.getString(R.string.colon) + " -";
        assertEquals(none, date.getText().toString());

        page.findViewById(R.id.button_backup).performClick();
        idle();
        assertEquals(main.getString(R.string.mes_backup_alert), confirm());
        until(() -> !date.getText().toString().equals(none));
        File[] stored = drive.listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, stored.length);
        assertFalse("encrypted", new String(Files.readAllBytes(stored[0].toPath()), "ISO-8859-1").contains("activities/"));
        Properties meta = new Properties();
        meta.load(new FileReader(stored[0].getPath().replace(".bin", ".properties")));
        long time = Instant.parse(meta.getProperty("modifiedTime")).toEpochMilli();
        assertTrue(date.getText().toString().endsWith(DateFormat.format(" kk:mm", time).toString()));
        assertTrue(page.findViewById(R.id.button_restore).isShown());

        // the rides gone from the phone are gone from the list opened from the menu; the restore brings them back to it
        new File(trips, "202403151030000.trp").delete();
        new File(trips, "202403151030000.trk").delete();
        assertEquals(0, find(tapMenu(main, R.id.button_activity_list).currentView, FileListView.class).entryCount);
        BackupRestoreView restore = openBackup(main);
        restore.findViewById(R.id.button_restore).performClick();
        idle();
        assertEquals(main.getString(R.string.mes_restore_alert), confirm());
        until(() -> new File(trips, "202403151030000.trk").exists() && !restore.findViewById(R.id.group_progress).isShown());
        assertArrayEquals(track, Files.readAllBytes(new File(trips, "202403151030000.trk").toPath()));

        // no backup left on Drive
        stored[0].delete();
        new File(stored[0].getPath().replace(".bin", ".properties")).delete();
        restore.findViewById(R.id.button_restore).performClick();
        idle();
        confirm();
        String noBackup = main.getString(R.string.mes_drive_sync_alert, -1);
        until(() -> noBackup.equals(message()));

        SideMenuView list = tapMenu(main, R.id.button_activity_list);
        assertEquals(1, find(list.currentView, FileListView.class).entryCount);
    }
}
