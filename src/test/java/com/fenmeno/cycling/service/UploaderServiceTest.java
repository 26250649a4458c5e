package com.fenmeno.cycling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.After;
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
import ble.protocol.ApiEndpoints;

/**
 * The upload page's call (J52): a saved ride handed to the uploader service's binder with the
 * destination flags, uploaded to stand-in servers on this machine (J53 vendor cloud, J54 Strava,
 * J55 TrainingPeaks), with the result broadcast the page listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderServiceTest {

    private HttpServer server;
    private final Map<String, byte[]> received = new ConcurrentHashMap<>();
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ServiceController<UploaderService> controller;
    private UploaderService2 binder;
    private String tripPath;

    @Before
    public void setUp() throws Exception {
        // The endpoints named by the settings file; the server takes their port.
        int port = URI.create(ApiEndpoints.SYNC_UPLOAD_URL).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().getPath()
                    + (exchange.getRequestURI().getQuery() != null ? "?" + exchange.getRequestURI().getQuery() : "");
            received.put(key, exchange.getRequestBody().readAllBytes());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null) headers.put(key, auth);
            int code = 200;
            String body;
            if (key.endsWith("oauth/token")) {
                body = "{\"access_token\":\"AT1\",\"refresh_token\":\"RT0\",\"token_type\":\"Bearer\"}";
            } else if (key.endsWith("act=login")) {
                body = "<r><ServerStatus>success</ServerStatus><Session>S42</Session></r>";
            } else if (key.endsWith("act=upload_acceptance")) {
                body = "<r><ServerStatus>success</ServerStatus><KeyValue>K7</KeyValue><MaxFileSize>100</MaxFileSize></r>";
            } else if (key.endsWith("act=upload")) {
                body = "<r><ServerStatus>finish</ServerStatus><TripSeq>1234</TripSeq></r>";
            } else if (key.endsWith("/activities")) {
                code = 201;
                body = "{\"id\":1}";
            } else if (key.endsWith("/v3/file")) {
                code = 202;
                body = "{}";
            } else {
                code = 404;
                body = "";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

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

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Accounts accounts() {
        Accounts accounts = new Accounts();
        accounts.loginIdField = "login_id";
        accounts.loginId = "rider";
        accounts.passwordField = "password";
        accounts.password = "secret";
        accounts.sessionTag = "Session";
        accounts.sessionField = "session_id";
        accounts.keyValueField = "key_value";
        accounts.accessTokenField = "access_token";
        accounts.stravaApiKey = "sk";
        accounts.stravaApiSecret = "ss";
        accounts.stravaRefreshToken = "RT0";
        accounts.trainingPeaksApiKey = "tk";
        accounts.trainingPeaksApiSecret = "ts";
        accounts.trainingPeaksRefreshToken = "TR0";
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
        throw new AssertionError("no result; server saw " + received.keySet());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void vendorCloudUploadSendsZippedRideAndReportsOk() throws Exception {
        Intent result = upload(1);
        assertEquals(result.getStringExtra("errorCode") + " " + received.keySet(), "OK", result.getStringExtra("result"));
        assertEquals(1, result.getIntExtra("flags", -1));
        assertEquals("ACTION_UPLOADER_SERVICE_PROGRESS", broadcasts.get(0).getAction());
        assertEquals(1, broadcasts.get(0).getIntExtra("flag", 0));

        String login = text(received.get("/sync/?act=login"));
        assertTrue(login, login.contains("rider") && login.contains("secret"));
        assertTrue(text(received.get("/sync/?act=upload_acceptance")).contains("S42"));
        byte[] upload = received.get("/sync/?act=upload");
        String part = text(upload);
        assertTrue(part.contains("K7") && part.contains("log_data"));
        // The multipart holds the zip whose data.xml carries the ride.
        int zipStart = part.indexOf("PK\u0003\u0004");
        assertTrue(zipStart > 0);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload, zipStart, upload.length - zipStart))) {
            assertEquals("data.xml", zip.getNextEntry().getName());
            String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Morning ride"));
        }
    }

    @Test
    public void stravaUploadRefreshesTokenAndPostsActivity() throws Exception {
        Intent result = upload(2);
        assertEquals(result.getStringExtra("errorCode") + " " + received.keySet(), "OK", result.getStringExtra("result"));
        assertEquals(2, result.getIntExtra("flags", -1));
        assertTrue(text(received.get("/strava/oauth/token")).contains("RT0"));
        String form = text(received.get("/strava/api/v3/activities"));
        assertTrue(form, form.contains("access_token=AT1") && form.contains("name=Morning%20ride")
                && form.contains("elapsed_time=3600"));
    }

    @Test
    public void trainingPeaksUploadSendsFitAsBase64WithBearerToken() throws Exception {
        Intent result = upload(4);
        assertEquals(result.getStringExtra("errorCode") + " " + received.keySet(), "OK", result.getStringExtra("result"));
        assertEquals(4, result.getIntExtra("flags", -1));
        assertEquals("Bearer AT1", headers.get("/trainingpeaks/api/v3/file"));
        org.json.JSONObject body = new org.json.JSONObject(text(received.get("/trainingpeaks/api/v3/file")));
        assertEquals("data.fit", body.getString("Filename"));
        assertEquals("Morning ride", body.getString("Title"));
        byte[] fit = Base64.decode(body.getString("Data"), Base64.DEFAULT);
        byte[] saved = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.fit").toPath());
        assertTrue(fit.length > 12);
        assertEquals(new String(saved, StandardCharsets.ISO_8859_1), new String(fit, StandardCharsets.ISO_8859_1));
        assertEquals(".FIT", new String(fit, 8, 4, StandardCharsets.US_ASCII));
    }
}
