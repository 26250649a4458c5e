package app.ui;

import android.view.View;

/**
 * Mode 0 leaves edit mode; any other mode shows the owner's page 0.
 */
public final class ButtonClickListener implements View.OnClickListener {

	public final DeleteActivityItem owner;
	public final int mode;

	public ButtonClickListener(DeleteActivityItem owner, int mode) {
		this.owner = owner;
        this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		switch (this.mode) {
			case 0:
				owner.setEditMode(false);
				break;
			default:
				owner.showPage(0);
				break;
		}
	}
}
