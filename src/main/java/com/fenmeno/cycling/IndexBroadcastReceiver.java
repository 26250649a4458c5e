/*
 * Waits for a broadcast with an index extra. When the index is zero, it resets the main activity's
 * controller and re-sends, through the local broadcaster, the intent given at construction.
 */
package com.fenmeno.cycling;

import android.content.Context;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class IndexBroadcastReceiver implements ReceiverCallback {
    public final MainActivity activity;
    public final Intent forwardIntent;
    public final LocalReceiverManager dispatcher;

    public IndexBroadcastReceiver(final MainActivity context, final Intent intent, final LocalReceiverManager lbm) {
        this.activity = context;
        this.forwardIntent = intent;
        this.dispatcher = lbm;
    }

    @Override // ReceiverCallback
    public void onReceive(final Context context, final Intent intent) {
        final int indexFiltered = intent.getIntExtra("index", -1);

        // Only index 0 resets the current page and forwards; a missing extra reads -1 and forwards
        // nothing. The reset happens before forwarding.
        if (indexFiltered == 0) {
            final MainActivity context0 = activity;
            context0.controller.sendReset();

            AndroidCompatHelper.getLocalBroadcaster(context0).sendBroadcast(forwardIntent);
        }

        // Unregistering after any index value means only the first broadcast received is ever
        // acted on.
        dispatcher.unregisterFromSystem();
    }
}
