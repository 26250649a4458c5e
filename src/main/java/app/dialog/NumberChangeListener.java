/*
 * Records a picker column's new position in NumberPickerDialogFragment.values, where
 * NumberPickerClickListener later reads it to build the result.
 */
package app.dialog;

import com.fenmeno.cycling.widget.PositionListener;

public final class NumberChangeListener implements PositionListener {

    public final int i;
    public final NumberPickerDialogFragment picker;

    public NumberChangeListener(NumberPickerDialogFragment picker, int i) {
        this.i = i;
        this.picker = picker;
    }

    @Override
    public final void onPositionChanged(int which, int value) {
        // Every branch writes value into slot which, whatever i is; i only records which picker
        // type created the listener, from 0 to 6. values has six slots, so which must lie between
        // 0 and 5.
        switch (i) {
        case 0:
            picker.values[which] = value;

            break;
        case 1:
            picker.values[which] = value;

            break;
        case 2:
            picker.values[which] = value;

            break;
        case 3:
            picker.values[which] = value;

            break;
        case 4:
            picker.values[which] = value;

            break;
        case 5:
            picker.values[which] = value;

            break;
        default:
            picker.values[which] = value;
        }
    }
}
