/*
 * A click handler for an UploadScreen: mode 0 toggles uploading, and any other mode calls
 * setSelection(0).
 */
package app.ui;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {

    public final UploadScreen owner;
    public final int mode;

    public ToggleClickListener(UploadScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                UploadScreen owner = this.owner;
                // While uploading, the flag is cleared and setUploading(false) runs; otherwise
                // requestAction(0) is called and the flag is left as it is.
                if (owner.uploading) {
                    owner.uploading = false;
                    owner.setUploading(false);
                } else {
                    owner.requestAction(0);
                }
                break;
            default:
                this.owner.setSelection(0);
        }
    }
}
