/*
 * Handles clicks on the general home screen, with one instance per button told apart by type. Type
 * 0 toggles the owner's slide view and sends its new state through the owner's settings. Every
 * other type pushes a page onto the owner's parent flipper, built by a PageViewFactory whose type
 * is this type minus one; any value that is not 0 to 6, negatives included, opens factory page 6.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;

public final class ClickHandler2 implements View.OnClickListener {
    public final GeneralHomeView owner;
    public final int type;

    public ClickHandler2(GeneralHomeView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // type is fixed at construction, so each listener instance always takes the same branch.
        switch (this.type) {
            case 0:
                this.owner.slideView.toggle();
                // This runs after toggle, so the flag sent is the new state: opened
                // is false when closed.
                this.owner.settings.sendFlags(!this.owner.slideView.opened, false);
                return;
            case 1:
                // The page cases differ only in the factory type; all pass false and null to
                // showNextPage.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 0));
                return;
            case 2:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 1));
                return;
            case 3:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 2));
                return;
            case 4:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 3));
                return;
            case 5:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 4));
                return;
            case 6:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 5));
                return;
            default:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new PageViewFactory(this.owner, 6));
                return;
        }
    }
}
