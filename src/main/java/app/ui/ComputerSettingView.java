/*
 * Edits a two-part display setting for one device. refresh reads a packed int from shared
 * preferences keyed by the device id and splits it into firstValue and secondValue. refreshValues
 * renders those as a timer label and a function description in the two list items. setup2 titles
 * the header and shows the current values in valueColor. It also attaches
 * ComputerSettingClickListener with codes 0 to 3 to the back button, both items and the reset
 * button, and release detaches those same listeners.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.sensor.SettingValue;
import app.trip2.DeviceSettings;
import com.fenmeno.cycling.R;

public final class ComputerSettingView extends LinearLayout implements ScreenController {
    public static final int[] titleResIds = {
            R.string.middle,
            R.string.lower
    };

    public MultiTaskHandler bindings;
    public FragmentManagerDelegate mapState;
    public FunctionView functionView;
    public DisplayListItemView[] itemViews;
    public SettingValue firstValue;
    public SettingValue secondValue;
    public DeviceSettings settingModel;
    public int valueColor;
    public int value;

    @Override
    public final void release() {
        this.functionView.getButton().setOnClickListener(null);
        DisplayListItemView[] items = this.itemViews;
        for (int i = 0; i < items.length; i++) {
            DisplayListItemView view = items[i];
            View btn = view.getButton();
            btn.setOnClickListener(null);
        }
        Button resetButton = this.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(null);
    }

    @Override
    public final void onPageEvent(Object event) {
        // Only a Boolean true triggers a redraw; false, null or any other object is ignored.
        if (event instanceof Boolean && (Boolean) event) {
            this.refreshValues();
        }
    }

    @Override
    public final void refresh(Object data) {
        // A DeviceInfo argument replaces settingModel with a new DeviceSettings for its address;
        // any other argument reuses the previous model, so the first refresh must carry a
        // DeviceInfo.
        DeviceInfo info = null;
        if (data instanceof DeviceInfo) {
            info = (DeviceInfo) data;
            DeviceSettings settings = new DeviceSettings(info.address, 2);
            this.settingModel = settings;
        }
        DeviceSettings settings = this.settingModel;

        // High byte holds the first value, low byte the second
        int stored = SensorStore2.INSTANCE.prefs.getInt(settings.deviceId + "-ComputerSettingDisplay", 65919);
        // The raw packed int is kept in value, and each half is masked to 0..255, so bits above
        // the lowest 16 are dropped; for example 0x0305 gives firstValue 3 and secondValue 5.
        this.value = stored;
        this.secondValue.value = stored & 255;
        this.firstValue.value = (stored >> 8) & 255;

        this.refreshValues();
    }

    @Override
    public final void onMove(Direction k) {
    }

    @Override
    public final void setup2() {
        FunctionView view = this.functionView;
        int titleId = R.string.display_customization;
        view.setTitle(titleId);
        FunctionView btn = this.functionView;
        View button = btn.getButton();
        // The header button gets code 0, the two items get 1 and 2, and reset gets 3, so one
        // listener class serves all four buttons.
        button.setOnClickListener(new ComputerSettingClickListener(this, 0));
        button.setBackgroundResource(R.drawable.i11_btn_back);

        Context ctx = this.getContext();
        int iconResId = R.drawable.i05_bar_grayonly_icon;
        Drawable divider = ResourceUtil.getDrawable(ctx, iconResId);
        int w = divider.getIntrinsicWidth();
        int h = divider.getIntrinsicHeight();
        divider.setBounds(0, 0, w, h);

        // Item 0 shows firstValue as a timer label and item 1 shows secondValue as a function
        // description, both in valueColor; itemViews needs at least two entries.
        DisplayListItemView first = this.itemViews[0];
        TextView text = first.getValuesTextView();
        Context ctx2 = this.getContext();
        SettingValue sv = this.firstValue;
        int seconds = sv.value;
        text.setText(DeviceSettings.getTimerLabel(ctx2, seconds));
        int color = this.valueColor;
        text.setTextColor(color);

        DisplayListItemView second = this.itemViews[1];
        TextView text2 = second.getValuesTextView();
        Context ctx3 = this.getContext();
        SettingValue sv2 = this.secondValue;
        int funcCode = sv2.value;
        text2.setText(DeviceSettings.describeFunctionsWithTemperature(ctx3, funcCode));
        int color2 = this.valueColor;
        text2.setTextColor(color2);

        DisplayListItemView first2 = this.itemViews[0];
        View firstBtn = first2.getButton();
        firstBtn.setOnClickListener(new ComputerSettingClickListener(this, 1));
        DisplayListItemView second2 = this.itemViews[1];
        View secondBtn = second2.getButton();
        secondBtn.setOnClickListener(new ComputerSettingClickListener(this, 2));

        Button resetButton = this.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new ComputerSettingClickListener(this, 3));
        int bgResId = R.drawable.window;
        ViewUtils.setBackgroundKeepPadding(resetButton, bgResId);
    }

    public ComputerSettingView(Context context) {
        super(context);
    }

    public void setFunctionListView(FunctionListView view) {
    }

    /**
     * Resets every item's table with mode 3, then rewrites both value texts from the current
     * firstValue and secondValue; the text colors set in setup2 are left as they are.
     */
    public final void refreshValues() {
        int i = 0;
        DisplayListItemView[] items = this.itemViews;
        int length = items.length;
        while (i < length) {
            DisplayListItemView item = items[i];
            int mode = 3;
            item.fillTable(mode);
            i++;
        }
        DisplayListItemView item1 = this.itemViews[0];
        TextView text = item1.getValuesTextView();
        Context ctx = this.getContext();
        SettingValue sv = this.firstValue;
        int seconds = sv.value;
        text.setText(DeviceSettings.getTimerLabel(ctx, seconds));
        text = this.itemViews[1].getValuesTextView();
        Context ctx2 = this.getContext();
        SettingValue sv2 = this.secondValue;
        int funcCode = sv2.value;
        String userValueStr = DeviceSettings.describeFunctionsWithTemperature(ctx2, funcCode);
        text.setText(userValueStr);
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
