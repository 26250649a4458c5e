/*
 * Opens the next settings page for the owner's device, choosing a PeripheralViewFactory code from
 * four flags fixed at construction.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;

//==================================================================================================
// EVENT LISTENER
//==================================================================================================
public final class MenuClickListener2 implements View.OnClickListener {

    /** owner */
    public final DeviceSettingsView owner;
    public final boolean optionA;
    public final boolean optionB;
    public final boolean optionC;
    public final boolean optionD;

    public MenuClickListener2(final DeviceSettingsView owner, final boolean optionA, final boolean optionB, final boolean optionC, final boolean optionD) {
        this.owner = owner;
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
    }

    @Override
    public void onClick(final View view) {
        final DeviceSettingsView owner = this.owner;
        // The flags are checked in order: A gives 8, otherwise B gives 7, otherwise C false gives
        // 6, otherwise D false gives 9, and C and D both true give 7 again. For example, A false,
        // B false, C true and D false yield 9.
        if (optionA) {
            PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 8));
            return;
        }
        if (optionB) {
            PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 7));
            return;
        }
        if (!optionC) {
            PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 6));
            return;
        }
        if (!optionD) {
            PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 9));
            return;
        }
        PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 7));
    }
}
