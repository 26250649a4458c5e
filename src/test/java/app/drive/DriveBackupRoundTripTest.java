package app.drive;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import app.trip2.BackupLoader;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import app.trip2.DeviceController;
import app.trip2.FitEncoder;
import app.trip2.FitReader;
import app.trip2.TripFileStore;
import app.util.Pair2;

import com.fenmeno.cycling.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The backup's restore checks (the whole job runs in com.fenmeno.cycling.DriveBackupTest): a file that is
 * no backup, a backup of another Google account and a damaged one are each refused with their code.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupRoundTripTest {

    private Context context;
    private DeviceController controller;
    private File trips;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TripFileStore.INSTANCE.activity = activity;
        context = RuntimeEnvironment.getApplication();
        controller = new DeviceController(context, null, null, null);
        controller.context2 = context;
        // A phone where the rider signed in to Google: the sign-in library's own saved account.
        String account = "{\"id\":\"104\",\"email\":\"rider@example.com\",\"obfuscatedIdentifier\":\"o104\","
                + "\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"grantedScopes\":[]}";
        context.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "104").putString("googleSignInAccount:104", account).commit();
        DriveBackupManager.instance.account = GoogleSignIn.getLastSignedInAccount(context);
        trips = new File(activity.getFilesDir(), "trips");
        trips.mkdirs();
        Files.write(new File(trips, "20240301080000.trp").toPath(), pattern(3000));
        Files.write(new File(trips, "20240301080000.trk").toPath(), pattern(37));
    }

    /** Data that doesn't compress, so the backup spans several 1 KiB blocks. */
    private static byte[] pattern(int n) {
        byte[] data = new byte[n];
        new java.util.Random(n).nextBytes(data);
        return data;
    }

    /** The upload body for the zip, as BackupRestoreView's ACTION_PACKET_BACKUP_ZIP starts it. */
    private byte[] upload() throws Exception {
        Pair2 zip = (Pair2) new BackupLoader(controller, context, 0).loadData(null);
        File file = new File((String) zip.first);
        FitReader reader = new FitReader(controller, DriveBackupManager.instance, file, (Long) zip.second,
                new BufferedInputStream(new FileInputStream(file)));
        long size = 64 + (file.length() + 15L & ~0xfL);
        DriveUploadTask task = new DriveUploadTask(DriveBackupManager.instance, context, size, reader);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new EncryptedFileContent(task, size, new byte[1024]).writeTo(body);
        assertEquals(size, body.size());
        return body.toByteArray();
    }

    /** The restore as DriveDownloadTask runs it; returns FitEncoder.checkStatus. */
    private int download(byte[] body, String userId) throws Exception {
        File zip = new File(context.getFilesDir(), "backup.zip");
        FitEncoder encoder = new FitEncoder(controller, userId, new BufferedOutputStream(new FileOutputStream(zip)));
        DriveBackupManager.decryptStream(DriveBackupManager.instance, new ByteArrayInputStream(body), encoder, new byte[1024]);
        encoder.finish();
        return encoder.checkStatus();
    }

    @Test
    public void restoreRejectsForeignAndDamagedFiles() throws Exception {
        byte[] body = upload();
        // Not a backup at all: no header.
        assertEquals(1, download(new byte[body.length], "104"));
        // A backup made under another Google account.
        assertEquals(2, download(body, "105"));
        // One payload byte changed in transit: the hash no longer matches.
        byte[] damaged = body.clone();
        damaged[2500] ^= 1;
        assertEquals(3, download(damaged, "104"));
    }
}
