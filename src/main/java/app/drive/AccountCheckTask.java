/*
 * Checks that the Drive client can reach the signed-in account by fetching the user's display
 * name, and reports the outcome through a local broadcast. A successful fetch sends a sign-in
 * success action. A RecoverableAuthException sends an action carrying the recovery intent and
 * request code 7011, so a receiver can start it for a result. Other I/O errors are only printed,
 * with no broadcast.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import auth.client.RecoverableAuthException;

import com.google.api.services.drive.model.About;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class AccountCheckTask implements Callable {
    public final DriveBackupManager driveHelper;
    public final Context context;

    public AccountCheckTask(DriveBackupManager driveHelper, Context context) {
        this.driveHelper = driveHelper;
        this.context = context;
    }

    @Override
    public final Object call() {
        final Context context = this.context;
        try {
            About about = driveHelper.drive.about().get().setFields("user/displayName").execute();
            String displayName = about.getUser().getDisplayName();
            final Intent intent = new Intent("ACTION_GOOGLE_SIGN_IN_SUCCESS");
            AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
        } catch (RecoverableAuthException e) {
            final Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
            intent.putExtra("intent", e.getRecoverableException().getIntent());
            intent.putExtra("requestCode", 7011);
            AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
        } catch (IOException e) {
            String msg = e.getMessage();
            e.printStackTrace();
        }
        return null;
    }
}
