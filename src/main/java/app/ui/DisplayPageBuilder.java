/*
 * Builds and drives the custom display layout page for a DivisionGridView. getContentView chooses
 * one of three layouts from the selected screen's characteristic bits. It inflates that layout
 * into a new DivisionSelectorView, wires twelve division radio buttons and tables, and gives the
 * page the grid's function view. A selection of index 0 and every dismissal show the grid's import
 * hint; any other index makes settingsStore show the save error with a fresh mode-0 builder.
 * accepts admits DivisionSelectorView instances and nothing else.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;

/** Builds the page for choosing the custom display layout of the connected computer. */
public final class DisplayPageBuilder implements DismissListener2, SlideTarget, IndexCallback {

    /** Selects the dismiss behaviour. */
    public final int mode;

    /** The parent view. */
    public final DivisionGridView host;

    public DisplayPageBuilder(DivisionGridView parent, int mode) {
        this.mode = mode;
        this.host = parent;
    }

    @Override
    public void onSelected(int index) {
        DivisionGridView parent = this.host;
        if (index == 0) {
            parent.showImportHint();
            return;
        }
        // The new builder uses mode 0, and since onDismiss handles every mode the same way, it
        // leads back to the import hint.
        DisplayPageBuilder helper = new DisplayPageBuilder(parent, 0);
        parent.settingsStore.showSaveError(helper);
    }

    @Override
    public boolean accepts(View otherView) {
        return otherView instanceof DivisionSelectorView;
    }

    @Override
    public View getContentView() {

        DeviceModel deviceModel = DeviceModel.SC100B;
        DivisionGridView parent = this.host;
        int device_type = parent.selectedScreen.cedsCharacteristics;
        // Bit 5 (value 32) marks the V3 layout, but it is only consulted when isKnownType is
        // false. A known type with bit 5 set still gets GPS200, a type of 32 that is not known
        // gets SC100B_V3, and 0 falls back to SC100B.
        boolean use_v3 = (device_type & 1 << 5) != 0;
        if (TypeFlags.isKnownType(device_type)) {
            deviceModel = DeviceModel.GPS200;
        } else if (use_v3) {
            deviceModel = DeviceModel.SC100B_V3;
        }

        DivisionSelectorView page = new DivisionSelectorView(parent.getContext());
        // The array is attached to the page before the lookups, which fill it after inflation.
        // Slots 0 to 7 take div1 to div8, and slots 8 to 11 take the b buttons in the order 3b,
        // 6b, 2b, 4b.
        RadioButton buttonDivs[] = new RadioButton[12];
        page.divisionButtons = buttonDivs;

        if (deviceModel == DeviceModel.SC100B) {
            View.inflate(page.getContext(), R.layout.device_peripheral_cc_display_custom_page_layout, page);
        } else if (deviceModel == DeviceModel.SC100B_V3) {
            View.inflate(page.getContext(), R.layout.device_peripheral_cc_display_custom_page_layout_v3, page);
        } else if (deviceModel == DeviceModel.GPS200) {
            View.inflate(page.getContext(), R.layout.device_peripheral_cc_display_custom_page_layout_gps200, page);
        }

        // Get layout views
        LinearLayout group_scroll = (LinearLayout) page.findViewById(R.id.group_scroll);
        page.divisionGroup = (RadioGroup) page.findViewById(R.id.group_div);
        buttonDivs[0] = (RadioButton) page.findViewById(R.id.button_div1);
        buttonDivs[1] = (RadioButton) page.findViewById(R.id.button_div2);
        buttonDivs[2] = (RadioButton) page.findViewById(R.id.button_div3);
        buttonDivs[3] = (RadioButton) page.findViewById(R.id.button_div4);
        buttonDivs[4] = (RadioButton) page.findViewById(R.id.button_div5);
        buttonDivs[5] = (RadioButton) page.findViewById(R.id.button_div6);
        buttonDivs[6] = (RadioButton) page.findViewById(R.id.button_div7);
        buttonDivs[7] = (RadioButton) page.findViewById(R.id.button_div8);

        buttonDivs[8] = (RadioButton) page.findViewById(R.id.button_div3b);
        buttonDivs[9] = (RadioButton) page.findViewById(R.id.button_div6b);
        buttonDivs[10] = (RadioButton) page.findViewById(R.id.button_div2b);
        buttonDivs[11] = (RadioButton) page.findViewById(R.id.button_div4b);

        // Set up tables
        page.populateTable(R.id.table_div1, 1);
        // Table numbers 1 to 12 follow the same order as the button slots, so table n pairs with
        // button slot n-1.
        page.populateTable(R.id.table_div2, 2);
        page.populateTable(R.id.table_div3, 3);
        page.populateTable(R.id.table_div4, 4);
        page.populateTable(R.id.table_div5, 5);
        page.populateTable(R.id.table_div6, 6);
        page.populateTable(R.id.table_div7, 7);
        page.populateTable(R.id.table_div8, 8);
        page.populateTable(R.id.table_div3b, 9);
        page.populateTable(R.id.table_div6b, 10);
        page.populateTable(R.id.table_div2b, 11);
        page.populateTable(R.id.table_div4b, 12);

        // The page shares the grid's function view rather than creating its own.
        page.setFunctionView(parent.functionView);

        return page;
    }

    @Override
    public void onDismiss() {
        // Both branches show the import hint, so mode does not change what dismissal does.
        switch (mode) {
            case 0:
                host.showImportHint();
                return;
            default:
                host.showImportHint();
                return;
        }
    }
}
