/*
 * Account screen that logs in to TrainingPeaks through OAuth in an embedded web view. getExtraView
 * creates the web view and must run before loadData, which clears cookies, loads the authorization
 * page into it and flips to the web view child. setup2 switches the window to resize for the
 * keyboard, and release switches it back to pan and cancels any timer. Removing the account
 * overwrites the stored access token and athlete entries. setLoginState passes the login flag on
 * to ExternalServiceAccount.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import app.broadcast.AndroidCompatHelper;
import app.oauth.builder.OAuthServiceBuilder;
import app.compat.FragmentManagerDelegate;
import app.dialog.SimpleDialogFragment;
import app.oauth.OAuthService;
import app.task.BlinkTask;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;
import ble.protocol.ApiEndpoints;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.social.TrainingPeaksApi;

import java.util.Timer;

public final class TrainingPeaksLoginView extends AccountFlipper {
    public static final int MODE_NONE;

    public final Handler handler;
    public Timer timer;
    public WebView webView;

    public final BlinkTask timeoutTask = new BlinkTask(this, 21);

    public String authUrl = null;

    public TrainingPeaksLoginView(Context context, FragmentManagerDelegate fragmentManager, ExternalServiceAccount account) {
        super(context, fragmentManager, account);

        this.handler = new Handler(Looper.getMainLooper());
        setup(context);
    }

    /**
     * Shows the account error message with a single done button; the second button label is null.
     */
    public static void showAccountError(TrainingPeaksLoginView loginView) {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                loginView.getContext().getString(R.string.mes_account_error_alert),
                loginView.getContext().getString(R.string.dialog_done),
                null);
        dialog.showNowIn(loginView.getContext(), loginView.navigator);
    }

    private void setup(Context context) {
    }

    @Override
    public void release() {
        super.release();
        cancelTimer();

        // The activity may be gone by the time release runs, so the soft input mode is restored
        // only when an instance exists.
        Activity ctx = MainActivity.instance;
        if (ctx != null) {
            ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void setup2() {
        bindListeners();
        Activity ctx = MainActivity.instance;
        ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View getExtraView() {
        WebView wv = new WebView(getContext());
        // JavaScript is enabled for the sign-in page, and OAuthWebViewClient, which holds this
        // view, receives the page loads.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new OAuthWebViewClient(this));
        webView = wv;
        return wv;
    }

    @Override
    public String getAccount() {
        return null;
    }

    @Override
    public int getLoginViewId() {
        return R.layout.login_tp;
    }

    @Override
    public int getTitleStringId() {
        return R.string.account;
    }

    @Override
    public void loadData() {
        this.authUrl = null;
        // Clearing and syncing cookies first makes the sign-in page start with no earlier session.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        WebView wv = webView;
        OAuthService service = new OAuthServiceBuilder()
                .provider(TrainingPeaksApi.class)
                .apiKey(AndroidCompatHelper.eventKey)
                .apiSecret(AndroidCompatHelper.fileKey)
                .callback(ApiEndpoints.trainingPeaksCallback)
                .scope("file:write")
                .build();
        service.getAuthorizationUrl(null);
        wv.loadUrl(service.getAuthorizationUrl(null));

        // Child 1 of this flipper is the web view page.
        setDisplayedChild(1);
    }

    @Override
    public void onAccountRemoved() {
        AppPreferences prefs = AppPreferences.INSTANCE;
        SharedPreferences.Editor prefsEditor = prefs.prefs.edit();
        // Each key is written through its own editor and committed on its own.
        prefsEditor.putString("tp_access_token", XmlParser.convertToBin(null));
        prefsEditor.commit();

        prefsEditor = prefs.prefs.edit();
        prefsEditor.putString("tp_athlete", XmlParser.convertToBin(null));
        prefsEditor.commit();
    }

    @Override
    public void setLoginState(boolean loggedIn) {
        ExternalServiceAccount.setTrainingPeaksAvailability(loggedIn);
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Setting the field to null makes further calls do nothing until a new timer is
            // assigned.
            timer = null;

            Context ctx = getContext();
        }
    }

    static {
        MODE_NONE = 0;
    }
}
