/*
 * Collects static helpers that other code calls directly, grouped around a few flows. These are a
 * two-step FIT upload (get a key, then post the file as multipart with that key), the Strava OAuth
 * token exchange and profile lookup, SNS push-topic registration driven by a Firebase instance ID
 * token, and contact lookup by phone or email. The rest are parcel, intent, drawable, font-file
 * and date-pattern shims that branch on Build.VERSION.SDK_INT. Shared state is limited to the
 * public static fields: configuration strings read by login, the Strava calls and
 * fetchUserFullName, and the reflection caches for drawable layout direction. Parcel and
 * preference helpers come in pairs (writeParcelable with readParcelable, putBytesPref with
 * loadBytesPref) whose formats must stay in step. As an abstract CustomTabsCallback, an instance
 * also forwards every custom-tab navigation event to the subclass's onRequestFailed.
 */
package app.broadcast;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.social.StravaApi;
import com.fenmeno.cycling.type.Accounts;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.graphics.PathParser;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.core.provider.FontsContractCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.browser.customtabs.CustomTabsCallback;

import app.util.TypedHandler;
import app.core.MultiRoleHelper;
import app.core2.HttpClient;
import app.core2.ContactFilter;
import app.cycling.core.ResultHolder;
import app.cycling.core.AccountQuery;
import app.trip2.JobConfigProvider;
import app.crash.FileBrowserDialog;
import app.xml.TagValueParser;
import org.scribe.model.Verifier;
import org.scribe.model.Token;
import app.oauth.OAuthService;
import app.oauth.builder.OAuthServiceBuilder;
import org.scribe.exceptions.OAuthException;
import ble.protocol.ApiEndpoints;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Static utility methods for Android compatibility / media / networking
public abstract class AndroidCompatHelper extends CustomTabsCallback {
    /**
     * Part name for the login id in login's multipart body; it must be set before login runs,
     * since addPart receives it as the field name.
     */
    public static String emailFormKey;
    /**
     * Part name for the password in login's multipart body, with the same requirement as
     * emailFormKey.
     */
    public static String passwordFormKey;
    /**
     * Extra tag registered with the reply parser in login; only the ServerStatus tag decides
     * login's result.
     */
    public static String responseKey;
    public static String mailKey;
    public static String serverBaseUrl;
    public static String userIdKey;
    /**
     * Concatenated between athleteUrl and the id in fetchUserFullName with no separator added, so
     * it must carry any delimiters the endpoint needs.
     */
    public static String accessToken;
    /**
     * Strava OAuth client key, read each time fetchStravaAccessToken or getStravaAuthorizationUrl
     * builds a service; it must be set before either call.
     */
    public static String apiKey;
    public static String apiSecret;
    public static String eventKey;
    public static String fileKey;
    /**
     * Flags argument that writeParcelable passes to Parcelable.writeToParcel.
     */
    public static final int NO_FLAGS = 0;
    /**
     * Reflective handle for Drawable.setLayoutDirection, looked up at most once on pre-23
     * platforms and reset to null after a failed invoke, so later calls return false without
     * retrying.
     */
    public static Method setLayoutDirectionMethod;
    /**
     * Set after the first lookup attempt whether or not the method was found, so a missing method
     * is never searched for again.
     */
    public static boolean setLayoutDirectionMethodFetched;
    /**
     * Reflective handle for Drawable.getLayoutDirection, cached and reset the same way as
     * setLayoutDirectionMethod.
     */
    public static Method getLayoutDirectionMethod;
    public static boolean getLayoutDirectionMethodFetched;

    public AndroidCompatHelper() {
        new ConcurrentHashMap<>();
    }

    public AndroidCompatHelper(int i) {
    }

