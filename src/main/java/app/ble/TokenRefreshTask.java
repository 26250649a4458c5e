package app.ble;

import android.content.Context;

import app.broadcast.AndroidCompatHelper;

/**
 * Renews the push topic subscription off the main thread, as RegistrationIntentService does on
 * older systems. The test flag is carried like that service's "test" extra, which it also reads
 * without using.
 */
public final class TokenRefreshTask implements Runnable {
    public final Context context;
    public final String locale;
    public final boolean refresh;
    public final boolean test;

    public TokenRefreshTask(Context context, String locale, boolean refresh, boolean test) {
        this.context = context;
        this.locale = locale;
        this.refresh = refresh;
        this.test = test;
    }

    @Override
    public final void run() {
        AndroidCompatHelper.updateTopicSubscription(context, locale, refresh);
    }
}
