package app.ui;

import android.view.View;

import app.core2.ViewUtils;

/**
 * Buttons of the account screen. Mode 2 is the menu button; the others open the page of one
 * service: 3 Atlas, 4 Atlas (test), 5 Strava, 6 TrainingPeaks, 0 Facebook, 1 Twitter.
 */
public final class ActionClickListener5 implements View.OnClickListener {
    public final int mode;
    public final AccountView owner;

    public ActionClickListener5(AccountView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                showPage(4);
                return;
            case 1:
                showPage(5);
                return;
            case 2:
                owner.slideView.toggle();
                return;
            case 3:
                AccountView.authenticate(owner, MapProvider.FenmenoAtlas);
                return;
            case 4:
                AccountView.authenticate(owner, MapProvider.FenmenoAtlasTest);
                return;
            case 5:
                showPage(2);
                return;
            default:
                showPage(3);
                return;
        }
    }

    // kind is the SwitchItemFactory page kind.
    private void showPage(int kind) {
        PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, null, new SwitchItemFactory(owner, kind));
    }
}
