/*
 * Drives a web sign-in page and captures the authorization code from its redirect. Each page start
 * shows a non-cancelable progress dialog and restarts a ten-second timer; each page finish
 * dismisses the dialog and cancels the timer. shouldOverrideUrlLoading stores the decoded code in
 * owner.authUrl. When a finished page finds a code there, it shows a fresh progress dialog and
 * restarts loader 3 with a SettingsLoader carrying the code.
 */
package app.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Timer;

import app.compat.LoaderManagerDelegate;
import app.dialog.ProgressDialogFragment;
import app.intent.Utils;
import ble.protocol.ApiEndpoints;

public final class OAuthWebViewClient
    extends WebViewClient
{
    public final TrainingPeaksLoginView owner;

    public OAuthWebViewClient(TrainingPeaksLoginView owner) {
        this.owner = owner;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        ProgressDialogFragment dialog;

        super.onPageFinished(webView, url);

        dialog = ProgressDialogFragment.find(owner.getContext(), owner.navigator);
        if (dialog != null) {
            dialog.dismissIn(owner.getContext(), owner.navigator);
        }

        owner.cancelTimer();

        owner.getContext();

        String tokenCode = owner.authUrl;
        // Non-null only when the last intercepted URL matched the callback pattern with a code
        // parameter.
        if (tokenCode != null) {
            dialog = ProgressDialogFragment.find(owner.getContext(), owner.navigator);
            if (dialog != null) {
                dialog.dismissIn(owner.getContext(), owner.navigator);
                dialog = null;
            }

            if (dialog == null) {
                dialog = ProgressDialogFragment.newInstance(0, null, null);
                dialog.setCancelable(false);
                dialog.showNowIn(owner.getContext(), owner.navigator);
            }

            LoaderManagerDelegate loaderMan = owner.settings.bridge;
            // Loader id 3 is restarted, not just initialised, so each new code starts a new
            // SettingsLoader.
            loaderMan.restartLoader(3, null,
                new SettingsLoader(owner, owner.getContext(), tokenCode, loaderMan, 1));
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        ProgressDialogFragment dialog;

        super.onPageStarted(webView, url, favicon);

        if (ProgressDialogFragment.find(owner.getContext(), owner.navigator) == null) {
            dialog = ProgressDialogFragment.newInstance(0, null, null);
            dialog.setCancelable(false);
            dialog.showNowIn(owner.getContext(), owner.navigator);
        }

        owner.cancelTimer();
        // The previous timer is cancelled first, so only one ten-second PostTask is pending per
        // page load.
        owner.timer = new Timer();
        owner.timer.schedule(new PostTask(owner, 0), 10000L);

        owner.getContext();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        super.shouldOverrideUrlLoading(webView, url);

        owner.getContext();
        String dir = Utils.appendToBuilder(new StringBuilder(), ApiEndpoints.CALLBACK_URL, "?{0}={1}");
        MessageFormat format = new MessageFormat(dir);

        // Cleared first, so a redirect without a code never leaves an earlier code behind.
        owner.authUrl = null;
        try {
            // MessageFormat.parse throws ParseException unless the URL starts with the pattern
            // built above; {0} takes the parameter name and {1} the rest of the URL. For a
            // callback URL ending in ?code=a%2Fb, the args are code and a%2Fb, and the value
            // decodes to a/b.
            Object[] args = format.parse(url);
            for (Object arg : args) {
                String value = (String)arg;

            }

            if ("code".equals(args[0])) {
                try {
                    owner.authUrl = URLDecoder.decode((String)args[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            // Returning true stops the WebView from loading a matched callback URL; unmatched URLs
            // return false and load normally.
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
