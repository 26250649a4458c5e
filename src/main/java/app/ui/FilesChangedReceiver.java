/*
 * A broadcast receiver whose onReceive only compares the intent action with ACTION_FILES_CHANGED,
 * keeping no result.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class FilesChangedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent packet) {
        packet.getAction().equals("ACTION_FILES_CHANGED");
    }
}
