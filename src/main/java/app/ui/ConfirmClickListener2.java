/*
 * Moves a DeviceSettingsView's parent ViewFlipper forward to a page built by PeripheralViewFactory
 * for the owner's device. It uses kind 14 when showConfirm is set and kind 27 when only showCancel
 * is set; with neither flag set, the click does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.ViewFlipper;

import app.core2.ViewUtils;

public final class ConfirmClickListener2 implements View.OnClickListener {

    public final DeviceSettingsView owner;
    public final boolean showConfirm;
    public final boolean showCancel;

    public ConfirmClickListener2(DeviceSettingsView owner, boolean showConfirm, boolean showCancel) {

        this.owner = owner;
        this.showConfirm = showConfirm;
        this.showCancel = showCancel;
    }

    @Override
    public final void onClick(View view) {

        final DeviceSettingsView owner = this.owner;

        // showConfirm takes precedence when both flags are true.
        if (showConfirm) {

            ViewFlipper flipper = ViewUtils.getParentFlipper(owner);

            PageTransitions.showNextPage(flipper, false, owner.device, new PeripheralViewFactory(owner, 14));

        } else if (showCancel) {
            ViewFlipper flipper2 = ViewUtils.getParentFlipper(owner);

            PageTransitions.showNextPage(flipper2, false, owner.device, new PeripheralViewFactory(owner, 27));
        }
    }
}
