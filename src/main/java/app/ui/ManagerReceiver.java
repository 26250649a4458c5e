/*
 * Receiver callback that unregisters its LocalReceiverManager from the system whenever a broadcast
 * arrives, whatever the kind, so each registration handles one broadcast. Kind 2 also reads the
 * intent's "index" extra first, and only a value of 0 starts the store-page activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class ManagerReceiver implements ReceiverCallback {

    /**
     * Chooses the branch in onReceive; every value except 2 only unregisters.
     */
    public final int kind;
    public final LocalReceiverManager manager;

    public ManagerReceiver(LocalReceiverManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 0:
                this.manager.unregisterFromSystem();
                break;
            case 1:
                this.manager.unregisterFromSystem();
                break;
            case 2:
                // Index 0 opens the store page of the mail app
                if(intent.getIntExtra("index", -1) == 0) {
                    Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.gm"));
                    storeIntent.setFlags(268435456);
                    context.startActivity(storeIntent);
                }

                this.manager.unregisterFromSystem();
                break;
            default:
                this.manager.unregisterFromSystem();
        }

    }
}
