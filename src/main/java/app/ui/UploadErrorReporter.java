/*
 * Runnable that ends an upload step shown from a side menu. It dismisses the AutoPauseDialog held
 * as the presenter's listener, then, when status is non-zero, shows a dialog with the error code,
 * status and details. The listener and owner are cast without checks, so the presenter must hold
 * an AutoPauseDialog as its listener and a SideMenuView as its owner.
 */
package app.ui;

import com.fenmeno.cycling.R;

import app.core.MultiTaskHandler;
import app.dialog.AutoPauseDialog;
import app.dialog.SimpleDialogFragment;

public final class UploadErrorReporter implements Runnable {
    public final int errorCode;
    public final String details;
    public final MultiTaskHandler presenter;
    public final int status;

    public UploadErrorReporter(MultiTaskHandler multiTaskHandler, int status, int errorCode, String details) {
        this.presenter = multiTaskHandler;
        this.status = status;
        this.errorCode = errorCode;
        this.details = details;
    }

    @Override
    public final void run() {
        final MultiTaskHandler presenter = this.presenter;
        final AutoPauseDialog autoPauseDialog = (AutoPauseDialog)presenter.listener;
        final SideMenuView sideMenuView = (SideMenuView)presenter.owner;
        autoPauseDialog.dismiss(sideMenuView.getContext(), sideMenuView.activityHolder);
        final int status = this.status;
        // A status of 0 only dismisses the dialog and shows no error.
        if (status != 0) {
            final SideMenuView sideMenuView2 = (SideMenuView)presenter.owner;
            final String string = sideMenuView2.getContext().getString(R.string.dialog_ok);
            // Example: errorCode 5, status 2 and details "timeout" give four lines: "Upload
            // Error", "code 5", "status 2", "timeout".
            final SimpleDialogFragment instance = SimpleDialogFragment.newInstance("Upload Error\ncode " + this.errorCode + "\nstatus " + status + "\n" + this.details, string, null);
            instance.showNowIn(sideMenuView2.getContext(), sideMenuView2.activityHolder);
        }
    }
}
