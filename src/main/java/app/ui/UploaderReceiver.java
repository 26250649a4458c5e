/*
 * Follows an uploader service through local broadcasts and keeps share switches in step. Kind 0
 * reacts to a negative index by showing a blocking progress dialog and broadcasting a cancel
 * request. Any other kind rewrites the progress dialog's message from the total, index and flag
 * extras. onToggled refreshes the Facebook and Twitter share rows from their switches and the
 * stored Twitter tokens.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import androidx.fragment.app.DialogFragment;

import app.analytics.Analytics;
import app.broadcast.AndroidCompatHelper;
import app.compat.LoadingDialog;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.trip2.AppPreferences;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

public final class UploaderReceiver implements ReceiverCallback, ToggleCallback {

    public final ActivityController owner;
    public final int kind;

    public UploaderReceiver(ActivityController controller, int i) {
        this.kind = i;
        this.owner = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // A missing index reads as 0 and does nothing; only negative values trigger the
                // cancel.
                if (intent.getIntExtra("index",0) < 0) {
                    ActivityController controller = this.owner;
                    // The dialog starts with no message. Later broadcasts to the other kind fill
                    // it in.
                    ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0,
                            null, null);
                    dialog.setCancelable(false);
                    dialog.showNowIn(controller.getContext(), controller.fragmentManager);
                    Intent cancelIntent = new Intent("ACTION_UPLOADER_SERVICE_CANCEL");
                    AndroidCompatHelper.getLocalBroadcaster(controller.getContext()).sendBroadcast(cancelIntent);
                }
                return;
            default:
                int total = intent.getIntExtra("total",0);
                int index = intent.getIntExtra("index",0);
                int flag = intent.getIntExtra("flag",0);
                ActivityController activityController = this.owner;
                DialogFragment fragment = ProgressDialogFragment.find(activityController.getContext(), activityController.fragmentManager);
                // With no progress dialog shown, the update is dropped. The dialog inside is cast
                // to LoadingDialog.
                if (fragment != null) {
                    SpannableStringBuilder message = PageTransitions.buildUploadMessage(activityController.getContext(), null, total, index, flag);
                    LoadingDialog dialog = (LoadingDialog) fragment.getDialog();
                    dialog.setMessage(message);
                }
        }
    }

    @Override
    public void onToggled(boolean isChecked) {
        ActivityController controller = owner;
        boolean facebookChecked = ((SlideSwitch) controller.findViewById(R.id.slide_facebook)).isChecked();
        boolean twitterChecked = ((SlideSwitch) controller.findViewById(R.id.slide_twitter)).isChecked();

        AppPreferences preferences = AppPreferences.INSTANCE;
        Analytics analytics = Analytics.INSTANCE;

        // The Facebook row always gets false as its second argument, whatever its switch shows.
        controller.updateShareItem(R.id.bar_facebook, false, facebookChecked, R.id.frame_facebook, R.id.slide_facebook);
        String[] strArr = preferences.getTwitterTokens();
        // Both token slots must be non-null, and the toggle must be on. For example, stored tokens
        // with isChecked false still give false.
        boolean twitterIsSet = strArr[0] != null && strArr[1] != null;
        if (!isChecked)
            twitterIsSet = false;
        controller.updateShareItem(R.id.bar_twitter, twitterIsSet, twitterChecked, R.id.frame_twitter, R.id.slide_twitter);
    }
}
