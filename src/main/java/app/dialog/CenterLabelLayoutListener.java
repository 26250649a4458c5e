/*
 * Places the unit label of a number picker dialog just right of the centred picker, then makes it
 * visible. It runs on the first global layout, when both views have real widths, and then
 * unregisters itself, so the margin is computed only once.
 */
package app.dialog;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.core2.ViewUtils;
import com.fenmeno.cycling.widget.DrumPicker;
import com.fenmeno.cycling.widget.ShrinkedTextView;

public final class CenterLabelLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FrameLayout layout;
    public final DrumPicker picker;
    public final ShrinkedTextView label;
    public final NumberPickerDialogFragment owner;

    public CenterLabelLayoutListener(NumberPickerDialogFragment owner, FrameLayout layout, DrumPicker picker, ShrinkedTextView label) {
        this.owner = owner;
        this.layout = layout;
        this.picker = picker;
        this.label = label;
    }

    @Override
    final public void onGlobalLayout() {
        int layoutWidth = layout.getWidth();
        int pickerWidth = picker.getWidth();
        // The picker is centred in the frame, so its right edge sits at (layout + picker) / 2. For
        // example, a 300 px layout and a 100 px picker give a left margin of 200 px.
        int padding = (layoutWidth + pickerWidth) / 2;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
        params.setMargins(padding, 0, 0, 0);
        label.setVisibility(View.VISIBLE);

        owner.getActivity();

        ViewUtils.removeLayoutListener(layout.getViewTreeObserver(), this);
    }
}
