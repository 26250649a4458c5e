package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.ui.handler.MultiActionHandler;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.TouchFrameLayout;

/** A custom view to provide a clickable item for sending to BC. */
public final class DisplayListItemView extends TouchFrameLayout {

    /** Contained config file name. */
    public String fileName;

    /** Contained config file type. */
    public AmplifierMode type = AmplifierMode.Normal;

    /**
     * x is passed straight to TouchFrameLayout.
     */
    public DisplayListItemView(Context context, int x) {
        super(context, x);
        this.setup(context);
    }

    /** Set up UI */
    private void setup(Context context) {
        // Set layout parameters
        android.content.res.Resources resources = this.getResources();
        // Full width and wrapped height, so the item grows with its table.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        // Set container padding
        int padding = resources.getDimensionPixelSize(R.dimen.default_margin);
        // The same default margin pads all four sides.
        this.setPadding(padding, padding, padding, padding);

        // inflate the item view
        View.inflate(context, R.layout.display_list_item, this);

        // Set background
        this.setBackgroundResource(R.drawable.rect);
    }

    /** Fill in corresponding values into the table content */
    public final void fillTable(int i) {
        // Set layout properties
        TableLayout aggregator = (TableLayout) this.findViewById(R.id.table);
        // Old rows are removed so calling fillTable again does not stack duplicate rows.
        aggregator.removeAllViews();

        // Create full row (both columns)
        Context context = this.getContext();
        // Each cell click goes to a MultiActionHandler with id 13 carrying the same index i.
        PageTransitions.createCells(context, aggregator, i, new MultiActionHandler(this, i, 13));
        // Both columns stretch so the two cells share the full row width.
        aggregator.setColumnStretchable(0, true);
        aggregator.setColumnStretchable(1, true);
    }

    /** Get the button View. */
    public Button getButton() {
        return (Button) this.findViewById(R.id.button);
    }

    /** Get the fileName name. */
    public String getFileName() {
        return this.fileName;
    }

    /** Get the screen number TextView */
    public TextView getScreenTextView() {
        return (TextView) this.findViewById(R.id.text_screen);
    }

    /** Get the values TextView */
    public TextView getValuesTextView() {
        return (TextView) this.findViewById(R.id.text_values);
    }

    /** Set the fileName name. */
    public void setFileName(String config) {
        this.fileName = config;
    }

    /** Set the type. */
    public void setType(AmplifierMode type) {
        this.type = type;
    }

}
