/*
 * A radio-group screen with short and full options for a device's external display. refresh must
 * run before setup2: it builds a DeviceSettings from a DeviceInfo and derives displaySetting and
 * displayMode from it. setup2 then reads that same settings object to decide which radio button
 * starts checked. setup2 also gives the shared header a title and a back button, and release
 * removes the header click listener and the check listener that setup2 installed.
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
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class ExternalDisplayView extends RadioGroup implements ScreenController {
    public static final int DEFAULT_SELECTION = 0;
    public ExternalDisplaySetting displaySetting;
    public short displayMode;
    public FunctionView functionView;
    public MultiTaskHandler presenter;
    public DeviceSettings settingsModel;
    
    public ExternalDisplayView(Context context) {
        super(context);
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    @Override
    public final void release() {
        FunctionView view = this.functionView;
        view.getButton().setOnClickListener(null);
        setOnCheckedChangeListener(null);
    }
    
    @Override
    public final void onMove(Direction direction) {}
    
    @Override
    public final void onPageEvent(Object value) {}
    
    @Override
    public final void refresh(Object value) {
        if ((value instanceof DeviceInfo)) {
            DeviceInfo deviceInfo = (DeviceInfo) value;
            DeviceSettings deviceSettings = new DeviceSettings(deviceInfo.address, 2);
            this.settingsModel = deviceSettings;
        }
        // A value that is not a DeviceInfo reuses the settings built by an earlier DeviceInfo
        // call.
        ExternalDisplaySetting setting = this.settingsModel.buildExternalDisplaySetting();
        this.displaySetting = setting;
        this.displayMode = setting.mode;
    }
    
    public final void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
    
    @Override
    public final void setup2() {
        FunctionView view = this.functionView;
        view.setTitle(R.string.screen_display_lang);
        View button = view.getButton();
        button.setOnClickListener(new ClickDispatcher(this, 15));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        Drawable drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RadioButton buttonShort = (RadioButton) findViewById(R.id.button_short);
        ViewUtils.setBackgroundKeepPadding(buttonShort, R.drawable.window_top);
        RadioButton buttonFull = (RadioButton) findViewById(R.id.button_full);
        ViewUtils.setBackgroundKeepPadding(buttonFull, R.drawable.window_bottom);
        // The check listener is installed before check is called below, so the initial selection
        // is also delivered to it.
        setOnCheckedChangeListener(new OptionCheckListener(this, 5));
        
        DeviceSettings deviceSettings = this.settingsModel;
        // When switch bit 0x800 is set, the short option starts checked; when it is clear, the
        // full option starts checked.
        boolean shortEnabled = deviceSettings.hasSwitch(0x800);
        this.check(!shortEnabled ? R.id.button_full : R.id.button_short);
    }
}
