/*
 * Handles the preset dialog's result for SensorSelectView2. Choosing index 0, or dismissing the
 * dialog, returns to the previous page of the parent flipper, while any other index shows a save
 * error with a follow-up callback.
 */
package app.ui;

import app.core2.ViewUtils;

public final class PresetDialogCallbacks implements OnIndexSelectedListener, DismissListener2 {
	public final SensorSelectView2 owner;
	
	public PresetDialogCallbacks(SensorSelectView2 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onIndexSelected(int index) {
		SensorSelectView2 view = this.owner;
		if (index != 0) {
			view.helper.showSaveError(new SwitchingCallback(this, 7));
			return;
		}
		
		PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
	}
	
	@Override
	public final void onDismiss() {
		SensorSelectView2 view = this.owner;
		
		PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
	}
}
