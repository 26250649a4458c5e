/*
 * Handles a save prompt on the lap screen settings page: option 0 goes straight back to the
 * previous page, and any other choice first shows a save error whose dismissal then goes back.
 */
package app.ui;

import app.core2.ViewUtils;

public final class DismissHandler3 implements SelectListener, DismissListener2{
	
	public final int mode;
	public final LapScreenSettingView owner;
	
	public DismissHandler3(LapScreenSettingView owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}
	
	@Override
	public void onSelect(int which) {
		LapScreenSettingView view = owner;
		if (which == 0) {
			PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
			return;
		}
		DismissListener2 dismisser = new DismissHandler3(view, 1);
		view.bindings.showSaveError(dismisser);
	}

	@Override
	public void onDismiss() {
		// Mode 1 is the handler created for the error dialog; every mode goes back one page in the
		// parent flipper.
		switch (this.mode) {
		case 1:
			PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
			break;
		default: {
			LapScreenSettingView view = owner;
			PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
			break;
		}
		}
		
	}

}
