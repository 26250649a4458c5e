/*
 * Callback for dialogs shown from ScreenSwapView. An index of 0 goes back to the previous page;
 * any other index shows the save error dialog with a new handler of kind 0. Every dismissal goes
 * back to the previous page whatever the kind, so both switch branches act the same.
 */
package app.ui;

import app.core2.ViewUtils;

public final class DialogResultHandler implements DismissListener2, IndexCallback {
    public final int kind;
    public final ScreenSwapView owner;

    public DialogResultHandler(ScreenSwapView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSelected(int which) {
        if(which == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, true, false, false);
        } else {
            DialogResultHandler handler = new DialogResultHandler(this.owner, 0);
            this.owner.screenProvider.showSaveError(handler);
        }
    }

    @Override
    public void onDismiss() {
        switch(this.kind) {
            case 0:
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, true, false, false);
                break;
            default:
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, true, false, false);
                break;
        }
    }
}
