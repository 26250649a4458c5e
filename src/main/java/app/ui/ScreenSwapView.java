/*
 * Screen page showing the eight screens of one screen set, one DisplayListItemView row per screen.
 * refresh takes a DeviceInfo, builds DeviceSettings for its address, asks it for an eight-screen
 * ScreenSetting, copies that into currentSet, and redraws the rows through refreshValues. setup2
 * sets the title from screenSetId, wires the back and reset buttons, attaches per-row click and
 * drag listeners carrying the row index, and posts frameCallback to the Choreographer. release
 * removes the listeners, and detaching removes the frame callback. setup2 reads swapSet and rows,
 * so refresh must have run and rows must be filled before setup2 is called.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;
import app.compat.FragmentManagerDelegate;
import app.trip2.DeviceSettingsManager;
import app.core.MultiTaskHandler;
import app.trip2.DeviceSettings;
import app.sensor.DeviceInfo;
import app.sensor.Channel;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import ble.protocol.FunctionNames;

/**
 * スクリーンの入れ替え
 *
 * 最大８画面
 */
public final class ScreenSwapView extends LinearLayout implements ScreenController {

    public FrameScroller frameCallback;
    public ScrollView scrollView;
    /**
     * Index into screenSetLabels; setup2 throws for any value outside 0 to 2.
     */
    public int screenSetId;

    public static final int[] screenSetLabels = new int[] {
            R.string.edit_screen_set_a,
            R.string.edit_screen_set_b,
            R.string.edit_screen_set_c
    };
    public static final int[] screenLabels = new int[] {
            R.string.screen_1,
            R.string.screen_2,
            R.string.screen_3,
            R.string.screen_4,
            R.string.screen_5,
            R.string.screen_6,
            R.string.screen_7,
            R.string.screen_8
    };
    /**
     * Receives a copy of swapSet in refresh. It is never allocated here, so it must be set before
     * refresh runs, and its items array must be at least as long as swapSet's.
     */
    public ScreenSetting currentSet;
    /**
     * Rebuilt on every refresh. It is the source for the row texts and colours.
     */
    public ScreenSetting swapSet;
    /**
     * Replaced only when refresh receives a DeviceInfo. A later refresh with any other value
     * reuses the previous settings, so the first refresh must pass a DeviceInfo.
     */
    public DeviceSettings screenController;
    public DeviceSettingsManager store;
    public FunctionListView functionListView;
    /**
     * Row i shows swapSet.items[i]. The array is filled from outside and must not be longer than
     * swapSet.items.
     */
    public DisplayListItemView[] rows;
    public MultiTaskHandler screenProvider;
    public FragmentManagerDelegate clearListeners;
    /**
     * Row text colour when an entry's enabledFlag is true; inactiveColor is used otherwise.
     */
    public int activeColor;
    public int inactiveColor;
    public DeviceInfo screenSet;
    public int defaultHeight;
    /**
     * Updated with the X position of every touch event passing through dispatchTouchEvent.
     */
    public int touchX;
    public int touchY;

