/*
 * Strava account page that signs in through a Custom Tabs browser page. The constructor registers
 * intentReceiver for ACTION_FWD_NEW_INTENT on a local receiver manager. setup2() registers that
 * manager with the system, changes the window's soft input mode and binds the Custom Tabs service
 * once a browser package is found. release() unbinds and unregisters. loadData opens the Strava
 * authorization URL in a tab, or offers to install a browser when none is enabled.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.connection.ViewHolder;
import app.res.ResourceUtil;
import app.core2.LocalReceiverManager;
import app.crash.FileBrowserDialog;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.trip.CommandDispatcher;
import app.trip2.ExternalServiceAccount;
import app.trip2.AppPreferences;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;

public final class StravaLoginView extends AccountFlipper {
    public static final int DEFAULT_REQUEST = 0;
    public CustomTabsClient connection;
    public CustomTabsSession session;
    /**
     * True only when bindCustomTabsService succeeded. release() unbinds only in that case, so
     * unbindService is never called on a connection that was not bound.
     */
    private boolean tabsBound;
    /**
     * The browser package found in setup2(). When it is null, no binding is attempted and
     * loadData's isAppEnabled check decides what the user sees.
     */
    public String packageName;
    public LocalReceiverManager eventBus;
    public final ViewStateHelper customTabsBuilder;
    public final ViewHolder connectionCallback;
    public final CommandDispatcher intentReceiver;

    public StravaLoginView(Context context, FragmentManagerDelegate configStore, ExternalServiceAccount accountStore) {
        super(context, configStore, accountStore);
        Handler handler = new Handler(Looper.getMainLooper());
        this.customTabsBuilder = new ViewStateHelper();
        this.connectionCallback = new ViewHolder(this, 1);
        this.intentReceiver = new CommandDispatcher(this, 20);
        // The receiver is registered here at construction but reaches the system only in setup2().
        this.setup(context);
    }

    private void setup(Context context) {
        (this.eventBus = new LocalReceiverManager(context, "Activity")).register("ACTION_FWD_NEW_INTENT", this.intentReceiver);
    }

    @Override
    public final void release() {
        super.release();
        // Unbinds only when the tabs service was bound; the session is dropped with it.
        if (this.tabsBound) {
            this.tabsBound = false;
            this.getContext().unbindService(this.connectionCallback);
            this.connection = null;
            this.session = null;
        }
        this.eventBus.unregisterFromSystem();
        // The soft input mode is changed only while MainActivity.instance is non-null: setup2 sets
        // 16 and release sets 32.
        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.getWindow().setSoftInputMode(32);
        }
    }

    @Override
    public final void setup2() {
        this.bindListeners();
        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.getWindow().setSoftInputMode(16);
        }
        this.eventBus.registerWithSystem();
        // A non-null client skips a second bind on repeated setup2 calls.
        if (this.connection != null) {
            return;
        }
        this.packageName = androidx.media.a_2.r(this.getContext());
        if (this.packageName == null) {
            return;
        }
        Context context = this.getContext();
        String browserPackage = this.packageName;
        CustomTabsServiceConnection serviceConnection = this.connectionCallback;
        // Binds with BIND_AUTO_CREATE and BIND_WAIVE_PRIORITY; an empty package leaves the intent implicit.
        this.tabsBound = CustomTabsClient.bindCustomTabsService(context, browserPackage, serviceConnection);
    }

    @Override
    public final View getExtraView() {
        return null;
    }

    @Override
    public String getAccount() {
        // getClass() throws NullPointerException when settings is null. The account name itself
        // comes from a static method on ExternalServiceAccount.
        this.settings.getClass();
        return ExternalServiceAccount.getStravaAccount();
    }

    @Override
    public int getLoginViewId() {
        return R.layout.login_strava;
    }

    @Override
    public int getTitleStringId() {
        return R.string.account;
    }

    @Override
    public final void loadData() {
        String authorizationUrl = AndroidCompatHelper.getStravaAuthorizationUrl();
        // This check runs first, so a missing browser shows the install dialog even when a session
        // exists.
        if (!FileBrowserDialog.isAppEnabled(this.getContext(), this.packageName)) {
            // No usable browser: ask the user to install one
            LocalReceiverManager registry = new LocalReceiverManager(this.getContext(), "Activity");
            // The dialog's result receiver is registered with the system before the dialog is
            // shown.
            registry.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(this, registry, 10));
            registry.registerWithSystem();
            SimpleDialogFragment.newInstance(this.getContext().getString(R.string.mes_request_chrome, this.getContext().getString(R.string.chrome_dialog_app_name)), this.getContext().getString(R.string.dialog_install), this.getContext().getString(R.string.dialog_cancel)).showNowIn(this.getContext(), this.navigator);
            return;
        }
        CustomTabsSession currentSession = this.session;
        // Without a session the call returns silently and no page opens.
        if (currentSession == null) {
            return;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(currentSession);
        // Shows the page title in the tab toolbar, and the share menu item.
        builder.setShowTitle(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
        CustomTabsIntent tabsIntent = builder.build();
        Context context = this.getContext();
        Uri uri = Uri.parse(authorizationUrl);
        Intent launchIntent = tabsIntent.intent;
        // The authorization URL is set as the tab intent's data and started through ResourceUtil
        // with no options Bundle.
        launchIntent.setData(uri);
        ResourceUtil.startActivity(context, launchIntent, null);
    }

    @Override
    public final void onAccountRemoved() {
        this.settings.getClass();
        AppPreferences store = AppPreferences.INSTANCE;
        SharedPreferences.Editor editor = store.prefs.edit();
        // The token key is overwritten with convertToBin(null) rather than removed. The refresh
        // token and account are then cleared through the store setters.
        editor.putString("strava_access_token", XmlParser.convertToBin(null));
        editor.commit();
        store.setStravaRefreshToken((String)null);
        store.setStravaAccount((String)null);
    }

    @Override
    public final void setLoginState(boolean avail) {
        this.settings.getClass();
        SharedPreferences prefs = AppPreferences.INSTANCE.prefs;
        // Saves avail under strava_availability in the AppPreferences shared preferences.
        Utils.saveBoolean(prefs, "strava_availability", avail);
    }
}
