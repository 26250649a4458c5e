package com.fenmeno.cycling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

import app.broadcast.UploaderService2;
import app.crash.CrashHandler;
import standin.WebStandIn;

/**
 * The upload page's call: a saved ride handed to the uploader service's binder with the
 * destination flags, uploaded to the web stand-in (standin.WebStandIn: vendor cloud), with the
 * result broadcast the page listens for. Strava and TrainingPeaks run from the pages (AccountUploadTest).
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderServiceTest {

    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ServiceController<UploaderService> controller;
    private UploaderService2 binder;
    private String tripPath;

    @Before
    public void setUp() throws Exception {
        WebStandIn.start();

        Application app = RuntimeEnvironment.getApplication();
        // Set at the app's start (MainActivity), as the error log of a failed request needs it.
        CrashHandler.appContext = app;
        CrashHandler.packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        TripV3 trip = new TripV3();
        trip.mName = "Morning ride";
        trip.mStartTime = 1_600_000_000_000L;
        trip.mElapsedTime = 3_600_000;
        trip.mDistance = 30000f;
        trip.mSpeedAvr = 8.3f;
        trip.mSpeedMax = 14f;
        File file = new File(app.getFilesDir(), "ride.trp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(trip);
        }
        tripPath = file.getPath();

        controller = Robolectric.buildService(UploaderService.class).create();
        binder = (UploaderService2) controller.get().onBind(new Intent(app, UploaderService.class));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("ACTION_UPLOADER_SERVICE_RESULT"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("ACTION_UPLOADER_SERVICE_PROGRESS"));
    }

    private Accounts accounts() {
        Accounts accounts = new Accounts();
        accounts.loginIdField = "login_id";
        accounts.loginId = "rider@example.com";
        accounts.passwordField = "password";
        accounts.password = "pa55";
        accounts.sessionTag = "Session";
        // the field names that the native library's stand-in gives the app (getTag 3, 4 and 6)
        accounts.sessionField = WebStandIn.TAGS.getProperty("tag.3");
        accounts.keyValueField = WebStandIn.TAGS.getProperty("tag.4");
        accounts.accessTokenField = WebStandIn.TAGS.getProperty("tag.6");
        // the stand-in's clients (stubs/server/clients.txt) and earlier sign-ins (grants.txt)
        accounts.stravaApiKey = "local-strava-client";
        accounts.stravaApiSecret = "local-strava-secret";
        accounts.stravaRefreshToken = "strava-refresh-1";
        accounts.trainingPeaksApiKey = "local-tp-client";
        accounts.trainingPeaksApiSecret = "local-tp-secret";
        accounts.trainingPeaksRefreshToken = "tp-refresh-1";
        return accounts;
    }

    /** Runs the upload as the upload page asks for it and waits for the result broadcast. */
    private Intent upload(int flags) throws Exception {
        binder.uploadActivity(tripPath, accounts(), flags, null, false, 0);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals("ACTION_UPLOADER_SERVICE_RESULT")) return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result");
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void vendorCloudUploadSendsZippedRideAndReportsOk() throws Exception {
        Intent result = upload(1);
        assertEquals(result.getStringExtra("errorCode"), "OK", result.getStringExtra("result"));
        assertEquals(1, result.getIntExtra("flags", -1));
        assertEquals("ACTION_UPLOADER_SERVICE_PROGRESS", broadcasts.get(0).getAction());
        assertEquals(1, broadcasts.get(0).getIntExtra("flag", 0));

        // The stand-in checked the login, the session and the key, and stored the zip whose data.xml carries the ride.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(WebStandIn.lastStored("vendor")))) {
            assertEquals("data.xml", zip.getNextEntry().getName());
            String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Morning ride"));
        }
    }
}
