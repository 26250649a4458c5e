/*
 * Click handler for one group of option buttons in SensorSelectView2. It gives the clicked button
 * the selected left icon and every other button in the same group the unselected icon. It then
 * stores the clicked button's label in the owner's savedValues slot for that group.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.fenmeno.cycling.widget.CButton;

import java.util.Iterator;

public final class DrawableSelectListener implements View.OnClickListener {
    public final SensorSelectView2 owner;
    public final int index;
    public final Drawable selectedDrawable;
    public final Drawable unselectedDrawable;
    
    public DrawableSelectListener(SensorSelectView2 owner, int index, Drawable selectedDrawable,
            Drawable unselectedDrawable) {
        this.owner = owner;
        this.index = index;
        this.selectedDrawable = selectedDrawable;
        this.unselectedDrawable = unselectedDrawable;
    }
    
    @Override
    public final void onClick(View view) {
        String selectedLabel = null;
        Button clickedButton = (Button) view;
        Drawable[] drawables = clickedButton.getCompoundDrawables();
        this.owner.getContext();
        Drawable leftDrawable = drawables[0];
        Iterator iterator = this.owner.rows.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // If no row in this group matches the clicked button, the slot is set to null.
                this.owner.savedValues[this.index] = selectedLabel;
                return;
            }
            ButtonState state = (ButtonState) iterator.next();
            // Rows from every group share one list, so rows whose index differs from this
            // listener's group are skipped.
            if (state.index == this.index) {
                CButton rowButton = state.button;
                rowButton.setCompoundDrawables(rowButton == clickedButton ? this.selectedDrawable : this.unselectedDrawable,
                        null, null, null);
                if (state.button == clickedButton) {
                    selectedLabel = state.label;
                }
            }
        }
    }
}
