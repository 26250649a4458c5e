/*
 * Builds a semi-transparent overlay from the postal address list layout and fills its button group
 * with one button per given string. While visible, it consumes touches so the views beneath it get
 * none. Each item button gets ActionClickListener2 kind 0 and the fixed cancel button gets kind 1.
 * setListener keeps nothing.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.CButton;

import app.res.ResourceUtil;

public final class AddressButtonsView extends FrameLayout {

    public AddressButtonsView(Context context) {
        super(context);
        this.setup(context);
    }

    private void setup(Context context) {
        View.inflate(context, R.layout.postal_address_list, this);
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.semitransparent));
    }

    public void setListener(Marker2 listener) {
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed while visible, so taps do not reach views underneath; when
        // invisible or gone it returns false and events pass through.
        return this.getVisibility() == View.VISIBLE;
    }

    public void setupButtons(String[] items) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout buttonGroup = (LinearLayout) this.findViewById(R.id.group_buttons);
        // Clearing first lets setupButtons run again without duplicating buttons; an empty array
        // leaves only the cancel button.
        buttonGroup.removeAllViewsInLayout();
        for(int i = 0; i < items.length; ++i) {
            // The button is inflated with no parent, so the layout params it gets come from
            // addView's defaults.
            CButton button = (CButton) inflater.inflate(R.layout.cbutton, null);
            button.setText(items[i]);
            button.setOnClickListener(new ActionClickListener2(this, 0));
            buttonGroup.addView(button);
        }
        Button cancelButton = (Button) this.findViewById(R.id.button);
        cancelButton.setOnClickListener(new ActionClickListener2(this, 1));
    }
}
