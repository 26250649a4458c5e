/*
 * Shows a page-layout chooser whose choice is kept 1-based in the Channel's channelByteB. refresh
 * must deliver the Channel, and setFunctionView the header, before setup2 runs. setup2 wires the
 * back button, one click listener per radio button, the row backgrounds and the group listener,
 * then checks the stored choice. setChecked marks one option by its 0-based index in two places:
 * in divisionButtons, with a check icon, and in the RadioGroup by view id. release removes the
 * listeners setup2 attached.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.core2.ViewUtils;
import app.sensor.Channel;
import app.ui.handler.MultiActionHandler;
import app.res.ResourceUtil;

public final class DivisionSelectorView extends ScrollView implements ScreenController {
    /**
     * Entries may be null; every loop over this array in the class skips null entries.
     */
    public RadioButton[] divisionButtons;
    public FunctionView pageItem;
    public RadioGroup divisionGroup;
    public Channel settings;

    public DivisionSelectorView(Context context) {
        super(context);
    }

    public static void select(DivisionSelectorView divisionSelectorView, int i) {
        divisionSelectorView.setChecked(i);
    }

    /**
     * Walks every button and checks only index i, giving it the check-mark drawable on the right
     * and clearing that drawable on all others. Once the loop ends, it checks the matching
     * RadioGroup id.
     */
    private void setChecked(int i) {
        int i2 = 0;
        while (true) {
            RadioButton[] radioButtonArr = this.divisionButtons;
            int length = radioButtonArr.length;
            int i3 = R.drawable.i05_bar_balloon_check;
            if (i2 < length) {
                RadioButton radioButton = radioButtonArr[i2];
                if (radioButton != null) {
                    boolean z = true;
                    if (i != i2) {
                        z = false;
                    }
                    radioButton.setChecked(z);
                    radioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, i != i2 ? 0 : i3, 0);
                }
                i2++;
            } else {
                RadioGroup radioGroup = this.divisionGroup;
                // The 1-based number maps to ids out of sequence: 9 is div3b, 10 div6b, 11 div2b
                // and 12 div4b. For example, i = 8 gives 9 and checks button_div3b. Any number
                // outside 1..12 passes 0 to check.
                int i4 = i + 1;
                radioGroup.check(i4 == 1 ? R.id.button_div1 : i4 == 2 ? R.id.button_div2 : i4 == 11 ? R.id.button_div2b : i4 == 3 ? R.id.button_div3 : i4 == 9 ? R.id.button_div3b : i4 == 4 ? R.id.button_div4 : i4 == 12 ? R.id.button_div4b : i4 == 5 ? R.id.button_div5 : i4 == 6 ? R.id.button_div6 : i4 == 10 ? R.id.button_div6b : i4 == 7 ? R.id.button_div7 : i4 == 8 ? R.id.button_div8 : 0);
                return;
            }
        }
    }

    @Override
    public final void release() {
        this.pageItem.getButton().setOnClickListener(null);
        int i = 0;
        while (true) {
            RadioButton[] radioButtonArr = this.divisionButtons;
            if (i < radioButtonArr.length) {
                View view = radioButtonArr[i];
                if (view != null) {
                    view.setOnClickListener(null);
                }
                i++;
            } else {
                ((RadioGroup) findViewById(R.id.group_div)).setOnCheckedChangeListener(null);
                return;
            }
        }
    }

    @Override
    public final void onPageEvent(Object obj) {
    }

    @Override
    public final void refresh(Object obj) {
        if (obj instanceof Channel) {
            this.settings = (Channel) obj;
        }
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void setup2() {
        this.pageItem.setTitle(R.string.page_layout);
        View button = this.pageItem.getButton();
        button.setOnClickListener(new ClickDispatcher(this, 13));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        Drawable drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        int i = 0;
        while (true) {
            RadioButton[] radioButtonArr = this.divisionButtons;
            if (i < radioButtonArr.length) {
                View view = radioButtonArr[i];
                if (view != null) {
                    // Each listener carries the button's array index, the same 0-based index
                    // setChecked takes.
                    view.setOnClickListener(new ActionClickListener(this, i, 1));
                }
                i++;
            } else {
                // The first row gets the top window background, the last the bottom, and the rest
                // the center one, each keeping its layout padding.
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div1), R.drawable.window_top);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div2), R.drawable.window_center);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div3), R.drawable.window_center);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div4), R.drawable.window_center);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div5), R.drawable.window_center);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div6), R.drawable.window_center);
                // group_div6b may be absent from the layout, so it alone is null-checked; the
                // other rows must exist.
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.group_div6b);
                if (frameLayout != null) {
                    ViewUtils.setBackgroundKeepPadding(frameLayout, R.drawable.window_center);
                }
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div7), R.drawable.window_center);
                ViewUtils.setBackgroundKeepPadding((FrameLayout) findViewById(R.id.group_div8), R.drawable.window_bottom);
                this.divisionGroup.setOnCheckedChangeListener(new RadioCheckListener(0));
                // channelByteB is 1-based: 3 selects index 2 (button_div3), and 0 or less leaves
                // every button unchecked.
                int i2 = this.settings.channelByteB;
                if (i2 > 0) {
                    setChecked(i2 - 1);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Fills the table with id i using cells built for value i2, whose handler gets the same i2 and
     * code 6, and lets both columns stretch. A missing table is silently ignored.
     */
    public final void populateTable(int i, int i2) {
        TableLayout tableLayout = (TableLayout) findViewById(i);
        if (tableLayout == null) {
            return;
        }
        Context context = getContext();
        PageTransitions.createCells(context, tableLayout, i2, new MultiActionHandler(this, i2, 6));
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnStretchable(1, true);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.pageItem = functionView;
    }
}
