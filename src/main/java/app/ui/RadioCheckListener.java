/*
 * Radio group change listener that stores a mode, though every mode and both helper methods do
 * nothing on a check change.
 */
package app.ui;

import android.widget.RadioGroup;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

	public final int mode;

    public RadioCheckListener(int mode) {
        this.mode = mode;
    }

	private void selectedChanged(RadioGroup group, int id) {
	}

	private void clearedChanged(RadioGroup group, int id) {
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int id) {
		switch (this.mode) {
			case 0:
				break;
			default:
				break;
		}
	}
}
