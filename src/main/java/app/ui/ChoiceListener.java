/*
 * Routes callbacks from a selection prompt, a toggle and a dismissal back into one NightModeView,
 * with the constructor's index choosing the branch in onToggled and onDismiss. Selections and
 * dismissals save settings, and toggles write the view's shared state fields.
 */
package app.ui;

import android.widget.RadioGroup;

import com.fenmeno.cycling.widget.ToggleCallback;

public final class ChoiceListener implements DismissListener2, ToggleCallback, IndexListener {
	public final int index;
	public final NightModeView owner;

	public ChoiceListener(NightModeView owner, int index) {
		this.index = index;
		this.owner = owner;
	}

	@Override
	public void onSelected(int selection) {
		NightModeView owner = this.owner;
		if (selection == 0) {
			owner.saveSettings();
			return;
		}
		ChoiceListener listener = new ChoiceListener(owner, 4);
		owner.actions.showSaveError(listener);
	}

	@Override
	public void onToggled(boolean checked) {
		// Index 1 sets active. Every other index sets paused and redraws the values of the
		// checked mode.
		switch (this.index) {
			case 1:
				this.owner.state.active = checked;
				return;
			default: {
				NightModeView owner = this.owner;
				owner.state.paused = checked;
				int mode = NightModeView.modeForButton(((RadioGroup) owner.getModeGroup()).getCheckedRadioButtonId());
				owner.showValues(mode, owner.getDisplayValue(mode));
				return;
			}
		}
	}

	@Override
	public void onDismiss() {
		switch (index) {
			case 0: {
				owner.saveSettings();
				return;
			}
			default: {
				owner.saveSettings();
				return;
			}
		}
	}
}
