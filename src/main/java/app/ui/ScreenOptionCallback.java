/*
 * Serves a computer-setting page in several roles chosen by mode: dialog answer, dismiss handler,
 * and slide target that builds and accepts the display-picker page. Mode 1 pairs with
 * MdDisplayCustomView and every other mode with LdDisplayCustomView, so accepts and getContentView
 * agree on the view type.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;

//--------------------------------------------------------------------------------------------------
// Event Listener
//--------------------------------------------------------------------------------------------------
public final class ScreenOptionCallback implements DismissListener2, SlideTarget, IndexListener {

    /** owner */
    public final ComputerSettingView owner;
    public final int mode;

    public ScreenOptionCallback(final ComputerSettingView owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onSelected(int position) {
        final ComputerSettingView owner = this.owner;
        // Entry 0 returns to the previous page; any other entry shows a save error that reports
        // back to a new callback in mode 4.
        if (position == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
            return;
        }
        final ScreenOptionCallback l = new ScreenOptionCallback(owner, 4);
        owner.bindings.showSaveError(l);
    }

    // the dialog was dismissed
    @Override
    public void onDismiss() {
        // Both branches go to the previous page, so every mode ends the same way on dismissal.
        if (this.mode != 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, false, false, false);
        } else {
            final ComputerSettingView owner = this.owner;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
        }
    }

    // SlideTarget.accepts
    @Override
    public boolean accepts(final View view) {
        if (this.mode != 1) {
            return view instanceof LdDisplayCustomView;
        }
        return view instanceof MdDisplayCustomView;
    }

    @Override
    public View getContentView() {
        if (this.mode != 1) {
            final ComputerSettingView owner = this.owner;
            // Modes other than 1 build the LD view for DeviceModel2.GPS100; both kinds of view
            // share the owner's functionView.
            final LdDisplayCustomView v = new LdDisplayCustomView(owner.getContext(), DeviceModel2.GPS100);
            v.setFunctionView(owner.functionView);
            return v;
        }
        final ComputerSettingView owner2 = this.owner;
        final MdDisplayCustomView v2 = new MdDisplayCustomView(owner2.getContext());
        v2.setFunctionView(owner2.functionView);
        return v2;
    }
}
