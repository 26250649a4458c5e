/*
 * Handles clicks for NotificationSettingsView by mode. Mode 1 goes back to the previous page of
 * the enclosing ViewFlipper. Modes 0, 2 and any other value advance to a next page that a
 * NotificationViewFactory builds from owner.settings. Mode 0 only moves when owner.listLoaded is
 * true, and it clears that flag first, so a second click before the flag is set again does
 * nothing.
 */
package app.ui;

import android.view.View;
import android.widget.ViewFlipper;

import app.core2.ViewUtils;

public final class FunctionClickListener implements View.OnClickListener {

	public final NotificationSettingsView owner;
	public final int mode;

	public FunctionClickListener(NotificationSettingsView owner, int mode) {
        this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
        switch (mode) {
            case 0: {
                NotificationSettingsView owner = this.owner;
                if (owner.listLoaded) {
                    owner.listLoaded = false;
                    ViewFlipper flipper = ViewUtils.getParentFlipper(owner);
                    // Click modes map to factory modes as follows: click 0 uses factory 2, click 2
                    // uses factory 0, and any other click mode uses factory 1.
                    NotificationViewFactory factory = new NotificationViewFactory(
                            owner, 2);
                    PageTransitions.showNextPage(flipper, false,
                            owner.settings, factory);
                    return;
                }
                return;
            }
            case 1: {
                NotificationSettingsView owner = this.owner;
                ViewFlipper flipper = ViewUtils.getParentFlipper(owner);
                PageTransitions.showPreviousPage(flipper, null, false,
                        false, false);
                return;
            }
            case 2: {
                NotificationSettingsView owner = this.owner;
                ViewFlipper flipper = ViewUtils.getParentFlipper(owner);
                NotificationViewFactory factory = new NotificationViewFactory(
                        owner, 0);
                PageTransitions.showNextPage(flipper, false, owner.settings,
                        factory);
                return;
            }
            default: {
                NotificationSettingsView owner = this.owner;
                ViewFlipper flipper = ViewUtils.getParentFlipper(owner);
                NotificationViewFactory factory = new NotificationViewFactory(
                        owner, 1);
                PageTransitions.showNextPage(flipper, false, owner.settings,
                        factory);
                return;
            }
        }
	}
}
