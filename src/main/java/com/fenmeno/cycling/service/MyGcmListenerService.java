/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. Each message's data map is
 * copied into a Bundle and a headline is chosen from it. The work is then handed to a
 * BackgroundTask on a new thread. A new token either sets a refresh flag in preferences or starts
 * RegistrationIntentService with refresh, locale and test extras.
 */
package com.fenmeno.cycling.service;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ble.BackgroundTask;
import app.trip2.PushPreferences;

import com.fenmeno.cycling.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

/**
 * Service for handling Google Cloud Messaging.
 */
public class MyGcmListenerService extends FirebaseMessagingService {
    public static final int DEFAULT_ID = 0;

    @Override
    public final void onMessageReceived(final RemoteMessage message) {
        final String from = message.getFrom();
        final Map<String, String> dataMap = message.getData();

        Bundle extras = new Bundle();

        // Each data value is stored as a String extra under its own key.
        for (final Object item : dataMap.entrySet()) {
            final Map.Entry dataItem = (Map.Entry) item;
            extras.putString((String) dataItem.getKey(), (String) dataItem.getValue());
        }

        for (final String key : extras.keySet()) {
            Objects.toString(key);
        }

        // Headline rule: use title if present, otherwise the first line of message; with neither,
        // the message is dropped. For example, message "Ride saved\nDetails" gives "Ride saved".
        String message1 = extras.getString("title");// for message.data.title

        if (message1 == null) {
            String body1 = extras.getString("message"); // for message.data.message
            if (body1 == null) {
                return;
            }
            message1 = body1.split("\n")[0];
        }

        // The task runs on its own thread, off the messaging callback, and receives the whole
        // bundle plus the headline.
        new Thread(new BackgroundTask(this, extras, message1, 4)).start();

        from.startsWith("/topics/");
    }

    @Override // FirebaseMessagingService
    public final void onNewToken(final String token) {
        // From API 26 on, no service is started here; only the refresh flag is stored in the
        // firebase_token preferences.
        if (Build.VERSION.SDK_INT >= 26) { // Android 8.0 (API level 26)
            getSharedPreferences("firebase_token", 0).edit().putBoolean("refresh", true).apply();
            return;
        }

        // send intent for register
        final Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("refresh", true);
        final String locale = getString(R.string.locale);
        intent.putExtra("locale", locale);
        PushPreferences.init(getApplicationContext());
        // init runs before this read so the preference store exists; test carries the tertiary
        // availability setting, which defaults to true.
        intent.putExtra("test", PushPreferences.tertiary.prefs.getBoolean("availability", true));
        startService(intent);
    }
}
