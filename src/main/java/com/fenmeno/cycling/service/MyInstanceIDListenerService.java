/*
 * Reacts to Firebase token refreshes. On Android O and later it only records a flag in shared
 * preferences, while older versions start RegistrationIntentService with the refresh details as
 * extras.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.trip2.PushPreferences;

import com.fenmeno.cycling.R;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated. On Android O and later only a
     * refresh flag is stored; earlier versions start the registration service.
     */
    @Override
    public final void onTokenRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag is kept in the private "firebase_token" preferences file under "refresh",
            // and apply writes it asynchronously.
            SharedPreferences sharedPref = getSharedPreferences("firebase_token",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("refresh", true).apply();

        } else {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("refresh", true);
            intent.putExtra("locale", getString(R.string.locale));
            // PushPreferences must be initialised before its tertiary preferences are read; a
            // missing availability value counts as true.
            PushPreferences.init(getApplicationContext());
            intent.putExtra("test", PushPreferences.tertiary.prefs.getBoolean("availability", true));
            startService(intent);
        }
    }
}
