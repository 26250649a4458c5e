/*
 * Callback for dialogs shown over a TargetAltitudeView. Dismissing returns the owner's parent
 * flipper to its previous page in every mode. A selection of 0 does the same, while any other
 * selection asks the owner's adapter to show a save error, passing a new handler in mode 1 whose
 * dismissal also goes back one page.
 */
package app.ui;

import app.core2.ViewUtils;

public final class DismissHandler2 implements ValueListener2, DismissListener2 {
    public final int mode;
    public final TargetAltitudeView owner;

    public DismissHandler2(TargetAltitudeView target, int mode) {
        super();
        this.mode = mode;
        this.owner = target;
    }

    @Override
    public void onDismiss() {
        switch (mode) {
            default:
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
                break;
            case 1:
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
                break;
        }
    }

    @Override
    public void onSelected(int which) {
        if (which == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
            return;
        }
        DismissHandler2 handler = new DismissHandler2(owner, 1);
        owner.adapter.showSaveError(handler);
    }
}
