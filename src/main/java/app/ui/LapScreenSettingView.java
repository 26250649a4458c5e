/*
 * Edits the lap screen layout for one device. refresh loads the stored LapScreenSetting into
 * editSettings, mirrors its mode and each screen Config into savedSettings, redraws the items and
 * shows a swap hint toast. Each list item shows a screen title with its section, the names of that
 * screen's functions, and a color for whether the screen is enabled. setup2 wires per-item click
 * and drag listeners that carry the item index, and release removes them along with the back and
 * reset listeners.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.Config;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import ble.protocol.ApiEndpoints;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.LapScreenSetting;

public final class LapScreenSettingView extends LinearLayout implements ScreenController {
    /**
     * bindScreenLabel indexes this by item position, so itemViews can hold at most two items.
     */
    public static final int[] screenTitleResIds = {
            R.string.screen_1,
            R.string.screen_2
    };
    /**
     * Indexed by configByteB minus 1 after the clamp in bindScreenLabel.
     */
    public static final int[] sectionTitleResIds = {
            R.string.sec_1,
            R.string.sec_2,
            R.string.sec_3,
            R.string.sec_4,
            R.string.sec_5
    };
    public MultiTaskHandler bindings;
    public FragmentManagerDelegate mapState;
    public FunctionListView functionListView;
    public FunctionView functionView;
    public DisplayListItemView[] itemViews;
    public int inactiveColor;
    public int activeColor;
    /**
     * editSettings is replaced by the freshly loaded object on each refresh, while savedSettings
     * keeps its own object and only receives copied values.
     */
    public LapScreenSetting editSettings;
    public LapScreenSetting savedSettings;
    public DeviceInfo pendingEvent;
    public DeviceSettings settingModel;
    public DeviceSettingsManager lapSettings;

    public LapScreenSettingView(Context context) {
        super(context);
    }

    @Override
    public final void release() {
        this.functionView.getButton().setOnClickListener(null);
        DisplayListItemView[] items = this.itemViews;
        int i = 0;
        int length = items.length;
        while (i < length) {
            DisplayListItemView item = items[i];
            item.getButton().setOnClickListener(null);
            item.setOnDragListener(null);
            i++;
        }
        Button btn = this.findViewById(R.id.button_reset);
        btn.setOnClickListener(null);
    }

    @Override
    public final void onPageEvent(Object event) {
        if (event instanceof Boolean && (Boolean) event) {
            this.refreshItems();
        }
    }

    @Override
    public final void refresh(Object data) {
        // A DeviceInfo argument records the event and builds a new DeviceSettings for its address;
        // otherwise the model from an earlier refresh is reused, so the first call must pass a
        // DeviceInfo.
        if (data instanceof DeviceInfo) {
            DeviceInfo event = (DeviceInfo) data;
            this.pendingEvent = event;
            DeviceSettings settings = new DeviceSettings(event.address, 2);
            this.settingModel = settings;
        }
        Context ctx = this.getContext();
        DeviceSettings settings = this.settingModel;
        String deviceId = settings.deviceId;

        LapScreenSetting saved = settings.loadLapScreenSetting();
        this.editSettings = saved;

        LapScreenSetting target = this.savedSettings;
        // savedSettings keeps its own object, and only the mode and each Config are carried over;
        // its lapScreens array must be at least as long as the loaded one.
        target.mode = saved.mode;

        int i = 0;
        int length = saved.lapScreens.length;
        while (i < length) {
            Config src = saved.lapScreens[i];
            Config dst = target.lapScreens[i];
            MultiTaskHandler.copyConfig(src, dst);
            ++i;
        }

        this.refreshItems();

        Context ctx2 = this.getContext();
        // The toast appears on every refresh, including refreshes without a DeviceInfo.
        String msg = this.getContext().getString(R.string.mes_screen_swap);
        Toast.makeText(ctx2, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onMove(Direction k) {
    }

    @Override
    public final void setup2() {
        FunctionView view = this.functionView;
        int titleId = R.string.lap_customization;
        view.setTitle(titleId);
        FunctionView btn = this.functionView;
        View button = btn.getButton();
        button.setOnClickListener(new LapSettingsClickListener(this, 0));
        button.setBackgroundResource(R.drawable.i11_btn_back);

        Context ctx = this.getContext();
        int iconResId = R.drawable.i05_bar_grayonly_icon;
        Drawable divider = ResourceUtil.getDrawable(ctx, iconResId);
        int w = divider.getIntrinsicWidth();
        int h = divider.getIntrinsicHeight();
        divider.setBounds(0, 0, w, h);

        // Items are bound from editSettings, so refresh must run before setup2, and the item index
        // doubles as the lap screen index.
        int i = 0;
        DisplayListItemView[] items = this.itemViews;
        while (i < items.length) {
            DisplayListItemView item = items[i];
            this.bindScreenLabel(item, i);

            TextView text = item.getValuesTextView();

            String userValueStr = this.describeFunctions( editSettings.lapScreens[i]);
            text.setText(userValueStr);

            int newColor = editSettings.lapScreens[i].enabled ? this.activeColor : this.inactiveColor;
            text.setTextColor(newColor);

            View itemButton = item.getButton();
            // The click listener carries the index in value and the drag listener in position,
            // tying each one to its screen.
            ActionClickListener clickActionListener = new ActionClickListener(this,6);
            clickActionListener.value = i;
            itemButton.setOnClickListener(clickActionListener);
            DragSwapListener dragListener = new DragSwapListener(this, 2);
            dragListener.position = i;
            item.setOnDragListener(dragListener);
            ++i;
        }
        Button btnReset = this.findViewById(R.id.button_reset);
        btnReset.setOnClickListener(new LapSettingsClickListener(this, 1));
        int bgResId = R.drawable.window;
        ViewUtils.setBackgroundKeepPadding(btnReset, bgResId);
    }

    public void setFunctionListView(FunctionListView view) {
        this.functionListView = view;
    }

    /**
     * The bool resource functions_full chooses between the full and short name tables of
     * ApiEndpoints; pos indexes the chosen table directly, so it must lie within its range.
     */
    public final String getFunctionName(int pos) {
        String userValueStr;
        Resources res = this.getResources();
        int resId = com.fenmeno.cycling.R.bool.functions_full;
        boolean fullNames = res.getBoolean(resId);
        if (fullNames) {
            Resources resources = this.getResources();
            int resId2 = ApiEndpoints.fullFunctionNames[pos];
            userValueStr = resources.getString(resId2);
        } else {
            Resources resources2 = this.getResources();
            int resId2 = ApiEndpoints.shortFunctionNames[pos];
            userValueStr = resources2.getString(resId2);
        }
        return userValueStr;
    }

    public final String describeFunctions(Config conf) {
        String separator = this.getResources().getString(R.string.function_list_delimiter);
        // configByteC selects the layout. With 3, the three names go on separate lines. With 6,
        // codes a to f become three lines of pairs, A delimiter B, C delimiter D, E delimiter F.
        // Any other count yields the name of function 0.
        int cnt = conf.configByteC;
        if (cnt == 3) {
            StringBuilder sb = new StringBuilder();
            String f0 = this.getFunctionName(conf.configData[0]);
            sb.append(f0);
            sb.append('\n');
            String f1 = this.getFunctionName(conf.configData[1]);
            sb.append(f1);
            sb.append('\n');
            String f2 = this.getFunctionName(conf.configData[2]);
            sb.append(f2);
            String str = sb.toString();
            return str;
        } else if (cnt == 6) {
            StringBuilder sb = new StringBuilder();
            String f0 = this.getFunctionName(conf.configData[0]);
            sb.append(f0);
            sb.append(separator);
            String f1 = this.getFunctionName(conf.configData[1]);
            sb.append(f1);
            sb.append('\n');
            String f2 = this.getFunctionName(conf.configData[2]);
            sb.append(f2);
            sb.append(separator);
            String f3 = this.getFunctionName(conf.configData[3]);
            sb.append(f3);
            sb.append('\n');
            String f4 = this.getFunctionName(conf.configData[4]);
            sb.append(f4);
            sb.append(separator);
            String f5 = this.getFunctionName(conf.configData[5]);
            sb.append(f5);
            String str = sb.toString();
            return str;
        }
        String str2 = this.getFunctionName(0);
        return str2;
    }

    public final void bindScreenLabel(DisplayListItemView item, int index) {
        TextView text = item.getScreenTextView();
        // The section is configByteB minus 1, and anything outside 0 to 4 falls back to 0, so
        // configByteB 3 shows sec_3 while 0 or 6 shows sec_1.
        int section = editSettings.lapScreens[index].configByteB - 1;
        if (section < 0 || section >= sectionTitleResIds.length) {
            section = 0;
        }
        Context ctx = this.getContext();
        int r0 = screenTitleResIds[index];
        String s0 = ctx.getString(r0);
        // The label is the screen title, a newline, then the section title.
        StringBuilder sb = new StringBuilder();
        sb.append(s0);
        sb.append('\n');
        Context ctx2 = this.getContext();
        int r1 = sectionTitleResIds[section];
        String s1 = ctx2.getString(r1);
        sb.append(s1);
        String title = sb.toString();
        text.setText(title);
    }

    /**
     * Same per-item binding as setup2, plus fillTable with each screen's function count; listeners
     * are left untouched.
     */
    public final void refreshItems() {
        int i = 0;
        DisplayListItemView[] items = this.itemViews;
        while (i < items.length) {
            DisplayListItemView item = items[i];
            this.bindScreenLabel(item, i);

            int mode = editSettings.lapScreens[i].configByteC;
            item.fillTable(mode);

            TextView text = item.getValuesTextView();
            String userValueStr = this.describeFunctions( editSettings.lapScreens[i]);
            text.setText(userValueStr);
            int colorValue = editSettings.lapScreens[i].enabled ? this.activeColor : this.inactiveColor;
            text.setTextColor(colorValue);
            ++i;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }
}
