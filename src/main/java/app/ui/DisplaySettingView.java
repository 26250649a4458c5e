/*
 * Radio-group screen for a device's display options: a language choice, plus a short or full
 * format. refresh with a DeviceInfo creates the DeviceSettings that the rest of the class reads.
 * setup2 then sets the title, the back button and the button backgrounds, and checks one of the
 * three buttons based on those settings. release removes the listeners that setup2 set, and
 * setFunctionView must be called before both setup2 and release.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class DisplaySettingView extends RadioGroup implements ScreenController {
    public DeviceSettings settings;
    public MultiTaskHandler settingsStore;
    public int selectedOption;
    public int shortFormat;
    public FunctionView functionView;

    public DisplaySettingView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        functionView.getButton().setOnClickListener(null);
        setOnCheckedChangeListener(null);
    }

    @Override
    public void onPageEvent(Object obj) {
        if (obj instanceof Integer) {

        }
    }

    @Override
    public void refresh(Object obj) {
        // A DeviceInfo must have arrived at least once before any refresh, because the lines after
        // this block read settings unconditionally.
        if (obj instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            settings = new DeviceSettings(deviceInfo.address, 2);
        }

        // If switch value 2048 is set, shortFormat is 1, otherwise 0; both fields are recomputed
        // on every refresh, even when the object is not a DeviceInfo.
        shortFormat = settings.hasSwitch(2048) ? 1 : 0;
        selectedOption = settings.getLanguage();
    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void setup2() {
        View backButton;

        functionView.setTitle(R.string.screen_display_lang);

        backButton = functionView.getButton();

        backButton.setOnClickListener(new ClickDispatcher(this, 16));
        backButton.setBackgroundResource(R.drawable.i11_btn_back);

        Drawable icon = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      
        ((RadioButton) findViewById(R.id.button_language)).setText(R.string.language_japanese);
        // The three buttons get top, center and bottom window backgrounds so they draw as one
        // stacked panel, and their padding is kept.
        ViewUtils.setBackgroundKeepPadding(
                (RadioButton) findViewById(R.id.button_language),
                R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding(
                (RadioButton) findViewById(R.id.button_short),
                R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding(
                (RadioButton) findViewById(R.id.button_full),
                R.drawable.window_bottom);

        // The listener is installed before check() below, so it also receives the initial
        // selection, because RadioGroup.check notifies its listener.
        setOnCheckedChangeListener(new OptionCheckListener(this, 6));
        int checkId;
        // A non-zero language takes priority over the format switch. With language 0, the short
        // button is checked if switch 2048 is set, and the full button if it is clear.
        if (settings.getLanguage() != 0) {
            checkId = R.id.button_language;
        } else {
            if (settings.hasSwitch(2048)) {
                checkId = R.id.button_short;
            } else {
                checkId = R.id.button_full;
            }
        }
        check(checkId);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
}
