/*
 * A radio group that picks an interval of 5, 10 or 15 minutes for one device. refresh captures the
 * first DeviceInfo it is given. setup2 then labels the three buttons and creates DeviceSettings
 * for that device's address. It installs SettingsCheckListener to handle changes and checks the
 * button that matches the stored interval. release removes the back-button and check listeners.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import com.fenmeno.cycling.R;

public final class IntervalSettingView extends RadioGroup implements ScreenController {
    public BaseController spec;
    public FunctionView functionView;
    public DeviceInfo event;

    public IntervalSettingView(Context context) {
        super(context);
    }

    @Override
    public final void release() {
        this.functionView.getButton().setOnClickListener(null);
        this.setOnCheckedChangeListener(null);
    }

    @Override
    public final void onPageEvent(Object arg) {
    }

    @Override
    public final void refresh(Object data) {
        // Only the first DeviceInfo is kept; later ones and any non-DeviceInfo argument are
        // ignored, so the view stays bound to one device.
        if (data instanceof DeviceInfo && this.event == null) {
            this.event = (DeviceInfo) data;
        }
    }

    @Override
    public final void onMove(Direction k) {
    }

    @Override
    public final void setup2() {
        FunctionView view = this.functionView;
        int label = R.string.interval;
        view.setTitle(label);
        FunctionView view2 = this.functionView;
        View button = view2.getButton();
        IntervalSettingView arg = this;
        int type = 27;
        button.setOnClickListener(new com.fenmeno.cycling.widget.ClickDispatcher(arg, type));
        int drawable = R.drawable.i11_btn_back;
        button.setBackgroundResource(drawable);
        Resources res = this.getResources();
        int unit = R.string.min;
        String unitText = res.getString(unit);
        int btnMin5 = R.id.button_min_5;
        RadioButton btnMin5View = (RadioButton) this.findViewById(btnMin5);
        // Each label is the number, a space and the localized minute unit, so the first button
        // reads 5, a space, then the R.string.min text.
        StringBuilder sb = new StringBuilder();
        String text = sb.append("5 ").append(unitText).toString();
        btnMin5View.setText(text);
        ViewUtils.setBackgroundKeepPadding(btnMin5View, R.drawable.window_top);
        RadioButton btnMin10View = (RadioButton) this.findViewById(R.id.button_min_10);
        sb = new StringBuilder();
        String text2 = sb.append("10 ").append(unitText).toString();
        btnMin10View.setText(text2);
        ViewUtils.setBackgroundKeepPadding(btnMin10View, R.drawable.window_center);
        RadioButton btnMin15View = (RadioButton) this.findViewById(R.id.button_min_15);
        StringBuilder sb2 = new StringBuilder();
        String text3 = sb2.append("15 ").append(unitText).toString();
        btnMin15View.setText(text3);
        ViewUtils.setBackgroundKeepPadding(btnMin15View, R.drawable.window_bottom);
        // event must have been set by an earlier refresh with a DeviceInfo, because its address is
        // read here with no null check.
        DeviceInfo info = this.event;
        String deviceId = info.address;
        int kind = 2;
        DeviceSettings settings = new DeviceSettings(deviceId, kind);
        SettingsCheckListener listener = new SettingsCheckListener(this, settings, 4);
        // The listener is installed before check, so the initial selection below also reaches
        // SettingsCheckListener, since RadioGroup reports selections made through check.
        this.setOnCheckedChangeListener(listener);
        int interval = settings.getMailFetchInterval();
        int btnId;
        switch (interval) {
            case 5:
                btnId = btnMin5;
                break;
            case 10:
                btnId = R.id.button_min_10;
                break;
            case 15:
                btnId = R.id.button_min_15;
                break;
            // An interval other than 5, 10 or 15 passes 0 instead of one of the three button ids.
            default:
                btnId = 0;
                break;
        }
        this.check(btnId);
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
