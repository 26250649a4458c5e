/*
 * Uploads ride data to remote services and posts messages to linked accounts, reporting progress
 * and failures to listeners in the same process through local broadcasts. Clients reach it through
 * the UploaderStub built in the constructor and returned by onBind, and the upload methods block
 * on network I/O and on the latch. The multi-step zip upload calls checkCancelled between network
 * steps; that method first waits on pendingLatch when one is set and then checks the cancelled
 * flag. authorizeStrava writes a fresh access token into the Accounts object that buildTripQuery
 * later reads. The static writeUploadBody and buildTripQuery stream request text through the
 * StringBuilder held in a TypedHandler payload.
 */
package com.fenmeno.cycling.service;

import app.broadcast.AndroidCompatHelper;
import app.util.TypedHandler;

import app.cycling.callback.DispatchReceiver;

import app.ble.ValueStore;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Base64;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.social.StravaApi;
import com.fenmeno.cycling.social.TrainingPeaksApi;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;

import app.shared.ValueHolder;

import app.oauth.builder.OAuthServiceBuilder;

import org.scribe.exceptions.OAuthException;

import org.scribe.model.Response;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import app.oauth.OAuthService;

import org.scribe.model.Verb;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.trip2.JobConfigProvider;

import app.broadcast.UploaderStub;
import app.broadcast.DispatchHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.trip.CommandDispatcher;

import app.core.MultiRoleHelper;

import app.core2.HttpClient;

