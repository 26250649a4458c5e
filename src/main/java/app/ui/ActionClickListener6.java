/*
 * Handles clicks for an AutoLapView, chosen by mode. Mode 0 calls moveToCurrent() on the owner's
 * map controller, and every other mode calls AutoLapView.sendAutoLapSettings() with the owner.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener6 implements View.OnClickListener {
    public final int mode;
    public final AutoLapView owner;

    public ActionClickListener6(AutoLapView target, int mode) {
        super();
        this.mode = mode;
        this.owner = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.mapController.moveToCurrent();
                return;
            default:
                AutoLapView.sendAutoLapSettings(owner);
                return;
        }
    }
}
