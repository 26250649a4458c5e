package app.cache;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

import app.drive.DriveBackupManager;

/**
 * Success of a Google sign-in; kind 12 is the silent sign-in of the backup page: the account is
 * kept and the Drive client built for it.
 */
public final class SuccessDispatcher implements OnSuccessListener {
    public final DriveBackupManager manager;
    public final Context context;
    public final int kind;
    public final boolean flag;

    public SuccessDispatcher(DriveBackupManager manager, Context context, int kind, boolean flag) {
        this.manager = manager;
        this.context = context;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void onSuccess(Object result) {
        GoogleSignInAccount account = (GoogleSignInAccount) result;
        this.manager.account = account;
        this.manager.connectDrive(this.context, account);
    }
}
