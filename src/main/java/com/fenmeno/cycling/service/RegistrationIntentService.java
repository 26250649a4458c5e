/*
 * Handles registration requests on IntentService's worker thread, passing the intent's locale and
 * refresh flag on to AndroidCompatHelper.updateTopicSubscription.
 */
package com.fenmeno.cycling.service;

import android.app.IntentService;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        // A missing refresh extra reads as false and a missing locale as null; both are passed on
        // unchanged.
        final boolean update = intent.getBooleanExtra("refresh", false);
        final String locale = intent.getStringExtra("locale");
        intent.getBooleanExtra("test", false);

        AndroidCompatHelper.updateTopicSubscription(this, locale, update);
    }
}
