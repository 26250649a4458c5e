/*
 * A click listener that finishes the given NoticeActivity, so tapping the view it is attached to
 * closes the notice screen.
 */
package app.cycling.callback;

import android.view.View;

import com.fenmeno.cycling.NoticeActivity;

public final class CloseNoticeListener implements View.OnClickListener {
    public final NoticeActivity activity;
    public CloseNoticeListener(NoticeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