import ble.protocol.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class UploaderService extends Service {
    /**
     * Only HTTP 202 Accepted is listed. uploadToTrainingPeaks passes this array to postRequest and
     * reports a null result as an "unknown" error.
     */
    public static final int[] acceptedCodes = new int[]{HttpURLConnection.HTTP_ACCEPTED};

    /**
     * Read by checkCancelled after any pending latch is released; once true, the next checkpoint
     * broadcasts "cancel" and makes the caller stop.
     */
    public boolean cancelled;
    /**
     * When non-null, checkCancelled blocks until this latch reaches zero and then clears it under
     * the service lock, so later checkpoints do not wait on it again.
     */
    public CountDownLatch pendingLatch;

    /**
     * Registered in onCreate for the cancel and latch actions and unregistered in onDestroy; it is
     * built with a reference to this service.
     */
    public final DispatchReceiver cancelReceiver =
            new DispatchReceiver(this, 8);

    /**
     * Returned from onBind. onDestroy detaches it from the service and sets this field to null, so
     * it is usable only between construction and destruction.
     */
    public UploaderStub binder;

    /**
     * attachInterface with the descriptor lets queryLocalInterface hand same-process callers the
     * stub object itself, and the back-reference lets the stub call into this service.
     */
    public UploaderService() {
        final UploaderStub stub = new UploaderStub();
        stub.attachInterface(stub, "com.fenmeno.cycling.service.IUploaderService");
        stub.service = this;
        binder = stub;
    }

    /**
     * Streams a JSON object with UploadClient, Filename, Title and Data fields into the
     * StringBuilder payload of activityTask. It calls flushBuffer after the header, after each
     * encoded chunk and after the closing brace, so the whole file is never held as one string.
     * Title carries the filename argument, while Filename is always data.fit. Keys and string
     * values go through JSONObject.quote, which escapes them. The Data value opens with a bare
     * quote because base64 output has no characters that JSON must escape.
     */
    public static void writeUploadBody(
            UploaderService service,
            TypedHandler activityTask,
            String filename,
            FileInputStream fileInputStream) throws IOException {
        final StringBuilder sb = (StringBuilder) activityTask.payload;
        sb.append("{");
        sb.append(JSONObject.quote("UploadClient"));
        sb.append(":");
        sb.append(JSONObject.quote(service.getString(R.string.client_name)));
        sb.append(",");
        sb.append(JSONObject.quote("Filename"));
        sb.append(":");
        sb.append(JSONObject.quote("data.fit"));
        sb.append(",");
        sb.append(JSONObject.quote("Title"));
        sb.append(":");
        sb.append(JSONObject.quote(filename));
        sb.append(",");
        sb.append(JSONObject.quote("Data"));
        sb.append(":");
        sb.append("\"");
        activityTask.flushBuffer();

        // If available() fails, it is treated as zero. The block is then empty, the first read
        // returns 0, and Data stays an empty string.
        int available;
        try {
            available = fileInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
            available = 0;
        }

        // The file is sent as base64 in chunks of at most 768 KiB.
        int unit = 3 * (256 << 10);
        // 256 << 10 is 262144, so the unit is 786432 bytes. Because that is a multiple of three,
        // full chunks encode without padding and consecutive chunks join into one valid base64
        // string. For example, 1,000,000 available bytes are read as 786432 and then 213568; the
        // next requested length is 0, read returns 0 and the loop ends.
        int readBytes = Math.min(available, unit);
        byte[] block = new byte[readBytes];
        while (true) {
            if (null != activityTask.target) {
                readBytes = fileInputStream.read(block, 0, readBytes);
            }
            if (0 < readBytes) {
                String base64 = Base64.encodeToString(block, 0, readBytes, Base64.NO_WRAP);
                sb.append(base64);
            } else {
                break;
            }
            // The remaining count shrinks by what was actually read, so a short read asks for the
            // rest on the next pass. The requested length never exceeds the block's first size.
            available -= readBytes;
            readBytes = Math.min(available, unit);
            activityTask.flushBuffer();
        }
        sb.append("\"").append("}");
        activityTask.flushBuffer();
    }

    // Counts the set bits of x.
    public static int bitCount(int x) {
        // Parallel count: each step adds neighbouring fields in place, doubling the field width
        // from 1 bit to 2, 4, 8, 16 and 32. For example, x = 11 (1011) becomes 0110 here, meaning
        // pair counts 1 and 2, and the next step gives 3. The masks drop the bits that the
        // sign-extending shift brings in, so negative input works too: -1 gives 32.
        x = (x & 0x55555555) + ((x >> 1) & 0x55555555);
        x = (x & 0x33333333) + ((x >> 2) & 0x33333333);
        x = (x & 0x0f0f0f0f) + ((x >> 4) & 0x0f0f0f0f);
        x = (x & 0x00ff00ff) + ((x >> 8) & 0x00ff00ff);
        x = (x & 0x0000ffff) + ((x >> 16) & 0x0000ffff);
        return x;
    }

    /**
     * An interrupt while waiting is printed and ignored, and the latch is still cleared. The
     * method returns true only when the cancelled flag is set, after broadcasting a "cancel" error
     * tagged with flags.
     */
    public final boolean checkCancelled(int flags) {
        final CountDownLatch latch = pendingLatch;
        if (null != latch) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                pendingLatch = null;
            }
        }

        if (cancelled) {
            sendError(flags, "cancel");
            return true;
        }
        return false;
    }

    /**
     * Appends a form-encoded query string to the StringBuilder payload and flushes it once. The
     * access token goes under the parameter name held in accounts.accessTokenField, and its value
     * is the stravaAccessToken that authorizeStrava sets. Uri.Builder percent-encodes every value,
     * including the multi-line description.
     */
    public static void buildTripQuery(
            TypedHandler activityTask,
            Accounts accounts,
            TripV3 trip_data,
            boolean is_imperial) throws IOException {
        final StringBuilder sb = (StringBuilder) activityTask.payload;

        final Uri.Builder builder = new Uri.Builder();
        final String timeString =
                DateFormat.format("yyyy-MM-ddTkk:mm:ssZ", trip_data.mStartTime).toString();

        builder.appendQueryParameter(accounts.accessTokenField, accounts.stravaAccessToken);
        builder.appendQueryParameter("name", trip_data.mName);
        builder.appendQueryParameter("elapsed_time", trip_data.mElapsedTime / 1000 + "");
        builder.appendQueryParameter("distance", trip_data.mDistance + "");
        builder.appendQueryParameter("start_date_local", timeString);
        builder.appendQueryParameter("type", "Ride");
        // Speeds are multiplied by 3600 and divided by 1000, or by 1609.344 metres per mile, which
        // turns metres per second into km/h or mph: 5.0 gives 18.00 km/h or 11.18 mph. Distance is
        // divided by the divisor alone, so 25000 gives 25.00 km or 15.53 mile. Math.max clamps
        // negative cadence, heart rate and power to 0. %5.2f pads to five characters and uses the
        // default locale's decimal separator.
        builder.appendQueryParameter("description",
                "Average Speed " + String.format("%5.2f",
                        trip_data.mSpeedAvr * 3600.0f / (is_imperial ? 1609.344f : 1000.0f)) + (is_imperial ? "mph" : "km/h") + "\n" +
                        "Max Speed " + String.format("%5.2f",
                        trip_data.mSpeedMax * 3600.0f / (is_imperial ? 1609.344f : 1000.0f)) + (is_imperial ? "mph" : "km/h") + "\n" +
                        "Average Cadence " + Math.max(trip_data.mCadenceAvr, 0) + "rpm\n" +
                        "Max Cadence " + Math.max(trip_data.mCadenceMax, 0) + "rpm\n" +
                        "Average HeartRate " + Math.max(trip_data.mHeartRateAvr, 0) + "bpm\n" +
                        "Max HeartRate " + Math.max(trip_data.mHeartRateMax, 0) + "bpm\n" +
                        "Average Power " + Math.max(trip_data.mPowerAvr, 0) + "watt\n" +
                        "Max Power " + Math.max(trip_data.mPowerMax, 0) + "watt\n" +
                        "Distance " + String.format("%5.2f",
                        trip_data.mDistance / (is_imperial ? 1609.344f : 1000.0f)) + (is_imperial ? "mile" : "km")
        );

        sb.append(builder.build().getEncodedQuery());
        activityTask.flushBuffer();
    }


    /**
     * Sent with LocalBroadcastManager, so only receivers in this process see it; they read total,
     * index and flag from the extras.
     */
    public final void sendProgress(int total, int index, int flag) {
        final Intent intent = new Intent("ACTION_UPLOADER_SERVICE_PROGRESS");
        intent.putExtra("total", total);
        intent.putExtra("index", index);
        intent.putExtra("flag", flag);
        LocalBroadcastManager.getInstance(UploaderService.this).sendBroadcast(intent);
    }

    /**
     * Failures are reported with result set to ERROR, the reason under errorCode and the caller's
     * id under flags. The reasons sent in this class are cancel, unknown, login, access, upload
     * and timeout.
     */
    public final void sendError(int id, String message) {
        final Intent intent = new Intent("ACTION_UPLOADER_SERVICE_RESULT");
        intent.putExtra("result", "ERROR");
        intent.putExtra("errorCode", message);
        intent.putExtra("flags", id);
        LocalBroadcastManager.getInstance(UploaderService.this).sendBroadcast(intent);
    }

    /**
     * Signs a POST to the status update endpoint with the user's stored token and secret, joining
     * text and text2 with one space. Success follows response.isSuccessful(). An OAuthException or
     * a non-success reply sends "unknown" tagged with errorId before the method returns false.
     */
    public final boolean postToTwitter(Accounts user, String text, String text2, int errorId) {
        boolean success = false;
        final OAuthService authService = new OAuthServiceBuilder()
                .provider(TwitterApi.class)
                .apiKey(user.twitterApiKey)
                .apiSecret(user.twitterApiSecret)
                .build();

        final Token token = new Token(user.twitterToken, user.twitterTokenSecret);
        final String url = "https://api.twitter.com/1.1/statuses/update.json";

        try {
            final OAuthRequest request = new OAuthRequest(Verb.POST, url);
            request.addBodyParameter("status", text + " " + text2);
            authService.signRequest(token, request);

            final Response response = request.send();
            response.getCode();
            success = response.isSuccessful();
        } catch (OAuthException e) {
            e.printStackTrace();
        }

        if (!success) {
            sendError(errorId, "unknown");
        }
        return success;
    }

    /**
     * Same flow as postToTwitter, but it posts the message field to the feed endpoint with a token
     * whose secret is empty.
     */
    public final boolean postToFacebook(Accounts user, String text, String text2, int errorId) {
        boolean success = false;
        final OAuthService authService = new OAuthServiceBuilder()
                .provider(FacebookApi.class)
                .apiKey("hoge")
                .apiSecret("hoge")
                .build();

        final Token token = new Token(user.facebookToken, "");
        final String url = "https://graph.facebook.com/me/feed";

        try {
            final OAuthRequest request = new OAuthRequest(Verb.POST, url);
            request.addBodyParameter("message", text + " " + text2);
            authService.signRequest(token, request);

            final Response response = request.send();
            response.getCode();
            success = response.isSuccessful();
        } catch (OAuthException e) {
            e.printStackTrace();
        }

        if (!success) {
            sendError(errorId, "unknown");
        }
        return success;
    }

    /**
     * Trades the stored refresh token for an access token and writes that into
     * user.stravaAccessToken. When the raw JSON reply holds a refresh token different from the
     * stored one, the new value is broadcast under ACTION_PACKET_XML in the xml extra; the stored
     * field is not changed here. A JSON parse failure only skips that broadcast. An OAuthException
     * returns false without any error broadcast, unlike the upload and post methods.
     */
    public final boolean authorizeStrava(Accounts user) {
        boolean success = false;
        final OAuthService authService = new OAuthServiceBuilder()
                .provider(StravaApi.class)
                .apiKey(user.stravaApiKey)
                .apiSecret(user.stravaApiSecret)
                .build();

        final Token token = new Token(user.stravaRefreshToken, "");
        try {
            final Token accessToken = authService.getAccessToken(token, null);
            try {
                String refresh_token = new JSONObject(accessToken.getRawResponse())
                        .getString("refresh_token");
                if (!user.stravaRefreshToken.equals(refresh_token)) {
                    final Intent intent = new Intent("ACTION_PACKET_XML");
                    intent.putExtra("xml", refresh_token);
                    LocalBroadcastManager.getInstance(UploaderService.this).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            user.stravaAccessToken = accessToken.getToken();
            success = true;
        } catch (OAuthException e) {
            // authorization failed
        }
        return success;
    }

    /**
     * Opens the given file, or the app-private data.fit when file is null. It then exchanges the
     * refresh token for an access token and posts to the v3/file endpoint with a Bearer header,
     * building the body through MultiRoleHelper from activityTask, filename and the stream. Every
     * return path after the open closes the stream. A failure to authorize or connect, or a null
     * response, sends "unknown" tagged with errorId.
     */
    public final boolean uploadToTrainingPeaks(
            File file,
            Accounts user,
            String filename,
            int errorId) {
        FileInputStream fileInputStream = null;
        try {
            if (null != file) {
                fileInputStream = new FileInputStream(file);
            } else {
                fileInputStream = UploaderService.this.openFileInput("data.fit");
            }
        } catch (IOException e) {
            // the stream stays null
        }

        final OAuthService authService = new OAuthServiceBuilder()
                .provider(TrainingPeaksApi.class)
                .apiKey(user.trainingPeaksApiKey)
                .apiSecret(user.trainingPeaksApiSecret)
                .build();

        final Token token = new Token(user.trainingPeaksRefreshToken, "");

        Token accessToken;
        try {
            accessToken = authService.getAccessToken(token, null);
        } catch (OAuthException e) {
            AndroidCompatHelper.closeQuietly(fileInputStream);
            sendError(errorId, "unknown");
            return false;
        }

        final HttpClient client = new HttpClient();
        try {
            client.openConnection(ApiEndpoints.TRAINING_PEAKS_API_ROOT + "v3/file");
        } catch (Exception e) {
            AndroidCompatHelper.closeQuietly(fileInputStream);
            sendError(errorId, "unknown");
            return false;
        }
        // The header is set after openConnection and before postRequest, because HttpURLConnection
        // accepts request properties only before the connection is used.
        final String string =
                "Bearer " + accessToken.getToken();
        ((HttpURLConnection) client.connection).setRequestProperty("Authorization", string);

        final TypedHandler activityTask = new TypedHandler(6);
        final String payload =
                client.postRequest("application/json; charset=utf-8",
                        acceptedCodes,
                        new MultiRoleHelper(activityTask, filename, fileInputStream, UploaderService.this, 14));
        AndroidCompatHelper.closeQuietly(fileInputStream);

        if (null == payload) {
            sendError(errorId, "unknown");
            return false;
        }

        return true;
    }

    /**
     * The stream is first zipped into the private file data.zip as the entry data.xml. The login,
     * upload_acceptance and upload actions are then posted in that order through one helper, with
     * cancellation checkpoints after zipping, after login and after acceptance. The login session
     * value feeds the acceptance request, and the acceptance KeyValue names the upload. On success
     * the trip sequence from the final reply goes into result.value; each false return is preceded
     * by an error broadcast with id 0.
     */
    public final boolean uploadToSyncFit(
            FileInputStream fileInputStream,
            Accounts accounts,
            boolean isShare,
            ValueHolder result) {
        String oldRoot = ApiEndpoints.SYNC_ALTERNATE_ROOT;
        String newRoot = ApiEndpoints.SYNC_UPLOAD_URL;
        final FileInputStream dataStream = fileInputStream;
        try {
            dataStream.available();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        // Data is copied in 1 KiB reads until read returns -1. The finally block closes the input
        // and the zip again whatever happens. An IOException during the copy is only printed, and
        // the method goes on to the login step.
        byte[] buffer = new byte[(1 << 10)];
        ZipOutputStream zipOut = null;
        try {
            final FileOutputStream fileOutputStream = openFileOutput("data.zip", 0);
            zipOut = new ZipOutputStream(fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AndroidCompatHelper.closeQuietly(dataStream);
            sendError(0, "unknown");
            return false;
        }
        try {
            zipOut.putNextEntry(new ZipEntry("data.xml"));
            while (true) {
                int read = dataStream.read(buffer);
                if (read == -1) {
                    break;
                }
                zipOut.write(buffer, 0, read);
            }
            dataStream.close();
            zipOut.closeEntry();
            zipOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            AndroidCompatHelper.closeQuietly(dataStream);
            AndroidCompatHelper.closeQuietly(zipOut);
        }
        if (checkCancelled(0)) {
            return false;
        }
        String loginValue = "";
        final MultiRoleHelper helper = new MultiRoleHelper(15);
        // The request is only sent when the connection could be opened.
        boolean connected = true;
        try {
            String v = newRoot;
            // When useAlternateServer is set, the fixed upload prefix in the URL is replaced by
            // SYNC_ALTERNATE_ROOT; the same substitution is repeated before each of the three
            // requests.
            if (accounts.useAlternateServer) {
                v = v.replace("https://upload-server.example/", oldRoot);
            }
            helper.openConnection(30000, new StringBuilder()
                    .append(v)
                    .append("?act=login")
                    .toString());
        } catch (Exception e) {
            connected = false;
        }

        // Login posts the id, password and keep_flag 1 as multipart fields, taking the field names
        // from accounts. disconnect follows so the helper can open the next URL.
        if (connected) {
            helper.clearParts();
            helper.addPart(accounts.loginIdField, accounts.loginId, null);
            helper.addPart(accounts.passwordField, accounts.password, null);
            helper.addPart("keep_flag", "1", null);
            loginValue = helper.postMultipart(false, new JobConfigProvider(6));
            helper.disconnect();
        }
        if (checkCancelled(0)) {
            return false;
        }
        if (loginValue == null) {
            sendError(0, "login");
            return false;
        }
        String payload = "";
        // Each parse clears the entries and registers with put the tag names to read back;
        // parseXml fills them from the reply, and get returns them.
        final ValueStore localStore = new ValueStore();
        localStore.entries.clear();
        localStore.put("ServerStatus");
        localStore.put(accounts.sessionTag);
        localStore.parseXml(loginValue);
        if (!localStore.get("ServerStatus").equals("success")) {
            sendError(0, "login");
            return false;
        }
        // The session tag value from the login reply becomes the session field of the acceptance
        // request.
        String sessionValue = localStore.get(accounts.sessionTag);
        connected = true;
        try {
            String v = newRoot;
            if (accounts.useAlternateServer) {
                v = v.replace("https://upload-server.example/", oldRoot);
            }
            helper.openConnection(30000, new StringBuilder()
                    .append(v)
                    .append("?act=upload_acceptance")
                    .toString());
        } catch (Exception e3) {
            connected = false;
        }
        if (connected) {
            helper.clearParts();
            helper.addPart(accounts.sessionField, sessionValue, null);
            helper.addPart("trip_count", "1", null);
            payload = helper.postMultipart(false, new JobConfigProvider(7));
            helper.disconnect();
        }

        if (checkCancelled(0)) {
            return false;
        }
        if (payload == null) {
            sendError(0, "login");
            return false;
        }
        // The acceptance reply must have ServerStatus success, otherwise "access" is reported. Its
        // KeyValue is later sent as the upload's key field.
        localStore.entries.clear();
        localStore.put("ServerStatus");
        String maxFileSizeString = "MaxFileSize";
        localStore.put("KeyValue");
        localStore.put(maxFileSizeString);
        localStore.parseXml(payload);
        if (!localStore.get("ServerStatus").equals("success")) {
            sendError(0, "access");
            return false;
        } else {
            localStore.get(maxFileSizeString);
        }

        // Upload the zipped data; the upload is abandoned when data.zip cannot be opened.
        FileInputStream dataInputStream = dataStream;
        try {
            dataInputStream = UploaderService.this.openFileInput("data.zip");
            dataInputStream.available();
        } catch (FileNotFoundException e4) {
            e4.printStackTrace();
            dataInputStream = dataStream;
            sendError(0, "unknown");
            return false;
        } catch (IOException e5) {
            e5.printStackTrace();
        }
        SystemClock.elapsedRealtime();
        String baseFileName = localStore.get("KeyValue");

        // The handler's payload receives the upload reply, and its owner marks a failure cause;
        // both start null. The same handler is also given to the CommandDispatcher, and a failure
        // to open the connection sets owner to "url".
        final DispatchHandler handler = new DispatchHandler(6, (byte) 0);
        handler.payload = null;
        handler.owner = null;

        connected = true;
        try {
            String fullUrl = newRoot;
            boolean useOldRoot = accounts.useAlternateServer;
            if (useOldRoot) {
                fullUrl = fullUrl.replace("https://upload-server.example/", oldRoot);
            }
            // The upload passes 60000 as the first argument, twice the 30000 used for the login
            // and acceptance requests.
            helper.openConnection(60000, new StringBuilder()
                    .append(fullUrl)
                    .append("?act=upload")
                    .toString());
        } catch (Exception e7) {
            handler.owner = "url";
            connected = false;
        }
        if (connected) {
            helper.clearParts();
            helper.addPart("end_flag", "1", null);
            helper.addPart(accounts.keyValueField, baseFileName, null);
            // The zipped stream is attached as the file part named data.zip. The share flag is "1"
            // only when isShare is true.
            helper.addPart("log_data", "data.zip", dataInputStream);
            helper.addPart("sns_share_flag", !isShare ? "0" : "1", null);

            String responseString2 = helper.postMultipart(false,
                    new CommandDispatcher(this, handler, 11));
            helper.disconnect();
            handler.payload = responseString2;
        }
        AndroidCompatHelper.closeQuietly(dataInputStream);

        final String responseString = (String) handler.payload;
        // Success needs ServerStatus exactly "finish" and a non-empty TripSeq; anything else
        // reports "upload". For example, a reply with ServerStatus finish and TripSeq 42 stores
        // "42" in result.value.
        if (null != responseString) {
            SystemClock.elapsedRealtime();
            localStore.entries.clear();
            localStore.put("ServerStatus");
            localStore.put("TripSeq");
            localStore.parseXml(responseString);
            String statusString = localStore.get("ServerStatus");
            String tripString = localStore.get("TripSeq");
            if (statusString == null || !statusString.equals("finish")) {
                sendError(0, "upload");
                return false;
            } else if (tripString == null || tripString.isEmpty()) {
                sendError(0, "upload");

                return false;
            } else {
                result.value = tripString;
                return true;
            }
        } else {
            // With no reply, an owner of "SocketTimeoutException" is reported as "timeout";
            // anything else, including "url" or null, is reported as "unknown".
            if ("SocketTimeoutException".equals(handler.owner)) {
                sendError(0, "timeout");
            } else {
                sendError(0, "unknown");
            }
            return false;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The receiver is registered with LocalBroadcastManager, so only cancel and latch broadcasts
     * sent inside this process reach it.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPLOADER_SERVICE_CANCEL");
        filter.addAction("ACTION_UPLOADER_SERVICE_LATCH");
        LocalBroadcastManager.getInstance(UploaderService.this).registerReceiver(cancelReceiver, filter);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed while started,
     * passing a null intent; this method does no work itself.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Teardown order: stop receiving broadcasts, cut the stub's link to this service and its
     * interface, then notify the death recipient registered on the stub, if any, and clear the
     * binder last.
     */
    @Override
    public final void onDestroy() {
        LocalBroadcastManager.getInstance(UploaderService.this).unregisterReceiver(cancelReceiver);

        final UploaderStub stub = binder;
        stub.service = null;
        stub.attachInterface(null, null);
        final IBinder.DeathRecipient deathRecipient = stub.deathRecipient;
        if (null != deathRecipient) {
            deathRecipient.binderDied();
        }
        binder = null;

        super.onDestroy();
    }
}
