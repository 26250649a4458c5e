/*
 * Relays any broadcast it receives as a new broadcast. The new broadcast copies all extras, swaps
 * in the action CyclingComputer2 gives for received SMS and is limited to this app's own package.
 */
package com.fenmeno.cycling.cc;

import app.cycling.core.CyclingComputer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver {

    public SMSReceiver() {
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Intent receivedIntent = new Intent();
        receivedIntent.putExtras(intent);
        receivedIntent.setAction(CyclingComputer2.getSmsReceivedAction(context));
        // Setting the package limits delivery to receivers inside this app.
        receivedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(receivedIntent);
    }
}
