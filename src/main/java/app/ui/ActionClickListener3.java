/*
 * Handles the buttons of a FileListView page, choosing the action by kind. For kind 0 on the Main
 * level, it hides the type selector and toggles the slide panel; on any other level it steps back
 * to the previous page in the parent flipper. Any other kind pushes the page that ViewFactory kind
 * 0 builds.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final FileListView owner;

    public ActionClickListener3(FileListView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View item) {
        switch(this.kind) {
            case 0: {
                if(this.owner.method == PageLevel.Main) {
                    this.owner.filterController.typeSelector.setVisibility(View.INVISIBLE);
                    this.owner.slideView.toggle();
                } else {
                    boolean backAction = false;
                    // This branch only runs when method is not Main, so backAction always ends up
                    // true.
                    if(this.owner.method != PageLevel.Main) {
                        backAction = true;
                    }
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, backAction, false, false);
                }

                break;
            }
            default:
                // ViewFactory kind 0 builds a DeleteActivityItem page seeded with this list's
                // entries.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new ViewFactory(this.owner, 0));
                break;
        }
    }
}
