/*
 * Edits one lap screen of a device: a header, a show switch bound to lapScreen.enabled, a layout
 * button and a grid of function cells. The owner must pass in the FunctionView, FunctionListView
 * and lapScreen through the setters before setup2 runs, since setup2 reads them at once.
 * refreshItemViews rebuilds the grid from the division in lapScreen.configByteC, and it runs again
 * when onPageEvent receives Boolean.TRUE. release detaches the listeners on the header button, the
 * switch, the layout button and the cell clicks.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import ble.protocol.ApiEndpoints;
import app.res.ResourceUtil;
import app.sensor.Config;
import app.sensor.DeviceInfo;
import app.ui.handler.MultiActionHandler;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.DraggableButton;
import com.fenmeno.cycling.widget.SlideSwitch;

/**
 * Settings page for one lap screen: a show switch, a layout button and a table of cells rebuilt
 * from lapScreen.configByteC.
 */
public final class LapPageSettingsView extends LinearLayout implements ScreenController {
    /**
     * Indexed by lapScreen.configByteC. Slot 0 has no label because division 0 clears the text
     * instead, so division must stay within 0..8.
     */
    public static final int[] DIVIDER_LABELS = {0, R.string.div_1, R.string.div_2, R.string.div_3, R.string.div_4, R.string.div_5, R.string.div_6, R.string.div_7, R.string.div_8};
    public int availableScreenCount;
    /**
     * One DraggableButton per grid cell, replaced on each refreshItemViews; both release and
     * refreshItemViews cast every entry to DraggableButton.
     */
    public View[] cellViews;
    /**
     * Pixel sizes that bindItemView uses for cell padding; while both are 0, the padding and the
     * drawable padding are 0.
     */
    public int cellHeight;
    public int cellPadding;
    public float dpScale;
    public FunctionView functionView;
    public Config lapScreen;
    public MultiTaskHandler dividerLabels;
    public FunctionListView functionListView;
    /**
     * Last DeviceInfo passed to refresh; other kinds of objects leave it unchanged.
     */
    public DeviceInfo pendingItem;
    public Config defaultLapScreen;
    public int columnCount;

    public LapPageSettingsView(Context context) {
        super(context);
    }

    @Override
    public void onPageEvent(Object arg) {
        // Only a Boolean true rebuilds the grid; false, null and other types are ignored.
        if (arg instanceof Boolean) {
            if (((Boolean) arg).booleanValue()) {
                refreshItemViews();
            }
        }
    }