    public void setScreenSetID(int value) {
        this.screenSetId = value;
    }
    public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }
    public FunctionView functionView;
    public void setFunctionView(FunctionView value) {
        functionView = value;
    }

    @Override
    public void refresh(Object value) {
        if (value instanceof DeviceInfo) {
            DeviceInfo set = (DeviceInfo) value;
            screenSet = set;
            // Built from the device address with the constant 2, which is passed through
            // unchanged.
            screenController = new DeviceSettings(set.address, 2);
        }
        Context context = getContext();
        String deviceName = screenController.deviceId;
        int selectedSet = screenSetId;
        swapSet = screenController.buildEightScreenSetting(selectedSet);
        // The count is copied first, then each entry is copied through ScreenSetting.copyEntry
        // over swapSet's length.
        currentSet.count = swapSet.count;
        for(int i = 0; i < swapSet.items.length; ++i) {
            ScreenSetting.copyEntry(swapSet.items[i], currentSet.items[i]);
        }
        context = getContext();
        final ScreenSetting src = swapSet;
        final ScreenSetting dest = currentSet;
        int i = 0;
        for(; i < src.items.length; ++i) {
            if (!MultiTaskHandler.sameEntries(src.items[i], dest.items[i])) {
                break;
            }
        }

        // The rows are redrawn before the swap message toast is shown.
        refreshValues();
        Toast.makeText(getContext(), getContext().getString(R.string.mes_screen_swap), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageEvent(Object value) {
        // Only Boolean.TRUE redraws the rows; false and every other type are ignored.
        if (value instanceof Boolean) {
            boolean value2 = (Boolean) value;
            if (value2) {
                refreshValues();
            }
        }
    }

    public ScreenSwapView(Context context) {
        super(context);
    }

    public String getFunctionName(int index) {
        // The R.bool.functions_full resource picks the full or the short name table. The index
        // must lie inside the chosen array.
        boolean full = getResources().getBoolean(R.bool.functions_full);
        if (full) {
            return getResources().getString(FunctionNames.functionNamesFull[index]);
        } else {
            return getResources().getString(FunctionNames.functionNamesShort[index]);
        }
    }

    /**
     * channelByteB picks how many names are read from channelData and how they are joined: "\n"
     * starts a new line, and the delimiter resource keeps two names on one line. Example: 4 gives
     * name0, "\n", name1, "\n", name2, delim, name3, which is three lines with the last two names
     * sharing a line.
     */
    public String buildDescription(final Channel src) {
        String delim = getResources().getString(R.string.function_list_delimiter);

        StringBuilder buf;
        // Value 1 reads only channelData[0].
        if (src.channelByteB == 1) {
            return getFunctionName(src.channelData[0]);
        }
        if (src.channelByteB == 2) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            return buf.append(getFunctionName(src.channelData[1])).toString();
        }
        if (src.channelByteB == 3) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            return buf.append(getFunctionName(src.channelData[2])).toString();
        }
        if (src.channelByteB == 4) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[2])).append(delim);
            return buf.append(getFunctionName(src.channelData[3])).toString();
        }
        if (src.channelByteB == 5) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[2])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[3])).append(delim);
            return buf.append(getFunctionName(src.channelData[4])).toString();
        }
        if (src.channelByteB == 6) {
            buf = new StringBuilder();
            // Value 6 gives three lines of two names each: 0 and 1, then 2 and 3, then 4 and 5.
            buf = buf.append(getFunctionName(src.channelData[0])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[2])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[3])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[4])).append(delim);
            return buf.append(getFunctionName(src.channelData[5])).toString();
        }
        if (src.channelByteB == 7) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[2])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[3])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[4])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[5])).append(delim);
            return buf.append(getFunctionName(src.channelData[6])).toString();
        }
        if (src.channelByteB == 8) {
            buf = new StringBuilder();
            // Value 8 gives four lines of two names each, the largest layout here.
            buf = buf.append(getFunctionName(src.channelData[0])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[2])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[3])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[4])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[5])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[6])).append(delim);
            return buf.append(getFunctionName(src.channelData[7])).toString();
        }
        // Value 9 reads three names on three lines, the same output as value 3.
        if (src.channelByteB == 9) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            return buf.append(getFunctionName(src.channelData[2])).toString();
        }
        // Value 10 reads six names: two on their own lines, then two lines holding pairs 2/3 and
        // 4/5.
        if (src.channelByteB == 10) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[2])).append(delim);
            buf = buf.append(getFunctionName(src.channelData[3])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[4])).append(delim);
            return buf.append(getFunctionName(src.channelData[5])).toString();
        }
        // Value 11 reads two names on two lines, the same output as value 2, and value 12 reads
        // four names on four lines.
        if (src.channelByteB == 11) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            return buf.append(getFunctionName(src.channelData[1])).toString();
        }
        if (src.channelByteB == 12) {
            buf = new StringBuilder();
            buf = buf.append(getFunctionName(src.channelData[0])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[1])).append("\n");
            buf = buf.append(getFunctionName(src.channelData[2])).append("\n");
            return buf.append(getFunctionName(src.channelData[3])).toString();
        }
        // Any other channelByteB, including 0 or a negative value, shows the name of function 0.
        return getFunctionName(0);
    }

    public void refreshValues() {
        for (int i = 0; i < rows.length; ++i) {
            DisplayListItemView row = rows[i];
            // fillTable receives the layout value before the text is set. This loop matches
            // setup2's row loop but adds this call and attaches no listeners.
            row.fillTable(swapSet.items[i].channelByteB);
            TextView tableContent = row.getValuesTextView();

            String funcValue = null;
            funcValue = buildDescription(swapSet.items[i]);
            tableContent.setText(funcValue);
            tableContent.setTextColor(swapSet.items[i].enabledFlag ? activeColor : inactiveColor);
        }
    }

    @Override
    public void setup2() {
        // The title comes from the screen-set label array, so screenSetId must already be set
        // here.
        functionView.setTitle(screenSetLabels[screenSetId]);
        final View buttonTop = functionView.getButton();
        buttonTop.setOnClickListener(new ButtonClickListener3(this, 0));
        buttonTop.setBackgroundResource(R.drawable.i11_btn_back);

        Drawable img = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        int w = img.getIntrinsicWidth();
        int h = img.getIntrinsicHeight();
        img.setBounds(0, 0, w, h);

        // scrollView has to be found before the row loop because each drag listener receives it.
        scrollView = findViewById(R.id.scroll_display);

        // Choreographer runs a posted callback once on the next frame. onDetachedFromWindow
        // removes it in case it is still pending.
        Choreographer.getInstance().postFrameCallback(frameCallback);

        defaultHeight = getResources().getDimensionPixelSize(R.dimen.default_height);

        int i = 0;
        for (; i < rows.length; ++i) {
            DisplayListItemView row = rows[i];
            TextView tableContent = row.getValuesTextView();
            String funcValue = null;
            funcValue = buildDescription(swapSet.items[i]);
            tableContent.setText(funcValue);
            tableContent.setTextColor(swapSet.items[i].enabledFlag ? activeColor : inactiveColor);
            View button = row.getButton();
            // Each row gets its own click listener and drag listener, and each stores that row's
            // index i, so a click or drag can identify its screen.
            ActionClickListener clickListener = new ActionClickListener(this, 3);
            clickListener.value = i;
            button.setOnClickListener(clickListener);
            ItemDragListener dragListener = new ItemDragListener(this, scrollView, 0);
            dragListener.dragIndex = i;
            row.setOnDragListener(dragListener);
        }
        // リセットボタン
        Button resetButton = (Button) findViewById(R.id.button_reset);
        // The reset button gets a listener of the same class as the back button, with 1 in place
        // of 0.
        resetButton.setOnClickListener(new ButtonClickListener3(this, 1));
        ViewUtils.setBackgroundKeepPadding(resetButton, R.drawable.window);
    }
    @Override
    public void onMove(Direction direction) {
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The X position is stored for every touch before normal dispatch continues.
        touchX = (int)event.getX();
        event.getY();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void release() {
        // Removes every listener set in setup2. The frame callback is not removed here but on
        // detach.
        functionView.getButton().setOnClickListener(null);
        int i = 0;
        for (; i < rows.length; ++i) {
            View button = rows[i].getButton();
            button.setOnClickListener(null);
            DisplayListItemView row = rows[i];
            row.setOnDragListener(null);
        }
        View resetButton = findViewById(R.id.button_reset);
        resetButton.setOnClickListener(null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // The reference is dropped on detach, and setup2 looks it up again.
        scrollView = null;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        super.onDetachedFromWindow();
    }

}
