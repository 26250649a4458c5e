/*
 * A list row with a title and a function text side by side, inflated from di2_switch_list_item in
 * the constructor with default_margin padding on all sides. Callers set the texts by resource id
 * or string, and setAvailability(false) greys both out.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.res.ResourceUtil;

public final class SwitchListItemView extends LinearLayout {

    public TextView titleView;
    public TextView functionView;

    public SwitchListItemView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        // AbsListView params let the row be returned directly to a list view; it fills the width
        // and height offered.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
        View.inflate(context, R.layout.di2_switch_list_item, this);
        titleView = (TextView) findViewById(R.id.text_title);
        functionView = (TextView) findViewById(R.id.text_function);
    }
    /**
     * Both texts turn black when available and gray otherwise, so the pair always changes
     * together.
     */
    public void setAvailability(boolean available) {
        int color;
        titleView.setTextColor(ResourceUtil.getColor(getContext(), available ? R.color.black : R.color.gray));
        TextView functionView = this.functionView;
        if (available) {
            color = R.color.black;
        } else {
            color = R.color.gray;
        }
        functionView.setTextColor(ResourceUtil.getColor(getContext(), color));
    }
    /**
     * Takes a string resource id, not a number to display.
     */
    public void setFunction(int function) {
        functionView.setText(function);
    }
    public void setTitle(int title) {
        titleView.setText(title);
    }
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
