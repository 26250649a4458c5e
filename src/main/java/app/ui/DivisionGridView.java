/*
 * Edits the cell layout of one screen, held in screenLayoutPending, as a LinearLayout page driven
 * through ScreenController calls. The setters and refresh(DeviceInfo) must fill functionView,
 * screenLayoutPending and selectedScreen before setup2 runs. setup2 wires the header button, the
 * layout label and the slide switch, then calls refreshCells. refreshCells picks a division title
 * from one of three tables by the screen's flags and rebuilds the cell table. Each cell gets a
 * click listener and a mode-0 DragSwapListener that knows its index, so dropping one cell on
 * another swaps their bytes in channelData and redraws both through updateCell.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.widget.DraggableButton;
import com.fenmeno.cycling.widget.SlideSwitch;
import app.ui.handler.MultiActionHandler;
import app.res.ResourceUtil;
import app.core.MultiTaskHandler;
import app.broadcast.DispatchHandler;
import app.trip2.DeviceSettings;
import ble.protocol.ApiEndpoints;
import ble.protocol.TypeFlags;
import app.sensor.Channel;
import app.sensor.DeviceInfo;
import app.core2.ViewUtils;

@SuppressLint({"ViewConstructor"})
public final class DivisionGridView
        extends LinearLayout
        implements ScreenController
{

    // Division title resources indexed by channelByteB, where 0 means no title. This table covers
    // indices 0 to 8 and is used when neither flag test in refreshCells matches.
    public static final int[] divisionTitlesA = {
            0, R.string.div_1, R.string.div_2, R.string.div_3,
            R.string.div_4, R.string.div_5, R.string.div_6,
            R.string.div_7, R.string.div_8 };

    // Used when flag bit 32 is set but TypeFlags.isKnownType rejects the flags; covers indices 0
    // to 10.
    public static final int[] divisionTitlesB = {
            0, R.string.div_1, R.string.div_2, R.string.div_3,
            R.string.div_4, R.string.div_5, R.string.div_6a,
            R.string.div_7, R.string.div_8, 0, R.string.div_6b };

    // Used when TypeFlags.isKnownType accepts the flags; covers indices 0 to 12. An index past the
    // end of whichever table is chosen throws ArrayIndexOutOfBoundsException.
    public static final int[] divisionTitlesC = {
            0, R.string.div_1, 0, R.string.div_3a,
            0, 0, R.string.div_6a, R.string.div_7,
            0, R.string.div_3b, R.string.div_6b, R.string.div_2, R.string.div_4 };

    public MultiTaskHandler settingsStore;
    public int screenSetId;
    public Channel screenLayout;
    // The screen being edited: channelByteA is shown as the layout number, channelByteB selects
    // the title and the cell table, channelData holds one item byte per cell, and enabledFlag
    // seeds the slide switch.
    public Channel screenLayoutPending;
    public int availableScreenCount;
    public DeviceInfo selectedScreen;
    // Cells from the last refreshCells; DragSwapListener indexes this and channelData with the
    // same positions.
    public View[] cellViews;
    public FunctionView functionView;
    public FunctionListView functionListView;
    public int cellWidth;
    public int cellHeight;
    public int pageCount;
    // Passed to DraggableButton.fitTextSize after a drag swap.
    public float cellSpacing;
    public DeviceSettings screenSettingsHolder;
    public DivisionGridView(Context c) {
        super(c);
    }

    @Override
    public void release() {
        this.functionView.getButton().setOnClickListener(null);
        SlideSwitch view = (SlideSwitch) findViewById(R.id.slide);
        view.setListener(null);
        Button button = (Button) findViewById(R.id.button_page_layout);
        button.setOnClickListener(null);
        View[]
        viewArray = this.cellViews;
        int i = viewArray.length;
        // Counts down from the last cell; the order does not matter because each cell is only
        // detached.
        while (i --> 0)
        {
            DraggableButton cell = (DraggableButton) viewArray[i];
            cell.setOnClickListener(null);
        }
        this.functionListView.setListener(null);
    }

    @Override
    public final void onPageEvent(Object data)
    {
        // Only Boolean.TRUE redraws the cells; Boolean.FALSE and any other object are ignored.
        if ((data instanceof Boolean) && ((Boolean) data).booleanValue())
            refreshCells();
    }

    @Override
    public final void refresh(Object data)
    {
        // DeviceInfo replaces the selected screen and its DeviceSettings. The swap hint toast shows
        // on every refresh, whatever data is.
        if ((data instanceof DeviceInfo) != false) {
            DeviceInfo parameters = (DeviceInfo) data;
            this.selectedScreen = parameters;
            this.screenSettingsHolder = new DeviceSettings(selectedScreen.address, 2);
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(getContext(), getContext().getString(R.string.mes_item_swap), 0).show();
    }

    @Override
    public final void onMove(Direction direction) {
        Direction incoming = Direction.In;
    }

    @Override
    public final void setup2()
    {
        this.functionView.setTitle(R.string.page_settings);
        View button1 = this.functionView.getButton();
        // Mode 0 here and mode 1 on the page layout button let the one listener class tell the two
        // buttons apart.
        button1.setOnClickListener(new ButtonClickListener2(this, 0));
        button1.setBackgroundResource(R.drawable.i11_btn_back);
        Drawable drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first; with empty bounds the icon would draw nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        TextView layoutNameText = (TextView) findViewById(R.id.text);
        String work = getResources().getString(R.string.layout, Byte.valueOf(this.screenLayoutPending.channelByteA));
        layoutNameText.setText(work);
        SlideSwitch slide = (SlideSwitch) findViewById(R.id.slide);
        slide.setChecked(this.screenLayoutPending.enabledFlag);
        slide.setListener(new DispatchHandler(this, slide, 24));
        ViewGroup inner_group = (ViewGroup) findViewById(R.id.group_slide);
        // The switch is set and wired, yet its whole group is hidden, so it cannot be changed on
        // this page.
        inner_group.setVisibility(View.GONE);
        Button button2 = (Button) findViewById(R.id.button_page_layout);
        button2.setOnClickListener(new ButtonClickListener2(this, 1));
        button2.setCompoundDrawables(null, null, drawable, null);
        ViewUtils.setBackgroundKeepPadding(button2, R.drawable.window);
        this.refreshCells();
    }

    public final void showImportHint() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), Boolean.TRUE, true, false, false);
    }

    public final void refreshCells()
    {
        TextView layoutText = (TextView) findViewById(R.id.text_page_layout);
        // A count of 0 or below clears the title. Example: channelByteB 6 with only bit 32 set
        // shows div_6a from divisionTitlesB.
        byte cellCount = this.screenLayoutPending.channelByteB;
        if (cellCount > 0) {
            int flags = this.selectedScreen.cedsCharacteristics;
            boolean isKnown = (flags & 32) != 0;
            // isKnownType is tested before bit 32, so flags passing both use divisionTitlesC.
            if (TypeFlags.isKnownType(flags)) {
                int[] divisions = divisionTitlesC;
                int v = this.screenLayoutPending.channelByteB;
                layoutText.setText(divisions[v]);
            } else if (isKnown) {
                int[] divisions = divisionTitlesB;
                int v = this.screenLayoutPending.channelByteB;
                layoutText.setText(divisions[v]);
            } else {
                int[] divisions = divisionTitlesA;
                int v = this.screenLayoutPending.channelByteB;
                layoutText.setText(divisions[v]);
            }
        } else
            layoutText.setText(null);
        // The loop reads cellViews.length, so cellViews must already hold an array. Old cells lose
        // their click and drag listeners before the table is emptied.
        View[] cells = this.cellViews;
        int length = cells.length;
        for (int i = 0; i < length; ++i) {
            View dragSrc = cells[i];
            DraggableButton cell = (DraggableButton) dragSrc;
            cell.setOnClickListener(null);
            cell.setOnDragListener(null);
        }
        byte layout = this.screenLayoutPending.channelByteB;
        ResourceUtil.getDrawable(this.getContext(), R.drawable.plus);
        TableLayout table = (TableLayout) this.findViewById(R.id.group_table);
        table.removeAllViews();
        View[] cells2 = PageTransitions.createCells(this.getContext(), table, layout, new MultiActionHandler(this, layout, 7));
        // Both columns stretch so the cells share the table width.
        table.setColumnStretchable(0, true);
        table.setColumnStretchable(1, true);
        this.cellViews = cells2;
        int i = 0;
        int length2 = this.cellViews.length;
        // Each listener gets the cell's index after construction; DragSwapListener uses it as the
        // drop target.
        while (i < length2) {
            cells2 = this.cellViews;
            DraggableButton cell = (DraggableButton) cells2[i];
            ActionClickListener clickListener = new ActionClickListener(this, 2);
            clickListener.value = i;
            cell.setOnClickListener(clickListener);
            DragSwapListener dragListener = new DragSwapListener(this, 0);
            dragListener.position = i;
            cell.setOnDragListener(dragListener);
            ++i;
        }
    }

    // A positive item byte shows ApiEndpoints.itemNames[value] over the plus_dummy icon, while
    // zero or a negative byte shows the plus icon with no text.
    public final void updateCell(DraggableButton cell, int value) {
        if (value > 0) {
            cell.setText(this.getResources().getText(ApiEndpoints.itemNames[value]));
            int cellHeight = this.cellWidth;
            int selfHeight = this.cellHeight;
            cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.plus_dummy, 0, 0);
            // Top padding is half of cellWidth minus cellHeight, and the negative drawable padding
            // pulls the text up over the icon. Example: cellWidth 120 and cellHeight 40 give
            // padding 40 and drawable padding -40.
            cell.setPadding(0, (cellHeight - selfHeight) / 2, 0, 0);
            cell.setCompoundDrawablePadding(-selfHeight);
        } else {
            cell.setText(null);
            int cellHeight = this.cellWidth;
            int selfHeight = this.cellHeight;
            cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.plus, 0, 0);
            cell.setPadding(0, (cellHeight - selfHeight) / 2, 0, 0);
            cell.setCompoundDrawablePadding(-selfHeight);
        }
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }


    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    final public void setScreenSetID(int id) {
        this.screenSetId = id;
    }

    final public void setScreen(Channel screen) {
        // The pending screen is kept by reference, so drag swaps write straight into the object
        // passed here.
        this.screenLayoutPending = screen;
        ScreenSetting.copyEntry(screen, this.screenLayout);
    }

    final public void setAvailableScreenCount(int count) {
        this.availableScreenCount = count;
    }

    final public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    final public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }
}
