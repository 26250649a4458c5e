/*
 * A padded list item that inflates display_list_item and exposes its button and two text views.
 * populateTable rebuilds the item's table through TableFiller, passing a cell factory whose cell
 * backgrounds come from the DivisionTable.GpsLevels table chosen by the item's Type. The file name
 * is only stored and returned for callers.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.util.ViewUtils;
import com.fenmeno.cycling.widget.ListItemLayout;

public class DisplayListItemView extends ListItemLayout {
    private static final String TAG = DisplayListItemView.class.getSimpleName();

    public enum Type {
        Normal,
        PA400B_Upper,
        PA400B_Middle,
        PA400B_Lower,
    }

    private String fileName;
    /**
     * Read each time a cell is created, so setType must come before populateTable to affect the
     * table.
     */
    private Type type = Type.Normal;

    public DisplayListItemView(Context context, int index) {
        super(context, index);
        setup(context);
    }

    private void setup(Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        int paddding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(paddding, paddding, paddding, paddding);
        inflate(context, R.layout.display_list_item, this);
        setBackgroundResource(R.drawable.rect);
    }

    /*
     * PUBLIC
     */


    public final void populateTable(int index) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.table);
        // Cleared first so that repeated calls replace the rows instead of appending to them.
        tableLayout.removeAllViews();

        TableFiller.fill(getContext(), tableLayout, index, new TableFiller.CellFactory() {

            @Override
            public final View createSpacer() {
                return new Space(getContext());
            }

            @Override
            public final View createCell(Context context, int cell) {
                View view = new View(context);

                // Normal indexes the two-dimensional table by the populateTable index and the
                // cell; the PA400B types use one row for every index, chosen by cell alone.
                // Example: index 2, cell 1 with Normal uses NORMAL_CELLS[2][1].
                if(type == Type.Normal) {
                    ViewUtils.setBackground(view, DivisionTable.GpsLevels.NORMAL_CELLS[index][cell]);
                }
                else if(type == Type.PA400B_Upper) {
                    ViewUtils.setBackground(view, DivisionTable.GpsLevels.PA400B_UPPER_CELLS[cell]);
                }
                else if(type == Type.PA400B_Middle) {
                    ViewUtils.setBackground(view, DivisionTable.GpsLevels.PA400B_MIDDLE_CELLS[cell]);
                }
                else if(type == Type.PA400B_Lower) {
                    ViewUtils.setBackground(view, DivisionTable.GpsLevels.PA400B_LOWER_CELLS[cell]);
                }

                return view;
            }

            @Override
            public final TableRow.LayoutParams getCellLayoutParams(int index) {
                // Every cell gets default TableRow layout params.
                return new TableRow.LayoutParams();
            }

            @Override
            public final TableLayout.LayoutParams getRowLayoutParams() {
                // Full-width rows with weight 1 share the table's spare height evenly.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                return params;
            }
        });

        // Stretches the first two columns to fill the width.
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnStretchable(1, true);
    }

    /*
     * PUBLIC
     */

    public Button getButton() {
        return (Button) findViewById(R.id.button);
    }

    public String getFileName() {
        return this.fileName;
    }

    public TextView getScreenTextView() {
        return (TextView) findViewById(R.id.text_screen);
    }

    public TextView getValuesTextView() {
        return (TextView) findViewById(R.id.text_values);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
