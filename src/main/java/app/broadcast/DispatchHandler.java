/*
 * Acts as one multi-purpose callback object whose behaviour depends on `kind` and on what the
 * constructor stored in `payload` and `owner`. The same instance can serve as a local broadcast
 * receiver for dialog results, a view matcher and factory for page transitions, a toggle listener,
 * an OAuth 2.0 service, an HTTP request body writer, a slot-based repeating task scheduler or a
 * file downloader. Each method casts `payload` and `owner` to the types its role expects. Calling
 * a method on an instance built for another role fails with a ClassCastException or uses the wrong
 * object. Dialog-result handlers in `onReceive` mostly act once and then unregister their
 * `LocalReceiverManager`, so each dialog answer is handled a single time.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ConditionVariable;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.oauth.OAuthService;
import org.scribe.model.Verifier;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import oauth.OAuthApi;
import app.ble.SensorModel;
import app.ble.SensorStore2;
import app.ble.StringPairMatcher;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.core2.RequestBody;
import app.core2.ViewUtils;
import app.cycling.callback.FitHeaderPacket;
import ble.protocol.TypeFlags;
import app.cycling.callback.ServiceCallback;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sensor.DeviceInfo;
import app.trip2.AppPreferences;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.ExternalServiceAccount;
import app.trip2.RideState;
import app.trip2.ScreenshotSaver;
import app.trip2.SettingsStore;
import app.trip2.StringFlagAction;
import app.trip2.TripManager;
import app.ui.AccountFlipper;
import app.ui.AccountSettingView;
import app.ui.ActivitySummaryView2;
import app.ui.AvrPowerTimeView;
import app.ui.AvrPowerView;
import app.ui.ComputerSettingView;
import app.ui.CountdownView;
import app.ui.DeleteActivityItem;
import app.ui.DeviceListener;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.DismissListener2;
import app.ui.DisplayCustomizationView;
import app.ui.FileListView;
import app.ui.SwitchingCallback;
import app.ui.FirmwareUpdateView;
import app.ui.FtpSettingView;
import app.ui.MapProvider;
import app.ui.MonthPagerReceiver;
import app.ui.MonthlyGraphFactory;
import app.ui.PageTransitions;
import app.ui.ScreenSwapView;
import app.ui.SlideTarget;
import app.ui.StravaLoginView;
import app.ui.SummaryView;
import app.ui.TripDetailView;
import app.ui.LapMode;
import app.ui.DivisionGridView;
import app.ui.ViewFactory;
import app.util.TypedHandler;

public final class DispatchHandler implements ReceiverCallback, StringPairMatcher, RequestBody, OAuthService, SlideTarget, ToggleCallback, DeviceListener {
    // Selects which of the shared callbacks this instance performs.
    public final int kind;
    /**
     * Role-dependent data. Examples include a `LocalReceiverManager`, an `OAuthApi`, a
     * `TypedHandler`, a `ScheduledExecutorService`, a download directory or a `ConditionVariable`.
     * The default `onReceive` branch is an exception: there it holds the optional dismiss listener
     * instead.
     */
    public Object payload;
    /**
     * Role-dependent context, such as the view that opened a dialog, an `OAuthConfig`, an
     * `Accounts` object, the array of scheduled task slots or the download cancel flag. In the
     * default `onReceive` branch it holds the receiver manager.
     */
    public Object owner;

    /**
     * Stores the owner first and the payload second. The four-argument constructor below takes
     * them in the opposite order.
     */
    public DispatchHandler(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Wraps the device address and its new state in a `StringFlagAction` tagged 2. It then hands
     * it to the shared service binding, which runs it once the service is bound.
     */
    @Override
    public void onDeviceState(String address, boolean state) {
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new StringFlagAction(address, state, 2));
    }

    /**
     * `payload` must be a `SwitchingCallback` whose target is a `FirmwareUpdateView`; this returns
     * that page to its previous screen.
     */
    @Override
    public void onConnect() {
        ((FirmwareUpdateView) ((SwitchingCallback) this.payload).target).goBack();
    }

    /**
     * Runs the same parameter append as `writeBody`, but with the handler's output target cleared.
     * It reports the count the handler accumulates. Any exception during the append makes the
     * reported length 0.
     */
    @Override
    public int getContentLength() {
        TypedHandler handler = (TypedHandler) this.payload;
        try {
            handler.target = null;
            AndroidCompatHelper.appendAccountParams(handler, ((Accounts) this.owner));
            return handler.count;
        }
        catch(Exception ignored) {
            return 0;
        }
    }

    /**
     * Sends a `DeviceSettings` action for the chosen name, tagged 5, through the bound service. It
     * then leaves the firmware update page, the same way `onConnect` does.
     */
    @Override
    public void onSelected(String name) {
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new DeviceSettings(name, 5));
        ((FirmwareUpdateView) ((SwitchingCallback) this.payload).target).goBack();
    }

    /**
     * Decides whether a view on the page stack is the one this transition concerns.
     */
    @Override
    public boolean accepts(View view) {
        switch(this.kind) {
            // For kind 16, any `TripDetailView` matches, so the trip detail page built by
            // `getContentView` can be recognised.
            case 16: {
                return view instanceof TripDetailView;
            }
        }

        // Otherwise the view must be a `DeviceSettingsView` showing exactly this `DeviceInfo`
        // instance. This is a reference comparison, so an equal but distinct `DeviceInfo` does not
        // match.
        boolean value = (view instanceof DeviceSettingsView) && ((DeviceSettingsView) view).getDevice() == ((DeviceInfo) this.payload);
        return value;
    }

    /**
     * Used with kind 2. `owner` is the `LoggerService` and `payload` is the `ServiceCallback`
     * created with its flag cleared.
     */
    @Override
    public boolean matches(String key, String value) {
        LoggerService service = (LoggerService) this.owner;
        // When the key is the address of the currently controlled device, that device is
        // disconnected and the callback flag is raised. False is returned for that pair and true
        // for every other one. `key` must not be null, or `equals` throws.
        if(key.equals(service.deviceController.address)) {
            service.deviceController.disconnect();
            ((ServiceCallback) this.payload).flag = true;
            return false;
        }

        return true;
    }

    /**
     * `owner` is the fixed-size slot array built by the pool constructor. An index outside 0 to
     * poolSize-1 throws ArrayIndexOutOfBoundsException.
     */
    public void cancelTask(int index) {
        ScheduledFuture[] futures = (ScheduledFuture[]) this.owner;
        Future future = futures[index];
        if(future != null) {
            // Cancels with interruption allowed, so a run in progress is interrupted. Clearing the
            // slot afterwards makes a second cancel of the same index do nothing.
            future.cancel(true);
            futures[index] = null;
        }
    }

    /**
     * Exchanges credentials for an access token at the provider's token endpoint, using the app
     * key and secret from the `OAuthConfig` held in `owner`.
     */
    @Override
    public Token getAccessToken(Token token, Verifier verifier) {
        OAuthApi provider = (OAuthApi) this.payload;
        OAuthRequest req = new OAuthRequest(provider.getHttpMethod(), provider.getAccessTokenEndpoint());
        OAuthConfig config = (OAuthConfig) this.owner;
        req.addBodyParameter("client_id", config.getApiKey());
        req.addBodyParameter("client_secret", config.getApiSecret());
        // A non-null token selects the refresh grant and sends only the refresh token string. With
        // a null token, the authorization-code grant is used instead. That path needs a non-null
        // verifier for the code and the configured callback as the redirect URI.
        if(token != null) {
            req.addBodyParameter("grant_type", "refresh_token");
            req.addBodyParameter("refresh_token", token.getToken());
        }
        else {
            req.addBodyParameter("grant_type", "authorization_code");
            req.addBodyParameter("code", verifier.getValue());
            req.addBodyParameter("redirect_uri", config.getCallback());
        }

        // Parses the raw response body with the provider's own extractor, so the response format
        // is up to the `OAuthApi` in `payload`.
        return provider.getAccessTokenExtractor().extract(req.send().getBody());
    }

    @Override
    public String getAuthorizationUrl(Token token) {
        // The authorization URL depends only on the config; the token argument plays no part in
        // building it.
        return ((OAuthApi) this.payload).getAuthorizationUrl((OAuthConfig) this.owner);
    }

    @Override
    public Token getRequestToken() {
        // The request-token step belongs to OAuth 1.0a, and this service implements the 2.0 flow.
        // Callers must start from `getAuthorizationUrl` instead.
        throw new UnsupportedOperationException("Unsupported operation, please use \'getAuthorizationUrl\' and redirect your users there");
    }

    @Override
    public String getVersion() {
        return "2.0";
    }

    /**
     * Handles results posted by dialogs and pages. Kinds 1, 10 to 15, 17, 19, 20, 22, 23, 25, 26
     * and 28 read `payload` as the receiver manager and `owner` as the page. Any other kind falls
     * to the default branch, where those two roles are reversed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 1: {
                // Only the "disconnectAll" command acts. The receiver is unregistered first, then
                // location updates are stopped and the service stops itself. Other names leave the
                // receiver registered.
                if("disconnectAll".equals(intent.getStringExtra("name"))) {
                    ((LocalReceiverManager) this.payload).unregisterFromSystem();
                    LoggerService svc = ((ServiceEventReceiver) this.owner).service;
                    String action = LoggerService.transferCancelAction;
                    svc.stopLocationUpdates(true);
                    svc.stopSelf();
                }

                break;
            }
            case 10: {
                // An "index" extra of 0 means the first dialog choice; a missing extra defaults to
                // -1 and is ignored. In every outcome the receiver is unregistered afterwards.
                if(intent.getIntExtra("index", -1) == 0) {
                    // Opens a store listing for a browser package as a new activity, then clears
                    // the account on the login view.
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.android.chrome"));
                    viewIntent.setFlags(0x10000000);
                    context.startActivity(viewIntent);
                    ((StravaLoginView) this.owner).setAccount(null);
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 11: {
                // On the first choice, removes the stored account, password and availability
                // entries for the provider type shown by the view. It then writes availability
                // false and returns to the previous page. Types other than the three checked here
                // skip the preference changes but still go back.
                if(intent.getIntExtra("index", -1) == 0) {
                    AccountSettingView asv = (AccountSettingView) this.owner;
                    if(asv.type == MapProvider.FenmenoAtlas) {
                        AppPreferences prefs = AppPreferences.INSTANCE;
                        SharedPreferences.Editor editor = prefs.prefs.edit();
                        editor.remove("fenmeno_atlas_availability");
                        editor.remove("fenmeno_atlas_account");
                        editor.remove("fenmeno_atlas_password");
                        // `commit` writes synchronously, so the keys are gone before availability
                        // is written back as false.
                        editor.commit();
                        Utils.saveBoolean(prefs.prefs, "fenmeno_atlas_availability", false);
                    }
                    else if(asv.type == MapProvider.FenmenoAtlasTest) {
                        AppPreferences prefs2 = AppPreferences.INSTANCE;
                        SharedPreferences.Editor editor = prefs2.prefs.edit();
                        editor.remove("fenmeno_atlas_test_availability");
                        editor.remove("fenmeno_atlas_test_account");
                        editor.remove("fenmeno_atlas_test_password");
                        editor.commit();
                        Utils.saveBoolean(prefs2.prefs, "fenmeno_atlas_test_availability", false);
                    }
                    else if(asv.type == MapProvider.TrainingPeaks) {
                        AppPreferences prefs3 = AppPreferences.INSTANCE;
                        SharedPreferences.Editor editor = prefs3.prefs.edit();
                        editor.remove("tp_availability");
                        editor.remove("tp_account");
                        editor.remove("tp_password");
                        editor.remove("tp_athlete");
                        editor.commit();
                        // For this provider, availability is reset through
                        // `ExternalServiceAccount` rather than by writing the preference directly.
                        ExternalServiceAccount.setTrainingPeaksAvailability(false);
                    }

                    AccountSettingView.goBack(asv);
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 12: {
                if(intent.getIntExtra("index", -1) == 0) {
                    // On the first choice, the removed account is reported to the flipper, which
                    // is marked logged out and steps back one page.
                    AccountFlipper flipper = (AccountFlipper) this.owner;
                    flipper.onAccountRemoved();
                    flipper.setLoginState(false);
                    flipper.navigateBack();
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 13: {
                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                ActivitySummaryView2 sv = (ActivitySummaryView2) this.owner;
                DeviceInfo info = new DeviceInfo();
                // Builds a `DeviceInfo` for the currently selected address and its stored
                // nickname. That info is then passed along with the next monthly page.
                String addr = info.address = RideState.INSTANCE.selectedAddress;
                info.nickName = SensorStore2.INSTANCE.getNickName(addr);
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(sv), false, info, new MonthPagerReceiver(sv, 0));
                break;
            }
            case 14: {
                if(intent.getIntExtra("index", -1) == 0) {
                    DeleteActivityItem dai = (DeleteActivityItem) this.owner;
                    // First pass counts the selected rows so the name array can be sized exactly.
                    // For example, with displayCount 3 and flags true, false, true, selectedCount
                    // is 2.
                    int selectedCount = 0;
                    int i = 0;
                    while(i < dai.displayCount) {
                        if(dai.selectedFlags[i]) {
                            ++selectedCount;
                        }

                        ++i;
                    }

                    String[] deletedNames = new String[selectedCount];
                    int selectedIndex = 0;
                    TripManager pageHost = dai.pageHost;
                    i = 0;
                    while(i < dai.displayCount) {
                        if(dai.selectedFlags[i]) {
                            // Trips are deleted by the first 15 characters of each display item,
                            // so every item must be at least 15 characters long or `substring`
                            // throws. The full item text is kept for the removal and broadcast
                            // below.
                            pageHost.deleteTrips(dai.displayItems[i].substring(0, 15));
                            deletedNames[selectedIndex] = dai.displayItems[i];
                            ++selectedIndex;
                        }

                        ++i;
                    }

                    dai.removeEntries(deletedNames);
                    // The page stays on screen while it slides out, so its rows follow the removal.
                    dai.refresh();
                    // Broadcasts the full names of the deleted entries to other local receivers.
                    Intent deletedIntent = new Intent("ACTION_FILES_DELETED");
                    deletedIntent.putExtra("deletedFiles", deletedNames);
                    AndroidCompatHelper.getLocalBroadcaster(dai.getContext()).sendBroadcast(deletedIntent);
                    Intent resetIntent = new Intent("ACTION_RESET_VIEW");
                    LocalBroadcastManager broadcaster = AndroidCompatHelper.getLocalBroadcaster(dai.getContext());
                    // The reset is sent synchronously, so its receivers have run before the trip
                    // list, the year and month index and this page are reloaded.
                    broadcaster.sendBroadcastSync(resetIntent);

                    pageHost.loadTripList();
                    pageHost.loadYearAndMonths();
                    dai.load(false);
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 15: {
                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                SummaryView sv2 = (SummaryView) this.owner;
                DeviceInfo info2 = new DeviceInfo();
                String addr2 = info2.address = RideState.INSTANCE.selectedAddress;
                info2.nickName = SensorStore2.INSTANCE.getNickName(addr2);
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(sv2), false, info2, new MonthlyGraphFactory(sv2, 0));
                break;
            }
            case 17: {
                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                FileListView fileListView = (FileListView) this.owner;
                DeviceInfo info3 = new DeviceInfo();
                String addr3 = info3.address = RideState.INSTANCE.selectedAddress;
                info3.nickName = SensorStore2.INSTANCE.getNickName(addr3);
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(fileListView), false, info3, new ViewFactory(fileListView, 1));
                break;
            }
            case 19: {
                // Accepts a custom averaging time only when the status is "ok" and the number lies
                // in 1 to 300 inclusive. For example, 30 is stored, sent to the device as a packet
                // tagged 5 and shown in the label. 0, a missing number (which defaults to 0) or
                // 301 instead show the out-of-range dialog with bounds 1 and 300.
                if("ok".equals(intent.getStringExtra("status"))) {
                    int avrPowerTime = intent.getIntExtra("number", 0);
                    AvrPowerTimeView timeView = (AvrPowerTimeView) this.owner;
                    if(avrPowerTime > 0 && avrPowerTime <= 300) {
                        avrPowerTime = Math.min(Math.max(avrPowerTime, 1), 300);
                        timeView.avrPowerConfig.setCustomAvrPowerTime(avrPowerTime);
                        DeviceSettingsManager settings = timeView.cyclingSettings;
                        settings.dispatcher3.runWhenBound(new FitHeaderPacket(avrPowerTime, 5));
                        timeView.updateTimeLabel();
                    }
                    else {
                        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(timeView.getContext().getString(R.string.mes_out_of_range, new Object[]{Integer.valueOf(1), Integer.valueOf(300)}), timeView.getContext().getString(R.string.dialog_ok), null);
                        dialog.showNowIn(timeView.getContext(), timeView.pageHandler);
                    }
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 20: {
                // Same rule as kind 19 with a range of 1 to 300, applied to the power view's
                // counter. Afterwards its units are refreshed.
                if("ok".equals(intent.getStringExtra("status"))) {
                    int time = intent.getIntExtra("number", 0);
                    AvrPowerView powerView = (AvrPowerView) this.owner;
                    if(time > 0 && time <= 300) {
                        time = Math.min(Math.max(time, 1), 300);
                        powerView.counter.setCustomAvrPowerTime(time);
                        DeviceSettingsManager settings = powerView.listener;
                        settings.dispatcher3.runWhenBound(new FitHeaderPacket(time, 5));
                        powerView.refreshUnits();
                    }
                    else {
                        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(powerView.getContext().getString(R.string.mes_out_of_range, new Object[]{Integer.valueOf(1), Integer.valueOf(300)}), powerView.getContext().getString(R.string.dialog_ok), null);
                        dialog.showNowIn(powerView.getContext(), powerView.state);
                    }
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 22: {
                if(intent.getIntExtra("index", -1) == 0) {
                    // On the first choice, writes fixed kinds into the two computer setting values
                    // and redraws them.
                    ComputerSettingView csv = (ComputerSettingView) this.owner;
                    csv.firstValue.kind = 1;
                    csv.secondValue.kind = 0x7F;
                    csv.refreshValues();
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 23: {
                if(intent.getIntExtra("index", -1) == 0) {
                    // On the first choice, writes fixed kinds into the upper, middle and lower
                    // display items and redraws them.
                    DisplayCustomizationView customizationView = (DisplayCustomizationView) this.owner;
                    customizationView.upperItem.kind = 1;
                    customizationView.middleItem.kind = 1;
                    customizationView.lowerItem.kind = 63;
                    customizationView.resetValues();
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 25: {
                if(intent.getIntExtra("index", -1) == 0) {
                    ScreenSwapView swapView = (ScreenSwapView) this.owner;
                    DeviceSettings deviceSettings = swapView.screenController;
                    // Reloads the screen set for the current set id. The GPS200 model is chosen
                    // when the device's stored characteristics are a known type; otherwise SC100B
                    // is used.
                    int displayIndex = deviceSettings.getScreenSetId();
                    SensorStore2 store = SensorStore2.INSTANCE;
                    swapView.swapSet = store.getScreenSetting(displayIndex, TypeFlags.isKnownType(store.getCedsCharacteristics(deviceSettings.deviceId)) ? SensorModel.GPS200 : SensorModel.SC100B);
                    swapView.refreshValues();
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 26: {
                if("ok".equals(intent.getStringExtra("status"))) {
                    int watt = intent.getIntExtra("number", 0);
                    // FTP values from 0 to 1999 inclusive are accepted, so a missing number
                    // (default 0) is accepted as 0. For example, 250 is stored, sent as a packet
                    // tagged 6 and applied. 2000 or -1 show the out-of-range dialog.
                    if(watt < 0 || watt > 1999) {
                        FtpSettingView ftp = (FtpSettingView) this.owner;
                        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(ftp.getContext().getString(R.string.mes_out_of_range, new Object[]{Integer.valueOf(0), Integer.valueOf(1999)}), ftp.getContext().getString(R.string.dialog_ok), null);
                        dialog.showNowIn(ftp.getContext(), ftp.controller);
                    }
                    else {
                        FtpSettingView ftp2 = (FtpSettingView) this.owner;
                        int wVal = ftp2.watt = Math.min(watt, 1999);
                        DeviceSettingsManager settings = ftp2.store;
                        settings.dispatcher3.runWhenBound(new FitHeaderPacket(wVal, 6));
                        ftp2.domain();
                    }
                }

                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                break;
            }
            case 28: {
                ((LocalReceiverManager) this.payload).unregisterFromSystem();
                ((FirmwareUpdateView) ((SwitchingCallback) this.owner).target).goBack();
                break;
            }
            default: {
                // Here `payload` is the optional dismiss listener, which may be null, and `owner`
                // is the receiver manager to unregister.
                DismissListener2 listener2 = (DismissListener2) this.payload;
                if(listener2 != null) {
                    listener2.onDismiss();
                }

                ((LocalReceiverManager) this.owner).unregisterFromSystem();
                break;
            }
        }
    }

    /**
     * Cancels every slot from 0 to the array length. Empty slots are skipped by `cancelTask`.
     */
    public void cancelAll() {
        int index = 0;
        while(index < ((ScheduledFuture[]) this.owner).length) {
            this.cancelTask(index);
            ++index;
        }
    }

    /**
     * Downloads into "download.tmp" in the directory held by `payload`. The file is copied to the
     * destination only when the response was 200, the body was read to its end and the `owner`
     * flag was not set. True is returned only when the status and the read both succeed.
     */
    public boolean downloadFile(String urlString, String destinationPath) {
        AtomicBoolean cancelled = (AtomicBoolean) this.owner;
        boolean ok = false;
        HttpURLConnection connection;
        try {
            URL url = new URL(urlString);
            connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // A 30-second read timeout bounds each blocking read.
                connection.setReadTimeout(30000);
            }
            catch(IOException ignored) {
            }
        }
        catch(Exception exception) {
            // A malformed URL or any other failure while creating the URL returns false before any
            // file is touched.
            return ok;
        }

        File f = new File(((File) this.payload), "download.tmp");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        }
        catch(FileNotFoundException exception) {
            // If the temporary file cannot be opened, the method returns false.
            return ok;
        }

        connection.setRequestProperty("Authorization", "Basic " + XmlParser.getTag(15));
        byte[] buffer = new byte[1024];
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Set only when the whole body was read and the stream closed cleanly.
        boolean completed = false;
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "keep-alive");
            // Redirects are not followed. A redirect response is therefore not 200 and the
            // download reports false.
            connection.setInstanceFollowRedirects(false);
            try {
                connection.connect();
                if(connection.getResponseCode() == 200) {
                    InputStream is = connection.getInputStream();
                    boolean reachedEnd = false;
                    while(true) {
                        // Reads in chunks of up to 1024 bytes. A chunk that cannot be written ends
                        // the loop early.
                        int read = is.read(buffer);
                        if(read == -1) {
                            reachedEnd = true;
                            break;
                        }

                        try {
                            fos.write(buffer, 0, read);
                        }
                        catch(IOException exception) {
                            break;
                        }

                        // The cancel flag is checked after each written chunk. Setting it from
                        // another thread stops the download within one more chunk and leaves
                        // `reachedEnd` false.
                        if(cancelled.get()) {
                            break;
                        }
                    }

                    is.close();
                    completed = reachedEnd;
                }
            }
            catch(IOException exception) {
                exception.printStackTrace();
            }
        }
        catch(ProtocolException ignored) {
        }

        // Re-reads the status only after a full read, so `ok` needs both a completed body and a
        // 200 response.
        if(completed) {
            try {
                if(connection.getResponseCode() == 200) {
                    ok = true;
                }
            }
            catch(IOException exception) {
                exception.printStackTrace();
            }
        }

        connection.disconnect();
        try {
            fos.flush();
            fos.close();
        }
        catch(IOException ignored) {
        }

        // Checks the flag again, so a cancel that arrives after the last chunk still prevents the
        // copy.
        if(ok && !cancelled.get()) {
            AndroidCompatHelper.copyFile(f, new File(destinationPath));
        }

        // Deletes the temporary file on both success and failure once the method gets this far.
        f.delete();
        return ok;
    }

    @Override
    public void onToggled(boolean checked) {
        switch(this.kind) {
            // Kind 21 saves the countdown preference and then sends an update packet tagged 25 to
            // the device.
            case 21: {
                SettingsStore store = (SettingsStore) this.payload;
                Utils.saveBoolean(store.prefs, "countdown_availability", checked);
                DeviceSettingsManager settings = ((CountdownView) this.owner).settings;
                settings.dispatcher3.runWhenBound(new androidx.emoji2.text.c_2(25));
                break;
            }
            default: {
                DivisionGridView layoutView = (DivisionGridView) this.owner;
                // Keeps at least one screen enabled. With availableScreenCount 1, switching off is
                // refused and the switch is forced back on. In every other case the pending layout
                // simply takes the new state.
                if(layoutView.availableScreenCount != 1 || checked) {
                    layoutView.screenLayoutPending.enabledFlag = checked;
                }
                else {
                    ((SlideSwitch) this.payload).setChecked(true);
                }

                break;
            }
        }
    }

    @Override
    public View getContentView() {
        switch(this.kind) {
            // For kind 16, builds the trip detail page from the file list's shared header, data
            // source and helper views. `setupPager` comes last, after the trip and type are set.
            case 16: {
                FileListView listView = (FileListView) this.owner;
                TripDetailView view = new TripDetailView(listView.getContext(), listView.header, listView.dataSource);
                view.setMapController(listView.mapController);
                view.setSlideView(listView.slideView);
                view.setFunctionView(listView.functionView);
                view.setOperationView(listView.operationView);
                view.setTitleEditView(listView.titleEditor);
                view.setIndicatorHeight(listView.indicatorHeight);
                view.setType(LapMode.Activity);
                view.setTrip(((TripV3) this.payload));
                view.setupPager();
                return view;
            }
        }

        // Any other kind builds a settings page for the device view, sharing that view's host,
        // controller and helper list views.
        DeviceView deviceView = (DeviceView) this.owner;
        DeviceSettingsView settingsView = new DeviceSettingsView(deviceView.getContext(), deviceView.host, deviceView.controller);
        settingsView.setMapController(deviceView.mapController);
        settingsView.setFunctionView(deviceView.functionView);
        settingsView.setOperationView(deviceView.operationView);
        settingsView.setFunctionListView(deviceView.functionListView);
        settingsView.setFunctionLapListView(deviceView.functionLapListView);
        settingsView.setFunctionSwitchListView(deviceView.functionSwitchListView);
        settingsView.setPostalAddressListView(deviceView.postalAddressListView);
        settingsView.setDestinationItemHeight(deviceView.destinationItemHeight);
        return settingsView;
    }

    /**
     * Times are in milliseconds. Any task already in the slot is cancelled first, so each index
     * holds at most one task. For example, index 0 with delays 0 and 1000 runs the runnable
     * immediately and then once per second.
     */
    public void scheduleRepeating(int index, Runnable runnable, long initialDelay, long period) {
        TimeUnit tu = TimeUnit.MILLISECONDS;
        this.cancelTask(index);
        ScheduledFuture future = ((ScheduledExecutorService) this.payload).scheduleAtFixedRate(runnable, initialDelay, period, tu);
        ((ScheduledFuture[]) this.owner)[index] = future;
    }

    /**
     * Resets the handler's byte count and text buffer and points it at the output stream. The
     * account parameters are then written as the request body.
     */
    @Override
    public void writeBody(DataOutputStream out) throws IOException {
        TypedHandler handler = (TypedHandler) this.payload;
        handler.count = 0;
        ((StringBuilder) handler.payload).setLength(0);
        handler.target = out;
        AndroidCompatHelper.appendAccountParams(handler, ((Accounts) this.owner));
    }

    /**
     * Sends an action tagged 13 to the controller's dispatcher once the service is bound.
     */
    @Override
    public void onStop() {
        ((BaseController) this.owner).dispatcher.runWhenBound(new androidx.emoji2.text.c_2(13));
    }

    @Override
    public void signRequest(Token token, OAuthRequest request) {
        // Adds the OAuth 2.0 bearer header carrying the access token string.
        request.addHeader("Authorization", "Bearer " + token.getToken());
    }

    /**
     * Takes the payload before the owner. The boolean only selects this overload and changes
     * nothing else.
     */
    public DispatchHandler(Object payload, Object owner, int kind, boolean swapped) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Builds the scheduler role. The thread pool and the slot array share the same size, so valid
     * slot indices are 0 to poolSize-1.
     */
    public DispatchHandler(int poolSize) {
        this.kind = 9;
        this.payload = Executors.newScheduledThreadPool(poolSize);
        this.owner = new ScheduledFuture[poolSize];
    }

    public DispatchHandler(LoggerService service, int kind) {
        this.kind = kind;
        switch(kind) {
            // Kind 2 prepares the device matcher, with the service as owner and a fresh callback
            // whose flag starts false.
            case 2: {
                this.owner = service;
                ServiceCallback callback = new ServiceCallback(8);
                callback.flag = false;
                this.payload = callback;
                return;
            }
            default: {
                // Every other kind prepares `downloadFile`: a cancel flag that starts false and
                // the service's private files directory for the temporary file.
                this.owner = new AtomicBoolean(false);
                this.payload = service.getFilesDir();
                return;
            }
        }
    }

    /**
     * Kind 7 request-body role. The context argument is not stored.
     */
    public DispatchHandler(TypedHandler handler, Context context, Accounts accounts) {
        this.kind = 7;
        this.payload = handler;
        this.owner = accounts;
    }

    public DispatchHandler(int kind, byte marker) {
        this.kind = kind;
        switch(kind) {
            // Kind 6 leaves both `payload` and `owner` null.
            case 6: {
                return;
            }
            default: {
                // Other kinds hold a new `ConditionVariable` as payload for waiting and signalling
                // between threads.
                this.payload = new ConditionVariable();
                this.owner = null;
                return;
            }
        }
    }

    /**
     * Kind 27 keeps the switching page for `onConnect` and `onSelected`, and the controller for
     * `onStop`.
     */
    public DispatchHandler(Context context, SwitchingCallback page, BaseController controller) {
        this.kind = 27;
        this.payload = page;
        this.owner = controller;
    }
}