    @Override
    public void setup2() {
        functionView.setTitle(R.string.lap_page_settings);
        final View backBtn = functionView.getButton();
        backBtn.setOnClickListener(new LapScreenClickListener(this, 0));
        backBtn.setBackgroundResource(R.drawable.i11_btn_back);
        final Drawable div = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        // setCompoundDrawables draws a drawable at its existing bounds, so the arrow icon first
        // gets its intrinsic size; without bounds it would not appear.
        div.setBounds(0, 0, div.getIntrinsicWidth(), div.getIntrinsicHeight());
        final TextView textView = (TextView) findViewById(R.id.text);
        final Resources res = getResources();
        // The header reads the lap_screen string formatted with configByteA, followed by a colon
        // and the show string.
        textView.setText(res.getString(R.string.lap_screen, lapScreen.configByteA) + res.getString(R.string.colon) + res.getString(R.string.show));
        final SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide);
        slideSwitch.setChecked(lapScreen.enabled);
        // Changes of the switch go to ActionHost mode 2.
        slideSwitch.setListener(new ActionHost(this, slideSwitch, 2));
        final Button b = (Button) findViewById(R.id.button_page_layout);
        b.setOnClickListener(new LapScreenClickListener(this, 1));
        b.setCompoundDrawables(null, null, div, null);
        ViewUtils.setBackgroundKeepPadding(b, R.drawable.window);
        refreshItemViews();
    }

    @Override
    public void release() {
        functionView.getButton().setOnClickListener(null);
        ((SlideSwitch) findViewById(R.id.slide)).setListener(null);
        ((Button) findViewById(R.id.button_page_layout)).setOnClickListener(null);
        // Requires cellViews to have been filled by refreshItemViews, which setup2 calls; only
        // click listeners are cleared here.
        for (final View view : this.cellViews) {
            final DraggableButton draggableButton = (DraggableButton) view;
            draggableButton.setOnClickListener(null);
        }
        functionListView.setListener(null);
    }

    @Override
    public void refresh(final Object o) {
        if (o instanceof DeviceInfo) {
            pendingItem = (DeviceInfo) o;
        }
        // The toast appears for any argument, including ones that are not a DeviceInfo.
        Toast.makeText(getContext(), getContext().getString(R.string.mes_item_swap), Toast.LENGTH_SHORT).show();
    }

    public void refreshDialog() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), Boolean.TRUE, true, false, false);
    }

    public void refreshItemViews() {
        final TextView textView = (TextView) findViewById(R.id.text_page_layout);
        // A configByteC of 1 to 8 picks its label, for example 4 shows div_4; zero or a negative
        // byte clears the text.
        if (lapScreen.configByteC > 0) {
            textView.setText(LapPageSettingsView.DIVIDER_LABELS[lapScreen.configByteC]);
        } else {
            textView.setText((CharSequence) null);
        }
        // Listeners are removed from the old cells before the table is emptied, so the dropped
        // buttons keep no link to this page.
        for (final View view : cellViews) {
            final DraggableButton draggableButton = (DraggableButton) view;
            draggableButton.setOnClickListener(null);
            draggableButton.setOnDragListener(null);
        }
        final byte d = lapScreen.configByteC;
        final Drawable drawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.plus);
        final TableLayout viewView2 = (TableLayout) findViewById(R.id.group_table);
        viewView2.removeAllViews();
        // createCells builds the cells for division d inside the emptied table and receives one
        // MultiActionHandler, with code 9, tied to d.
        final View[] cells = PageTransitions.createCells(getContext(), viewView2, d, new MultiActionHandler(this, d, 9));
        viewView2.setColumnStretchable(0, true);
        viewView2.setColumnStretchable(1, true);
        this.cellViews = cells;
        // Each cell gets its own click and drag listener that carries its index, so cell 2's click
        // reports value 2 and its drag reports position 2.
        for (int i = 0; i < this.cellViews.length; ++i) {
            final DraggableButton b = (DraggableButton) this.cellViews[i];
            final ActionClickListener d_ = new ActionClickListener(LapPageSettingsView.this, 5);
            d_.value = i;
            b.setOnClickListener((View.OnClickListener)d_);
            final DragSwapListener g = new DragSwapListener(LapPageSettingsView.this, 1);
            g.position = i;
            b.setOnDragListener((View.OnDragListener)g);
        }
    }

    /**
     * For n > 0 the cell shows ApiEndpoints.fullFunctionNames[n] over a placeholder icon; for n <= 0 it
     * shows the plus icon with no text. Both use the same padding: with cellHeight 120 and
     * cellPadding 40, top padding is 40 and drawable padding is -40, which pulls the text up onto
     * the icon.
     */
    public void bindItemView(final DraggableButton draggableButton, final int n) {
        if (n > 0) {
            draggableButton.setText(getResources().getText(ApiEndpoints.fullFunctionNames[n]));
            final int b = this.cellHeight;
            final int cellPadding = this.cellPadding;
            draggableButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.plus_dummy, 0, 0);
            draggableButton.setPadding(0, (b - cellPadding) / 2, 0, 0);
            draggableButton.setCompoundDrawablePadding(-cellPadding);
        } else {
            draggableButton.setText((CharSequence) null);
            final int b2 = this.cellHeight;
            final int cellPadding2 = this.cellPadding;
            draggableButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.plus, 0, 0);
            draggableButton.setPadding(0, (b2 - cellPadding2) / 2, 0, 0);
            draggableButton.setCompoundDrawablePadding(-cellPadding2);
        }
    }

    @Override
    public void onMove(final Direction direction) {
    }

    //----------------------------------------------------------------------------------------------
    // LIFE-CYCLE
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setAvailableScreenCount(int availableScreenCount) {
        this.availableScreenCount = availableScreenCount;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }

    public void setLapScreen(final Config lapScreen) {
        this.lapScreen = lapScreen;
        // lapScreen holds the caller's object itself, so edits through it reach the caller;
        // copyConfig is then called with it and defaultLapScreen.
        MultiTaskHandler.copyConfig(lapScreen, this.defaultLapScreen);
    }
}
