/*
 * Answers a dialog on the recording-interval page: entry 0 goes back a page, and any other entry
 * shows a save error whose dismissal also goes back.
 */
package app.ui;

import app.core2.ViewUtils;

//==================================================================================================
// EVENT LISTENER
//==================================================================================================
public final class MenuDialogCallback implements ValueListener2, DismissListener2 {

    /** owner */
    public final RecordingIntervalGroup owner;
    public final int mode;

    public MenuDialogCallback(final RecordingIntervalGroup owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onSelected(int position) {
        final RecordingIntervalGroup owner = this.owner;
        if (position == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
            return;
        }
        // The error dialog reports back to a new callback in mode 1, whose onDismiss returns to
        // the previous page.
        final MenuDialogCallback l = new MenuDialogCallback(owner, 1);
        owner.pageList.showSaveError(l);
    }

    // the dialog was dismissed
    @Override
    public void onDismiss() {
        // Both modes take the same path, so dismissal always leads to the previous page.
        if (this.mode == 1) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, false, false, false);
        } else {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, false, false, false);
        }
    }
}
