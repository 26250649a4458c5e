package app.ui;

import android.view.View;

/**
 * Mode 0 goes back from the delete list; any other mode asks to delete the selected entries.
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
				owner.load(false);
				break;
			default:
				owner.requestAction(0);
				break;
		}
	}
}
