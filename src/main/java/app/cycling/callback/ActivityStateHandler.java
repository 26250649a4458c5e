/*
 * Handles a failed request on the main activity, and acts only when the request id is 6. It first
 * releases the activity's bound service connection. Then it either starts a background DataLoader
 * with the code held in the shared PermissionHelper or falls back to the activity's account check.
 */
package app.cycling.callback;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.connection.ViewHolder;
import app.crash.FileBrowserDialog;
import app.dialog.ProgressDialogFragment;

import com.fenmeno.cycling.MainActivity;

public final class ActivityStateHandler extends AndroidCompatHelper {
    public final MainActivity activity;
    public final PermissionHelper state;

    public ActivityStateHandler(MainActivity mainActivity, PermissionHelper state) {
        super(0);
        this.activity = mainActivity;
        this.state = state;
    }

    @Override
    public final void onRequestFailed(int requestId) {
        // Only request id 6 is handled; every other id returns with nothing done.
        if (requestId == 6) {
            MainActivity activity = this.activity;
            FileBrowserDialog objectPool = activity.objectPool;
            // The unbind happens only while queue is set, and queue and filter are cleared right
            // after, so a repeated failure does not unbind the same connection again.
            if ((CustomTabsClient) objectPool.queue != null) {
                ((Context) objectPool.listener).unbindService((ViewHolder) objectPool.entries);
                objectPool.queue = null;
                objectPool.filter = null;
            }


            // The stored code picks the path: a non-null code goes to a background load, and a
            // null one runs the activity's account check directly.
            String code = (String) state.activity;
            if (code != null) {
                FragmentManagerDelegate fragmentManager = activity.getFragmentManagerDelegate();
                // The dialog is shown and made non-cancelable before the loader restarts, so it is
                // on screen while the type-0 load, chosen by the last constructor argument, runs
                // with this code.
                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, null, null);
                dialog.setCancelable(false);
                dialog.showNowIn(activity, fragmentManager);

                LoaderManagerDelegate loaderManager = activity.getLoaderManagerDelegate();
                loaderManager.restartLoader(3, null, new DataLoader(activity, activity, code, loaderManager, fragmentManager, 0));

            } else {
                activity.checkStravaAccount();

            }

        }
    }
}
