/*
 * Callback for ScreenSetupView that returns to the previous page of the parent flipper. It does so
 * at once when the choice is 0 or when the dialog is dismissed. For any other choice it first
 * shows the save error through the view's helper with a kind 1 handler, whose own dismissal then
 * goes back.
 */
package app.ui;

import app.core2.ViewUtils;

public final class DismissHandler implements IndexCallback, DismissListener2 {
    public final int kind;
    public final ScreenSetupView owner;

    public DismissHandler(ScreenSetupView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSelected(int choice) {
        ScreenSetupView screenSetupView = this.owner;
        if (choice == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screenSetupView), null, false, false, false);
            return;
        }
        DismissHandler handler = new DismissHandler(screenSetupView, 1);
        screenSetupView.helper.showSaveError(handler);
    }

    @Override
    public void onDismiss() {
        // Both branches do the same thing, so kind changes nothing on dismissal.
        switch (this.kind) {
            case 1:
                ScreenSetupView screenSetupView = this.owner;
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screenSetupView), null, false, false, false);
                return;
            default:
                ScreenSetupView screenSetupView2 = this.owner;
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screenSetupView2), null, false, false, false);
                return;
        }
    }
}