    /**
     * Every path reports through resultId.set(httpCode, status, message): status -1 with a short
     * text for connection or file failures, otherwise the server's status and error text. Step one
     * posts to fitKeyUrl and expects JSON with status and key. Step two posts that key and the
     * file as multipart to fitUploadUrl. In sandbox mode both URLs have their sync prefix replaced
     * by sandboxBaseUrl.
     */
    @SuppressWarnings("FutureReturnValueIgnored")
    public static void uploadFitFile(Context ctx, Accounts accounts, String fitFile, AccountQuery resultId) {
        HttpClient connection = new HttpClient();
        // Stays 0 if openConnection throws, so that failure is reported with HTTP code 0.
        int response_code = 0;
        try {
            boolean sandbox = accounts.isSandbox;
            connection.openConnection(sandbox ? ApiEndpoints.fitKeyUrl.replace("https://sync.example/", ApiEndpoints.sandboxBaseUrl) : ApiEndpoints.fitKeyUrl);
        } catch (Exception e) {
            resultId.set(response_code, -1, "connection error.");
            return;
        }
        TypedHandler note = new TypedHandler(6);
        DispatchHandler UploadFinishHandler = new DispatchHandler(note, ctx, accounts);

        // The body is read first, then getResponseCode is taken from the same connection; an
        // IOException there leaves response_code at 0, which falls to the default branch below.
        String responseBody = connection.postRequest("application/x-www-form-urlencoded", HttpClient.successCodes, UploadFinishHandler);
        int status_code = -1;
        Object code_obj = null;
        try {
            response_code = ((HttpURLConnection) connection.connection).getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((HttpURLConnection) connection.connection).disconnect();
        // Clearing the field after the disconnect keeps this client from holding the closed
        // connection.
        connection.connection = null;
        String pushToken = null;
        // Only 200 and 201 go on to the upload; any other code is reported with status -1 and an
        // empty message.
        switch (response_code) {
            case 200:
            case 201:
                // step2
                String bodyStr = responseBody;
                try {
                    JSONObject job = new JSONObject(bodyStr);
                    // A body that is not JSON, or that lacks status, throws before status_code
                    // changes, so it stays -1 and is reported with a null message.
                    status_code = job.getInt("status");
                    // Status 0 carries the upload key; any other status carries an error text
                    // instead, and the method stops after reporting it.
                    if (status_code == 0) {
                        pushToken = job.getString("key");
                    } else {
                        code_obj = job.getString("error");
                    }
                } catch (JSONException ignored) {}
                if (status_code != 0) {
                    resultId.set(response_code, status_code, (String) code_obj);
                    return;
                }
                break;
            default:
                resultId.set(response_code, -1, "");
                return;
        }
        MultiRoleHelper multi_part = new MultiRoleHelper(15);
        try {
            boolean sandbox = accounts.isSandbox;
            multi_part.openConnection(60000, sandbox ? ApiEndpoints.fitUploadUrl.replace("https://sync.example/", ApiEndpoints.sandboxBaseUrl) : ApiEndpoints.fitUploadUrl);
        } catch (Exception e) {
            // From here on, connection and file failures report HTTP code 0 instead of the key
            // request's code.
            resultId.set(0, -1, "connection error.");
            return;
        }
        FileInputStream inStr;
        try {
            inStr = new FileInputStream(fitFile);
        } catch (FileNotFoundException e) {
            // The multipart connection is already open, so it is disconnected before returning on
            // a missing file.
            multi_part.disconnect();
            resultId.set(0, -1, "file not found.");
            return;
        }
        // Parts are cleared first, then the key from step one and the file are added; the file is
        // sent under the fixed name data.fit whatever fitFile is called.
        multi_part.clearParts();
        multi_part.addPart("key", pushToken, null);
        multi_part.addPart("file[]", "data.fit", inStr);

        String RSABackend = multi_part.postMultipart(false, new JobConfigProvider(8));
        // inStr stays open until postMultipart has returned and is closed here whatever the
        // result.
        try {
            inStr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        multi_part.disconnect();
        status_code = -1;
        code_obj = null;
        if (RSABackend != null) {
            try {
                JSONObject job = new JSONObject(RSABackend);

                status_code = job.getInt("status");
                if (status_code != 0) {
                    code_obj = job.getString("error");
                }
            } catch (JSONException ignored) {}
            // response_code is still the code of the key request, since the multipart call's HTTP
            // code is never read; the status and error come from the upload reply.
            resultId.set(response_code, status_code, (String) code_obj);
        } else {
            resultId.set(response_code, -1, "unknown error.");
        }
        return;
    }

    public static void appendAccountParams(TypedHandler com, Accounts account)
            throws IOException {
        StringBuilder queryString = (StringBuilder) com.payload;

        Uri.Builder appender = new Uri.Builder();
        appender.appendQueryParameter("mail_address", account.mailAddress);
        appender.appendQueryParameter(account.credentialName, account.credential);
        queryString.append(appender.build().getEncodedQuery());
        com.flushBuffer();
        return;
    }

    /**
     * Exchanges an authorization code for a Strava token. Returns null when getAccessToken throws
     * OAuthException.
     */
    public static Token fetchStravaAccessToken(String code) {
        // A new service is built on every call, so the current apiKey and apiSecret are always the
        // ones used.
        OAuthService oAuthService = new OAuthServiceBuilder().provider(StravaApi.class).apiKey(apiKey).apiSecret(apiSecret).build();

        Verifier request = new Verifier(code);

        Token response = null;
        try {
            // No request token is passed; the authorization code, wrapped as the Verifier, is all
            // that is exchanged.
            response = oAuthService.getAccessToken(null, request);
        } catch (OAuthException e) {

        }
        return response;
    }

    /**
     * Builds the authorization URL with activity:write scope and a callback taken from
     * stravaCallbackUrl. One trailing slash is removed, so a/cb/ becomes a/cb and a/cb stays as
     * is. An empty stravaCallbackUrl makes charAt(-1) throw StringIndexOutOfBoundsException.
     */
    public static String getStravaAuthorizationUrl() {
        String callback = ApiEndpoints.stravaCallbackUrl;
        String callBack = callback.charAt(callback.length() - 1) == '/' ? callback.substring(0, callback.length() - 1) : callback;

        OAuthService oAuthService = new OAuthServiceBuilder().provider(StravaApi.class).apiKey(apiKey).apiSecret(apiSecret).callback(callBack)
                .scope("activity:write")
                .build();
        oAuthService.getAuthorizationUrl(null);
        return oAuthService.getAuthorizationUrl(null);
    }

    /**
     * Parses the raw token response as JSON. Element 0 of the result is left null. Element 1 holds
     * refresh_token, or null when the body is not JSON or lacks that key. A null response throws
     * NullPointerException.
     */
    public static String[] extractRefreshToken(Token response) {
        String accessToken = null;
        String refreshToken = null;
        try {
            JSONObject userModel = new JSONObject(response.getRawResponse());
            refreshToken = userModel.getString("refresh_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[]{accessToken, refreshToken};
    }

    /**
     * Reserves an empty file in the cache directory for font loading. Names combine process and
     * thread ids, such as .font1234-5678-0, so concurrent threads do not collide. createNewFile
     * succeeds only for a name not already present, so up to 100 suffixes are tried. The result is
     * null when there is no cache directory or all 100 attempts fail.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        // Try the file names prefix0 to prefix99
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                boolean result = file.createNewFile();
                if (result) {
                    return file;
                }
            } catch (IOException ignored) {}
        }
        return null;
    }

    /**
     * Assembles len bytes from startPos, least significant first. Example: bytes FE FF with len 2
     * give 0xFFFE, which is 65534 unsigned. Signed, bit 15 is set, so -1L << 16 fills the high
     * bits and the result is -2.
     */
    public static long readLittleEndianLong(byte[] bufStore, int startPos, int len, boolean signed) {
        long ret = 0;
        for (int i = 0; i < len; i++) {
            // The & 0xff stops a negative byte from sign-extending before the shift; without it,
            // 0xFE would OR all-ones into the high bits.
            ret |= (long) (bufStore[startPos + i] & 0xff) << (8 * i);
        }
        if (signed) {
            // Sign-extend from the highest bit that was read
            int signBit = 8 * len - 1;
            long mask = 1L << signBit;
            if ((ret & mask) != 0) {
                long maxVal = -1L << 8 * len;
                ret = ret | maxVal;
            }
        }
        return ret;
    }

    /**
     * Builds a numeric pattern from the locale's order of day, month and year, joined by slashes.
     * Example: order M, d, y gives MM/dd/yyyy and y, M, d gives yyyy/MM/dd before
     * DateFormat.format fills in dateToFormat.
     */
    public static String formatDate(Context context, long dateToFormat) {
        char[] appendee = DateFormat.getDateFormatOrder(context);

        return DateFormat.format(AndroidCompatHelper.dateFieldPattern(appendee[0]) + "/" + AndroidCompatHelper.dateFieldPattern(appendee[1]) + "/" + AndroidCompatHelper.dateFieldPattern(appendee[2]), dateToFormat).toString();
    }

    // Date pattern without the day field
    public static String getDateFormatPattern(Context context) {
        // Walks the three order characters, skips d, and puts slashes only between kept fields.
        // Examples: d M y gives MM/yyyy, M d y gives MM/yyyy, y M d gives yyyy/MM.
        char[] newLabel = DateFormat.getDateFormatOrder(context);
        String label;
        boolean dayFirst = false;
        if (newLabel[0] != 'd') {
            label = AndroidCompatHelper.dateFieldPattern(newLabel[0]).concat("/");
        } else {
            label = "";
            dayFirst = true;
        }
        if (newLabel[1] != 'd') {
            label = label + AndroidCompatHelper.dateFieldPattern(newLabel[1]);
            // With the day first, no slash followed the first field, so the separator goes after
            // the second field instead.
            if (dayFirst) {
                label = label + "/";
            }
        }
        if (newLabel[2] != 'd') {
            label = label + AndroidCompatHelper.dateFieldPattern(newLabel[2]);
        }
        return label;
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        // The system service is used without a null check; flags 0 asks for the keyboard to be
        // hidden without restricting it to implicitly shown keyboards.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * True on API 33 or later, and also on API 32 preview builds whose uppercased codename sorts
     * at or after TIRAMISU, Tiramisu itself included. Release builds of API 32 report REL and give
     * false.
     */
    public static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= 33
                || (Build.VERSION.SDK_INT >= 32 && !"REL".equals(Build.VERSION.CODENAME)
                && (Build.VERSION.CODENAME.toUpperCase(Locale.ROOT).compareTo("Tiramisu".toUpperCase(Locale.ROOT))) >= 0);
    }

    /**
     * Fetches the athlete record by GET and returns a display name. It returns null on any non-200
     * reply or a body that is not a JSON object. After a 200, client.connection holds the reply
     * body as a String. Both names present give first and last joined by one space; only one
     * present gives that one alone; neither gives no name.
     */
    public static String fetchUserFullName(String id) {
        String fullName = null;
        String response = null;
        HttpClient client = new HttpClient(0);
        // The URL is plain concatenation of athleteUrl, accessToken and id, with nothing inserted
        // between them.
        String uri = ApiEndpoints.athleteUrl + accessToken + id;

        if (client.sendGet(uri) == 200) {
            response = (String) client.connection;
        }
        if (response != null) {
            JSONObject userDetailObj = null;
            String firstName = null;
            String lastName = null;
            try {
                userDetailObj = new JSONObject(response);
                try {
                    firstName = userDetailObj.getString("firstname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    lastName = userDetailObj.getString("lastname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (firstName != null && lastName != null) fullName = firstName + " " + lastName;
                else if (firstName == null) fullName = lastName != null ? lastName : "no name";
                else fullName = firstName;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fullName;
    }

    /**
     * Maps the whole content at uri read-only into memory. A mapping does not depend on its
     * channel, so the buffer stays usable after the try blocks close the stream and descriptor. It
     * returns null when the resolver gives no descriptor or an IOException occurs, and
     * FileNotFoundException is one of those.
     */
    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Wrap ParcelableFileDescriptor with try-with-block to ensure it is cleaned up
        try (ParcelFileDescriptor parcelDescriptor = resolver.openFileDescriptor(uri, "r", null)) {
            if (parcelDescriptor == null) {
                return null;
            }
            try (FileInputStream inStream = new FileInputStream(
                    parcelDescriptor.getFileDescriptor())) {
                FileChannel inChan = inStream.getChannel();
                long startPos = 0;
                long size = inChan.size();
                return inChan.map(FileChannel.MapMode.READ_ONLY, startPos,
                        size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Core size 0 with an unbounded queue means tasks run one at a time in submission order. The
     * single worker is created on demand and ends after 30 idle seconds, so an idle app holds no
     * thread.
     */
    public static ThreadPoolExecutor createFirebaseExecutor() {
        return new ThreadPoolExecutor(
                // Maximum pool size of 1, so only one background thread runs
                0,
                1,
                /* keepAliveTime= */ 30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                /* factory= */ new NamedThreadFactory("firebase-iid-executor"));
    }

    /**
     * Scans every contact for one whose email or phone equals result.message and, on a match,
     * stores that record in result.payload. result.code 0 selects email matching and any other
     * code selects phone matching. type decides which data are loaded, and a skipped kind stays an
     * empty string. The scan stops at the first match; with no match, payload is left untouched. A
     * SecurityException on the contacts query ends the method quietly.
     */
    public static void searchContacts(LoggerService contactSearchContext, ContactFilter type, ResultHolder result) {
        // This will hold the matching contact if found
        FileBrowserDialog ret = null;
        ContentResolver cr = contactSearchContext.getContentResolver();
        Uri contacts = ContactsContract.Contacts.CONTENT_URI;
        Uri urip = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri urie = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        Cursor cnt = null;
        try { cnt = cr.query(contacts, null, null, null, null); } catch (SecurityException ignored) {}
        if (cnt == null) {
            return;
        }
        if (cnt.moveToFirst()) {
            boolean loopCondition = true;
            do {
                // Per-contact record: currentPath holds the _id, listener the display name, filter
                // and queue the two phone forms, entries the email.
                FileBrowserDialog curCon = new FileBrowserDialog(5, false);
                //Unique _id
                curCon.currentPath = cnt.getString(cnt.getColumnIndex("_id"));
                //Contact Name
                curCon.listener = cnt.getString(cnt.getColumnIndex("display_name"));
                if (type == ContactFilter.All || type == ContactFilter.PhoneNumber) {
                    String telchar = "";
                    String s = (String) curCon.currentPath;
                    // Both phone slots start as empty strings, so stripDashesAndSpaces never
                    // receives null, even when there is no phone row or the query fails.
                    String[] returnStr = new String[]{telchar, telchar};

                    // The _id goes straight into the selection. Only the first phone row is read,
                    // and data1 and data4 are the Phone NUMBER and NORMALIZED_NUMBER columns.
                    String selection = "contact_id" + "=" + s;
                    Cursor cursor = null;
                    try { cursor = cr.query(urip, null, selection, null, null); } catch (SecurityException ignored) {}
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String found = cursor.getString(cursor.getColumnIndex("data1"));
                            if (found != null) {
                                returnStr[0] = found;
                            }
                            found = cursor.getString(cursor.getColumnIndex("data4"));
                            if (found != null) {
                                returnStr[1] = found;
                            }
                        }
                        cursor.close();
                    }
                    //Phone Number
                    curCon.filter = AndroidCompatHelper.stripDashesAndSpaces((String) returnStr[0]);
                    curCon.queue = AndroidCompatHelper.stripDashesAndSpaces((String) returnStr[1]);
                } else {
                    curCon.filter = ""; curCon.queue = "";
                }
                if (type == ContactFilter.All || type == ContactFilter.EmailAddress) {
                    String email = "";
                    String s = (String) curCon.currentPath;

                    String selection = "contact_id" + "=" + s;
                    Cursor cursor = null;
                    try {
                        cursor = cr.query(urie, null, selection, null, null);
                    } catch (SecurityException ignored) {
                    }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Only the first email row is used; a null address column leaves
                            // entries null, which then never equals the message.
                            email = cursor.getString(cursor.getColumnIndex("data1"));
                        }
                        cursor.close();
                    }
                    //Email Address
                    curCon.entries = email;
                } else {
                    curCon.entries = "";
                }

                // result.message must be non-null, since equals is called on it for each contact
                // scanned.
                switch (result.code) {
                    case 0:
                        if (result.message.equals(curCon.entries)) {
                            loopCondition = false;
                            ret = curCon;
                        }
                        break;
                    default:
                        if (result.message.equals(curCon.filter) || result.message.equals(curCon.queue)) {
                            loopCondition = false;
                            ret = curCon;
                        }
                        break;
                }

            } while (loopCondition && cnt.moveToNext());
        }
        if (ret != null) {
            result.payload = ret;
        }
        // The outer cursor is closed on both the match and no-match paths.
        cnt.close();
    }

    /**
     * Writes -1 for a null list, otherwise the size followed by each element through
     * writeParcelable, so every element carries its own 0/1 null marker. Elements must implement
     * Parcelable or the cast throws ClassCastException. Example: a list of two whose second item
     * is null writes 2, then 1 and the first item's data, then 0.
     */
    public static <T> void writeParcelableList(Parcel out, List<T> val) {
        if (val == null) {
            out.writeInt(-1);
            return;
        }

        final int N = val.size();
        final int util = N;
        out.writeInt(util);
        int callable = util;
        int i = 0;
        // callable counts down from the size while i counts up from 0, so each element is written
        // once, in list order.
        while (callable-- > 0) {
            writeParcelable(out, (Parcelable) val.get(i));
            i++;
        }
    }

    /**
     * Returns the lock the caller should keep: the one passed in, or a new partial wake lock when
     * null was passed. A missing PowerManager or any RuntimeException is logged and returns the
     * incoming lock unchanged; only a failed newWakeLock returns null. The lock is acquired with
     * no timeout, and an already held lock is not acquired again, so a reference-counted lock
     * gains at most one count per call.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context, PowerManager.WakeLock wakeLock) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.e("D", "Power manager null.");
                return wakeLock;
            }

            // If lock is not allocated, allocate one.
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                if (wakeLock == null) {
                    Log.e("D", "Cannot create a new wake lock.");
                    return null;
                }
            }

            // Acquire lock if needed.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                // isHeld is checked again because acquire reports no failure of its own; a lock
                // that is still not held is logged and returned anyway.
                if (!wakeLock.isHeld()) {
                    Log.e("D", "Cannot acquire wake lock.");
                }
            }

            return wakeLock;
        } catch (RuntimeException e) {
            Log.e("D", e.getMessage(), e);
            return wakeLock;
        }
    }

    /**
     * On API 33 and later the typed overload is used with type's class loader. Earlier, the
     * untyped read is used and the value is returned without checking it against type. A null
     * entry gives null on both paths.
     */
    public static Object readSerializableCompat(Parcel in, Class type) {
        if (Build.VERSION.SDK_INT >= 33) {
            return in.readSerializable(type.getClassLoader(), type);
        } else {
            Object returnValue = in.readSerializable();
            if (returnValue != null) {
                return (returnValue);
            }
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks. An IOException while opening or copying is swallowed: copying stops
     * and dst keeps whatever was written, and the input is still closed below. Each stream is
     * closed in its own try, so a failure closing one does not skip the other.
     */
    public static void copyFile(File src, File dst) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while (-1 != (len = inputStream.read(buf))) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Alternates characters of a and b, starting with a. a must be as long as b or exactly one
     * longer, otherwise IllegalArgumentException is thrown. Examples: ace and bd give abcde; abc
     * and abc give aabbcc.
     */
    public static String interleaveStrings(String a, String b) {
        final int shortSize = a.length() - b.length();
        if (shortSize < 0 || shortSize > 1) throw new IllegalArgumentException("Invalid input received");
        StringBuilder buf = new StringBuilder(a.length() + b.length());
        int counter = 0;
        while (counter < a.length()) {
            buf.append(a.charAt(counter));
            // This guard is for a being one longer: its last character has no partner in b.
            if (b.length() > counter) {
                buf.append(b.charAt(counter));
            }
            counter++;
        }
        return buf.toString();
    }

    /**
     * Returns a new array of newLength, truncating or padding with 0.0f. Example: {1, 2, 3} to
     * length 5 gives {1, 2, 3, 0, 0}, and to length 2 gives {1, 2}. A negative length throws
     * IllegalArgumentException, and a null original throws NullPointerException.
     */
    public static float[] copyFloatArray(float[] original, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        if (original.length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        float[] result = new float[newLength];
        int copyLength = Math.min(newLength, original.length);
        System.arraycopy(original, 0, result, 0, copyLength);
        return result;
    }

    /**
     * The resource stream is closed in finally even when writing fails; an unknown id makes
     * openRawResource throw Resources.NotFoundException before anything is written.
     */
    public static boolean copyResourceToFile(File file, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return writeStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Overwrites file with the stream's contents and returns true, or logs and returns false on
     * any IOException. StrictMode allows disk writes only while the copy runs, and the previous
     * policy is restored in finally. Only the output stream is closed here; is remains the
     * caller's to close.
     */
    public static boolean writeStreamToFile(File file, InputStream is) {
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(fos);
            StrictMode.setThreadPolicy(prevPolicy);
        }
    }

    public static PathParser.PathDataNode[] parsePathData(String pathData) {
        if (pathData == null) {
            return null;
        }
        return PathParser.createNodesFromPathData(pathData);
    }

    /**
     * Apps targeting API 31 and later must state PendingIntent mutability, so FLAG_IMMUTABLE is
     * ORed in there and earlier versions get flags unchanged. Example: flags 0 on API 31 becomes
     * FLAG_IMMUTABLE.
     */
    public static int withImmutableFlag(int flags) {
        int pendingFlags = flags;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return pendingFlags;
    }

    /**
     * Copies each node, so edits to the result leave source unchanged; null passes through as
     * null.
     */
    public static PathParser.PathDataNode[] deepCopyPathData(PathParser.PathDataNode[] source) {
        if (source == null) {
            return null;
        }
        return PathParser.deepCopyNodes(source);
    }

    /**
     * Returns false whenever o1 is null, even when o2 is null too; otherwise the result is
     * o1.equals(o2).
     */
    public static boolean objectsEqual(Object o1, Object o2) {
        return o1 != null && o1.equals(o2);
    }

    /**
     * Escapes the five XML special characters. Example: "a<b & 'c'" gives "a&lt;b &amp;
     * &apos;c&apos;".
     */
    public static String escapeXml(String s) {
        // Each character is handled on its own, so text that already holds entities is escaped
        // again: &lt; becomes &amp;lt;. A null s throws NullPointerException.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') {
                stringBuffer.append("&lt;");
            } else if (ch == '>') {
                stringBuffer.append("&gt;");
            } else if (ch == '&') {
                stringBuffer.append("&amp;");
            } else if (ch == '"') {
                stringBuffer.append("&quot;");
            } else if (ch == '\'') {
                stringBuffer.append("&apos;");
            } else {
                stringBuffer.append(ch);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * On API 24 and later, FROM_HTML_MODE_LEGACY keeps the block spacing of the older one-argument
     * overload, so output matches across versions.
     */
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }

    /**
     * Wraps content in tag times times, innermost first. Example: 2, b and x give <b><b>x</b></b>;
     * times 0 or less returns content unchanged.
     */
    public static String wrapInTag(int times, String tag, String content) {
        for (int i = 0; i < times; i++) {
            content = "<" + tag + ">" + content + "</" + tag + ">";
        }
        return content;
    }

    /**
     * A null intent gives null. On API 33 and later the class-checked overload is used; before
     * that, the untyped extra is returned without checking it against clazz.
     */
    public static Object getParcelableExtraCompat(Intent i, String name, Class clazz) {
        if (i != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                return i.getParcelableExtra(name, clazz);
            }
            Object safeObj = i.getParcelableExtra(name);
            if (safeObj != null) {
                return safeObj;
            }
        }
        return null;
    }

    /**
     * Reads the 0/1 marker that writeParcelable writes; only a nonzero marker is followed by
     * object data, so writer and reader must use this pair.
     */
    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    /**
     * On API 33 and later, i must be non-null and any exception from the typed read propagates.
     * Before that, every Throwable, a null intent included, becomes a null result.
     */
    public static Serializable getSerializableExtraCompat(Intent i, String name, Class clazz) {
        if (Build.VERSION.SDK_INT >= 33) {
            return i.getSerializableExtra(name, clazz);
        } else {
            try {
                Serializable ret = (Serializable) i.getSerializableExtra(name);
                return ret;
            } catch (Throwable ignore) {
                return null;
            }
        }
    }

    /**
     * The platform's own parent intent is tried first, then the manifest through
     * getParentActivityName. A parent with no parent of its own gets a main-activity launch
     * intent, and any other parent gets an explicit component intent. An activity unknown to the
     * package manager throws IllegalArgumentException. A parent name that does not resolve is
     * logged and gives null.
     */
    public static Intent getParentActivityIntent(Activity activity) {
        Intent imTask = activity.getParentActivityIntent();

        // A parent intent from getParentActivityIntent takes precedence over the manifest lookup.
        if (imTask != null) {
            return imTask;
        }
        String parentName;
        try {
            parentName = getParentActivityName(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (parentName == null) {
            return null;
        }
        ComponentName target = new ComponentName(activity, parentName);
        try {
            if (getParentActivityName(activity, target) == null) {
                return Intent.makeMainActivity(target);
            }
            return new Intent().setComponent(target);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentName + "' in manifest");
            return null;
        }
    }

    /**
     * Maps one character from DateFormat.getDateFormatOrder to a pattern field: y to yyyy, M to
     * MM, d to dd; any other character gives an empty string.
     */
    public static String dateFieldPattern(char c) {
        String ret = "";
        if (c == 'y') {
            ret = "yyyy";
        } else if (c == 'M') {
            ret = "MM";
        } else if (c == 'd') {
            ret = "dd";
        }
        return ret;
    }

    /**
     * Resolves the parent like the second half of getParentActivityIntent, but it takes the
     * parent's package from componentName rather than the activity. A missing component propagates
     * NameNotFoundException instead of being logged.
     */
    public static Intent makeParentIntent(Activity sourceActivity, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        String target = getParentActivityName(sourceActivity, componentName);
        if (target == null) {
            return null;
        }
        ComponentName mainListener = new ComponentName(componentName.getPackageName(), target);
        if (getParentActivityName(sourceActivity, mainListener) == null) {
            return Intent.makeMainActivity(mainListener);
        } else {
            return new Intent().setComponent(mainListener);
        }
    }

    /**
     * The manifest parentActivityName attribute wins; otherwise the
     * android.support.PARENT_ACTIVITY meta-data is read. A value starting with a dot is relative
     * to the calling activity's package, so .Home in package com.example.app becomes
     * com.example.app.Home. With neither present, the result is null.
     */
    public static String getParentActivityName(Activity sourceActivity, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = sourceActivity.getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        ActivityInfo info = pm.getActivityInfo(componentName, sdk >= 29 ? 269222528 : sdk >= 24 ? 787072 : 640);
        if (info.parentActivityName != null) {
            return info.parentActivityName;
        }
        Bundle bundle = info.metaData;
        if (bundle != null) {
            String parentActivity = bundle.getString("android.support.PARENT_ACTIVITY");
            if (parentActivity != null) {
                if (parentActivity.charAt(0) == '.') {
                    return sourceActivity.getPackageName() + parentActivity;
                }
                return parentActivity;
            }
        }

        return null;
    }

    /**
     * Writes 1 then the object's data, or a lone 0 for null; readParcelable and
     * writeParcelableList rely on this marker.
     */
    public static void writeParcelable(Parcel out, Parcelable val) {
        if (val == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            val.writeToParcel(out, NO_FLAGS);
        }
    }

    /**
     * Accepts null and drops IOExceptions from close, so it can sit in finally blocks without
     * hiding an earlier error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies the stream into a uniquely named cache file because Typeface.createFromFile needs a
     * path. The file is deleted in finally on every path, after the typeface has been created from
     * it. The result is null when no temp file can be made, the copy fails, or creation throws a
     * RuntimeException. inputStream is left open.
     */
    @SuppressWarnings("PmdPublicApi")
    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        File tmpFile = AndroidCompatHelper.createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!AndroidCompatHelper.writeStreamToFile(tmpFile, inputStream)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            // There was an error creating the Typeface, usually thrown by
            // Typeface.createFromFile
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Follows the same temp-file route as createTypefaceFromStream, with raw resource resId as the
     * source; the resource stream is closed by copyResourceToFile.
     */
    @SuppressWarnings("PmdPublicApi")
    public Typeface createTypefaceFromResource(
            Context context, Resources resources, int resId, String str, int id) {
        File tmpFile = AndroidCompatHelper.createTempFontFile(context);

        if (tmpFile == null) {
            return null;
        }

        try {
            if (!AndroidCompatHelper.copyResourceToFile(tmpFile, resources, resId)) {
                return null;
            }

            Typeface typeface = Typeface.createFromFile(tmpFile.getPath());
            return typeface;
        } catch (RuntimeException e) {
            // There was an error creating the Typeface, usually thrown by
            // Typeface.createFromFile
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    // Picks the font closest to the requested style: bit 0 = bold, bit 1 = italic
    public FontsContractCompat.FontInfo findBestMatch(int style, FontsContractCompat.FontInfo[] fonts) {
        new JobConfigProvider(20);
        int weight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        FontsContractCompat.FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontsContractCompat.FontInfo font : fonts) {
            int score = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * A null context is passed through to getInstance, and a context whose getApplicationContext
     * returns null is used as is.
     */
    public static LocalBroadcastManager getLocalBroadcaster(Context context) {
        // Use the application context when there is one
        Context targetContext =
                context != null && context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context;
        return LocalBroadcastManager.getInstance(targetContext);
    }

    /**
     * API 23 and later call the public method. Earlier platforms do the reflective lookup only on
     * the first call. A missing method gives 0. A failed invoke gives 0 and drops the cached
     * method, so later calls return 0 without reflecting.
     */
    public static int getLayoutDirectionCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.getLayoutDirection();
        }
        // Older platforms only have the hidden method, reached through reflection
        if (!getLayoutDirectionMethodFetched) {
            try {
                getLayoutDirectionMethod = Drawable.class.getDeclaredMethod("getLayoutDirection");
                getLayoutDirectionMethod.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
            }
            getLayoutDirectionMethodFetched = true;
        }
        Method method = getLayoutDirectionMethod;
        if (method != null) {
            try {
                return (Integer) method.invoke(drawable);
            } catch (Exception e) {
                getLayoutDirectionMethod = null;
                return 0;
            }
        }
        return 0;
    }

    /**
     * API 23 and later return the platform result. Earlier platforms reflect once. A missing
     * method gives false. A failed invoke gives false and drops the cached method, so later calls
     * return false without retrying.
     */
    public static boolean setLayoutDirectionCompat(Drawable drawable, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.setLayoutDirection(layoutDirection);
        }
        // Older platforms only have the hidden method, reached through reflection
        if (!setLayoutDirectionMethodFetched) {
            try {
                setLayoutDirectionMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", int.class);
                setLayoutDirectionMethod.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
            }
            setLayoutDirectionMethodFetched = true;
        }
        Method method = setLayoutDirectionMethod;
        if (method != null) {
            try {
                method.invoke(drawable, layoutDirection);
                return true;
            } catch (Exception e) {
                setLayoutDirectionMethod = null;
                return false;
            }
        }
        return false;
    }

    public static void setTintCompat(Drawable drawable, int tint) {
        DrawableCompat.setTint(drawable, tint);
    }

    /**
     * On API 23 and later, or when the drawable is already a TintAwareDrawable, it is returned as is.
     */
    public static Drawable wrapDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23 || drawable instanceof TintAwareDrawable) {
            return drawable;
        }
        // Callers must tint and keep using the returned wrapper rather than the original for
        // tinting to apply on these older platforms.
        return DrawableCompat.wrap(drawable);
    }

    /**
     * Compares only node types and parameter counts, not parameter values, so paths with the same
     * commands but different coordinates compare equal; either array null gives false.
     */
    public static boolean pathDataEquals(PathParser.PathDataNode[] a, PathParser.PathDataNode[] b) {
        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            char currentA = a[i].mType;
            char currentB = b[i].mType;
            if (currentA != currentB || a[i].mParams.length != b[i].mParams.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats one numeric date field chosen by its order character. Month and day are zero-padded
     * to two digits, so 3 gives 03. The year uses %4d and is padded with spaces, so 987 gives "
     * 987". Any other character gives an empty string.
     */
    public static String formatDateField(char datePart, int yearVal, int monthVal, int dayVal) {
        String datePartStr = "";
        if (datePart == 'y') {
            datePartStr = String.format("%4d", yearVal);
        } else if (datePart == 'M') {
            datePartStr = String.format("%02d", monthVal);
        } else if (datePart == 'd') {
            datePartStr = String.format("%02d", dayVal);
        }
        return datePartStr;
    }

    // Strips out spaces and dashes from contact's phone number
    public static String stripDashesAndSpaces(String phoneNumber) {
        // replaceAll takes a regex, but a dash and a space are literal there. Example: 090-1234
        // 5678 becomes 09012345678. A null number throws NullPointerException.
        phoneNumber = phoneNumber.replaceAll("-", "");
        phoneNumber = phoneNumber.replaceAll(" ", "");
        return phoneNumber;
    }

    /**
     * Returns false when package com.google.android.gm is not installed; otherwise the result is
     * the enabled flag from its ApplicationInfo.
     */
    public static boolean isGmailEnabled(Context context) {
        boolean enabled = false;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo("com.google.android.gm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        enabled = ai.enabled;

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
            String[] versionParts = packageInfo.versionName.split("\\.");
            if (versionParts.length > 0) {
                Integer.parseInt(versionParts[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return enabled;
    }

    /**
     * Posts the login id, the password and keep_flag=1 as multipart parts to url. It returns true
     * only when the reply's ServerStatus tag holds exactly success. emailFormKey and
     * passwordFormKey supply the part names, so they must be set first. A failed connection, a
     * null reply or any other status gives false.
     */
    public static boolean login(String url, String loginId, String password) {
        MultiRoleHelper request = new MultiRoleHelper(15);
        try {
            request.openConnection(30000, url);
        } catch (Exception e) {
            return false;
        }
        request.clearParts();
        request.addPart(emailFormKey, loginId, null);
        request.addPart(passwordFormKey, password, null);
        request.addPart("keep_flag", "1", null);
        String response = request.postMultipart(false, null);
        request.disconnect();
        if (response != null) {
            TagValueParser parser = new TagValueParser();
            // Tags are cleared before registering, so only ServerStatus and responseKey are
            // extracted from the reply.
            parser.tags.clear();
            parser.addTag("ServerStatus");
            parser.addTag(responseKey);
            parser.parse(response);
            String status = parser.getValue("ServerStatus");
            if (status != null && status.equals("success")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the runtime permission check with the matching app op. It returns 0 when granted,
     * -1 when the permission is denied, and -2 when the permission is held but its app op is not
     * allowed. Below API 23 there is no op to check, so a held permission returns 0.
     */
    public static int checkPermissionCompat(Context context, String permission) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, myPid, myUid) != -1) {
            int sdk = Build.VERSION.SDK_INT;
            String op;
            if (sdk >= 23) {
                op = AppOpsManager.permissionToOp(permission);
            } else {
                op = null;
            }
            if (op != null) {
                // When the context reports no package name, the first package registered for this
                // uid is used; a uid with no packages counts as denied.
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return -1;
                    }
                    packageName = packagesForUid[0];
                }
                int currentUid = android.os.Process.myUid();
                String currentPackage = context.getPackageName();
                // Only mode 0, AppOpsManager.MODE_ALLOWED, lets the check pass.
                int mode = 1;
                if (currentUid == myUid && java.util.Objects.equals(currentPackage, packageName)) {
                    if (sdk >= 29) {
                        AppOpsManager manager = context.getSystemService(AppOpsManager.class);
                        // From API 29 the op is checked for the calling uid first and, only if
                        // that allows it, again for this app's uid and op package name; both must
                        // allow it.
                        mode = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                        if (mode == 0) {
                            mode = manager.checkOpNoThrow(op, myUid, context.getOpPackageName());
                        }
                    } else if (sdk >= 23) {
                        // Before API 29, noteProxyOpNoThrow is used, which also records the access
                        // against packageName.
                        mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                    }
                } else if (sdk >= 23) {
                    mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                }
                if (mode != 0) {
                    return -2;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Works out the push topic for lang. When that topic differs from the stored one or isForce is
     * set, it fetches a Firebase instance ID token, subscribes it through subscribeSnsEndpoint,
     * and saves the new subscription ARN. Any exception in that exchange is swallowed and leaves
     * the stored ARN as it was. ACTION_REGISTRATION_COMPLETED is broadcast locally every time,
     * including when nothing changed or the subscription failed.
     */
    public static void updateTopicSubscription(Context context, String lang, boolean isForce) {
        SharedPreferences prefs = context.getSharedPreferences("registration",
                Context.MODE_PRIVATE);
        String newTopicArn = null;
        String topicArn = prefs.getString("topic_arn", null);
        // detect change in language: the topic name follows the account prefix of the ARN
        String prevTopic;
        if (topicArn != null && topicArn.startsWith("arn:aws:sns:us-west-2:000000000000:")) {
            // 35 is the length of the prefix tested above, so rest begins with the topic name. The
            // stored value is a subscription ARN, which is the topic name plus a colon and a
            // subscription id, and prevTopic is the part before that colon. Example: the prefix
            // plus android_en:abc gives android_en.
            String rest = topicArn.substring(35);
            int colon = rest.indexOf(':');
            if (colon >= 0) {
                prevTopic = rest.substring(0, colon);
            } else {
                prevTopic = null;
            }
        } else {
            prevTopic = null;
        }
        // default maps to en, so default gives android_en and fr gives android_fr.
        String topic = "android_" + ("default".equals(lang) ? "en" : lang);

        // Without force, a stored topic that already matches skips all network work.
        if (isForce || !topic.equals(prevTopic)) {
            try {
                DispatchHandler holder = new DispatchHandler(5, (byte) 0);
                ConditionVariable condition = (ConditionVariable) holder.payload;
                // The condition is closed before the listeners are attached, so block waits at
                // most 30 s. If holder.owner is still null then, nothing is subscribed.
                condition.close();
                FirebaseInstanceId instance = FirebaseInstanceId.getInstance(FirebaseApp.getInstance());
                instance.getInstanceId().addOnSuccessListener(new VersionListener(holder))
                        .addOnFailureListener(new VersionListener(holder));
                // Wait up to 30 seconds for the push token
                condition.block(30000);
                // The token is read once block returns, whether the condition was opened or the
                // wait timed out; block holds the calling thread for up to 30 s, so this method
                // should not run on the main thread.
                String token = (String) holder.owner;
                if (token != null) {
                    newTopicArn = subscribeSnsEndpoint(context, topic, topicArn, token);
                }
            } catch (Exception ignored) {
            }
            // Only a non-null subscription ARN is saved; a failed attempt keeps the old value, so
            // the old topic still mismatches and the change is retried on the next call.
            if (newTopicArn != null) {
                // subscription success
                prefs.edit().putString("topic_arn", newTopicArn).apply();
            }
        }
        // Notify the broadcast receiver in the service that the registration process
        // has completed
        Intent intent = new Intent("ACTION_REGISTRATION_COMPLETED");
        // Sent through the application-level LocalBroadcastManager, so only receivers registered
        // in this process see it.
        AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
    }

    /**
     * Runs synchronously and lets SDK exceptions propagate; updateTopicSubscription catches them.
     * Credentials come from an unauthenticated Cognito identity in cognitoPoolId, obtained through
     * an identity client aimed at cognitoEndpoint. The SNS client uses them against snsEndpoint.
     * The steps are: drop the old subscription, register the push token as a platform endpoint,
     * subscribe that endpoint to the topic, and return the new subscription ARN.
     */
    public static String subscribeSnsEndpoint(Context context,
                                              String topic, String oldTopicArn,
                                              String token) {
        Regions regions = Regions.fromName("us-west-2");
        // The identity service is asked at the address of the app's settings.
        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        identityClient.setRegion(RegionUtils.getRegion(regions.getName()));
        identityClient.setEndpoint(ApiEndpoints.cognitoEndpoint);
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(), null,
                ApiEndpoints.cognitoPoolId, null, null, identityClient, null
        );

        String newTopicArn = "arn:aws:sns:us-west-2:000000000000:" + topic;

        Regions clientRegions = Regions.fromName("us-west-2");
        AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);
        snsClient.setRegion(RegionUtils.getRegion(clientRegions.getName()));
        snsClient.setEndpoint(ApiEndpoints.snsEndpoint);

        // Unsubscribe from the previous topic
        if (oldTopicArn != null) {
            // oldTopicArn is the stored subscription ARN, which is what unsubscribe expects; a
            // failure here stops the update before any new endpoint is created.
            final UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest();

            unsubscribeRequest.setSubscriptionArn(oldTopicArn);
            snsClient.unsubscribe(unsubscribeRequest);
        }

        // Create an endpoint in the SNS with the push token
        final CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();

        platformEndpointRequest.setToken(token);
        platformEndpointRequest.setPlatformApplicationArn("arn:aws:sns:us-west-2:000000000000:app/GCM/Cycling");
        platformEndpointRequest.setCustomUserData("UserData");
        final CreatePlatformEndpointResult platformEndpointResult = snsClient.createPlatformEndpoint(platformEndpointRequest);

        String endpointArn = platformEndpointResult.getEndpointArn();

        // then subscribe the endpoint to topic
        final SubscribeRequest subscribeRequest = new SubscribeRequest();

        subscribeRequest.setTopicArn(newTopicArn);
        // The application protocol delivers topic messages as push notifications to the platform
        // endpoint created above.
        subscribeRequest.setProtocol("application");
        subscribeRequest.setEndpoint(endpointArn);
        final SubscribeResult subscribeResult = snsClient.subscribe(subscribeRequest);
        // The subscription ARN, not the topic ARN, is returned; the caller stores it and later
        // passes it back as oldTopicArn.
        return subscribeResult.getSubscriptionArn();
    }

    /**
     * Reverses putBytesPref: a missing key gives null, and otherwise the single-line Base64 text
     * is decoded. Text that is not valid Base64 makes decode throw IllegalArgumentException.
     */
    public static byte[] loadBytesPref(SharedPreferences prefs, String name) {
        final String val = prefs.getString(name, null);
        if (val == null) {
            return null;
        }
        return Base64.decode(val, Base64.NO_WRAP);
    }

    /**
     * Stores bytes as single-line Base64. A null value puts a null string, which SharedPreferences
     * treats as removing the key, so loadBytesPref then returns null. The caller still has to
     * apply or commit the editor.
     */
    public static void putBytesPref(SharedPreferences.Editor editor,
                                    String name, byte[] value) {
        editor.putString(name, value == null ? null : Base64.encodeToString(value,
                Base64.NO_WRAP));
    }

    /**
     * The secure setting lists enabled listener components separated by colons, each in flattened
     * package/class form. Entries that do not unflatten are skipped, and the first whose package
     * equals this app's package gives true. Example: com.a/.Svc:com.b/.L is true for package
     * com.b; a null or empty setting gives false.
     */
    public static boolean isNotificationListenerEnabled(Context ctx) {
        String notifListenerString = android.provider.Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");

        // check to see if the enabledNotificationListeners String contains our package name
        if (notifListenerString == null || "".equals(notifListenerString)) return false;
        String ourPkgName = ctx.getPackageName();

        String[] parts = notifListenerString.split(":");

        boolean found = false;
        for (String i : parts) {
            ComponentName cn = ComponentName.unflattenFromString(i);
            if (cn == null) continue;
            String pkgName = cn.getPackageName();
            if (ourPkgName.equals(pkgName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Receives every custom-tab navigation event code, not only failures, through
     * onNavigationEvent below.
     */
    public abstract void onRequestFailed(int requestCode);

    /** A custom tab's navigation event (6 is TAB_HIDDEN) goes to onRequestFailed. */
    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        onRequestFailed(navigationEvent);
    }
}
