/*
 * Loads an account check result in the background for a DestinationView and hands it to the main
 * thread. loadData picks the mail provider by the owner's serviceIndex. It asks the owner's
 * settingsHost, which must be an AccountService, either to check the full credentials or to find a
 * matching account. onLoadFinished treats the result as a String, reports through sendLoaderId,
 * and posts a TaskRunner of kind 22 with that string to the main looper.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.fenmeno.cycling.mail.Mail;
import app.compat.LoaderManagerDelegate;
import app.core2.LoaderCallbacks;
import app.cycling.callback.TaskRunner;
import app.trip2.AccountService;

public final class ValueLoader extends LoaderCallbacks {

    public final String accountName;
    public final String password;
    public final String secret;
    public final LoaderManagerDelegate callbacks;
    public final DestinationView owner;
    public final String endpoint;
    public final String url;


    public ValueLoader(DestinationView owner, Context context, String accountName, String password, String secret, LoaderManagerDelegate callbacks, String endpoint, String url) {

        super(context);

        this.owner = owner;
        this.accountName = accountName;
        this.password = password;
        this.secret = secret;
        this.callbacks = callbacks;
        this.endpoint = endpoint;
        this.url = url;
    }

    @Override
    public final Object loadData(Bundle args) {

        Object resultObj = null;

        boolean extendedLayout = owner.extendedLayout;

        AccountService service = (AccountService) owner.settingsHost;

        // The extended layout checks the account name, password and secret. Otherwise the account
        // is looked up from the password and secret only. serviceIndex must be a valid index into
        // Mail.PROVIDERS.
        if (extendedLayout) {
            Mail.MailProvider type = Mail.PROVIDERS[owner.serviceIndex];
            resultObj = service.checkAccount(type, accountName, password, secret);
        } else {
            Mail.MailProvider type = Mail.PROVIDERS[owner.serviceIndex];
            resultObj = service.findMatchingAccount(type, password, secret);
        }

        return resultObj;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {

        // The loaded object must be a String or null; any other type throws ClassCastException
        // here.
        String accountName = (String)data;

        sendLoaderId(callbacks);

        int loaderId = DestinationView.DEFAULT_VALUE;

        // Posting to the main looper runs the task on the UI thread, whichever thread this
        // callback runs on.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new TaskRunner(this, accountName, 22));
    }
}
