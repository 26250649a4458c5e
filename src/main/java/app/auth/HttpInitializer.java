package app.auth;

import android.content.Context;
import android.content.Intent;


import com.google.android.gms.tasks.OnFailureListener;

import app.broadcast.AndroidCompatHelper;
import app.drive.DriveBackupManager;

/**
 * Failure of the silent Google sign-in: the host is asked to start the interactive sign-in, whose
 * result comes back with request code 7012.
 */
public final class HttpInitializer implements OnFailureListener {
    public final DriveBackupManager manager;
    public final Context context;

    public HttpInitializer(DriveBackupManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void onFailure(Exception e) {
        Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
        intent.putExtra("intent", this.manager.signInClient.getSignInIntent());
        intent.putExtra("requestCode", 7012);
        AndroidCompatHelper.getLocalBroadcaster(this.context).sendBroadcast(intent);
    }
}
