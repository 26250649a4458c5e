/*
 * Serves a lap-page settings owner both as its selection and dismissal callback and as the slide
 * target that builds the custom lap page. A selection of 0, or any dismissal, refreshes the
 * owner's dialog. Any other selection passes a new type-0 instance of this class to the owner's
 * dividerLabels.showSaveError as its listener. getContentView inflates the custom page layout into
 * a new LapLayoutView, fills its radio groups, button arrays and three- and six-cell tables, and
 * hands back that view; accepts recognises that view class.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import com.fenmeno.cycling.R;

import app.ui.handler.MultiActionHandler;

public final class CustomPageFactory implements DismissListener2, SlideTarget, SelectListener {
    public final LapPageSettingsView owner;
    public final int type;

    public CustomPageFactory(LapPageSettingsView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onSelect(int which) {
        if (which == 0) {
            this.owner.refreshDialog();
        } else {
            CustomPageFactory dialogPicker = new CustomPageFactory(this.owner, 0);
            this.owner.dividerLabels.showSaveError(dialogPicker);
        }
    }

    @Override
    public void onDismiss() {
        // Both branches call refreshDialog, so type does not change dismissal behaviour.
        switch (this.type) {
            case 0:
                this.owner.refreshDialog();
                return;
            default:
                this.owner.refreshDialog();
                return;
        }
    }

    @Override
    public boolean accepts(View view) {
        return view instanceof LapLayoutView;
    }

    @Override
    public View getContentView() {
        LapLayoutView layoutView = new LapLayoutView(this.owner.getContext());
        RadioButton[] divButtons = new RadioButton[2];
        // The arrays are stored on the view before they are filled; because the view holds these
        // same array objects, the buttons found below end up in its fields.
        layoutView.divButtons = divButtons;
        RadioButton[] secButtons = new RadioButton[5];
        layoutView.secButtons = secButtons;
        // Inflation must come before the findViewById calls, which only find the children this
        // call adds to layoutView.
        View.inflate(layoutView.getContext(), R.layout.device_peripheral_cc_lap_custom_page_layout, layoutView);
        LinearLayout scrollGroup = (LinearLayout) layoutView.findViewById(R.id.group_scroll);
        layoutView.divGroup = (RadioGroup) layoutView.findViewById(R.id.group_div);
        divButtons[0] = (RadioButton) layoutView.findViewById(R.id.button_div3);
        divButtons[1] = (RadioButton) layoutView.findViewById(R.id.button_div6);
        TableLayout div3Table = (TableLayout) layoutView.findViewById(R.id.table_div3);
        // Builds three cells in the first table and six in the second below; each table gets its
        // own MultiActionHandler built with the view and its cell count.
        PageTransitions.createCells(layoutView.getContext(), div3Table, 3, new MultiActionHandler(layoutView, 3, 8));
        // Columns 0 and 1 are stretched so the cells share the table width.
        div3Table.setColumnStretchable(0, true);
        div3Table.setColumnStretchable(1, true);
        TableLayout div6Table = (TableLayout) layoutView.findViewById(R.id.table_div6);
        PageTransitions.createCells(layoutView.getContext(), div6Table, 6, new MultiActionHandler(layoutView, 6, 8));
        div6Table.setColumnStretchable(0, true);
        div6Table.setColumnStretchable(1, true);
        layoutView.secGroup = (RadioGroup) layoutView.findViewById(R.id.group_sec);
        secButtons[0] = (RadioButton) layoutView.findViewById(R.id.button_sec1);
        secButtons[1] = (RadioButton) layoutView.findViewById(R.id.button_sec2);
        secButtons[2] = (RadioButton) layoutView.findViewById(R.id.button_sec3);
        secButtons[3] = (RadioButton) layoutView.findViewById(R.id.button_sec4);
        secButtons[4] = (RadioButton) layoutView.findViewById(R.id.button_sec5);
        layoutView.setFunctionView(this.owner.functionView);
        return layoutView;
    }
}
