/*
 * Radio group for showing a device's gear information either as teeth or as a gear ratio. refresh
 * reads the stored sensor block for the device named by a DeviceInfo event and derives
 * gearRatioEnabled from one bit. setup2 sets the title, back button, button backgrounds and
 * OptionCheckListener, then checks the matching button. release removes both listeners.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.ble.SensorStore2;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.sensor.SensorBlock;
import app.trip2.DeviceSettingsManager;

public final class GearInfoRadioGroup
    extends RadioGroup
    implements ScreenController
{
    public FunctionView functionView;
    public MultiTaskHandler connector;
    public DeviceInfo selectedRecord;
    /**
     * 1 when bit 0x02 of the device's blockByteB is set, else 0; it starts at 0, so teeth is
     * checked until refresh finds the bit.
     */
    public int gearRatioEnabled;
    public DeviceSettingsManager settings;

    public GearInfoRadioGroup(Context context) {
        super(context);
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    @Override
    public final void release() {
        functionView.getButton().setOnClickListener(null);
        setOnCheckedChangeListener(null);
    }

    @Override
    public final void onPageEvent(Object event) {
    }

    @Override
    public final void refresh(Object event) {
        SensorStore2 prefs;
        String deviceAddress;
        SensorBlock setting;
        int flags;

        // Events other than DeviceInfo leave the previous record and choice untouched.
        if (event instanceof DeviceInfo) {
            selectedRecord = (DeviceInfo)event;

            deviceAddress = selectedRecord.address;
            prefs = SensorStore2.INSTANCE;
            setting = prefs.loadDi2Setting(deviceAddress);
            prefs.getDi2SwitchInformation(deviceAddress);
            flags = setting.blockByteB;
            // Only bit 0x02 matters: blockByteB 0x03 gives 1 (gear ratio), and 0x01 gives 0
            // (teeth).
            gearRatioEnabled = ((flags & 0x02) != 0) ? 1 : 0;
        }
    }

    @Override
    public final void onMove(Direction dir) {
    }

    @Override
    public final void setup2() {
        functionView.setTitle(R.string.di2_gear_information);
        View btn = functionView.getButton();
        Context context = getContext();
        btn.setOnClickListener(new ClickDispatcher(this, 21));
        btn.setBackgroundResource(R.drawable.i11_btn_back);
        Drawable bgDrawable = ResourceUtil.getDrawable(context, R.drawable.i05_bar_grayonly_icon);
        bgDrawable.setBounds(0, 0, bgDrawable.getIntrinsicWidth(), bgDrawable.getIntrinsicHeight());

        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_teeth), R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_gear_ratio), R.drawable.window_bottom);
        // Attached before check below, so the initial state also reaches the listener.
        setOnCheckedChangeListener(new OptionCheckListener(this, 9));

        int checkedId = R.id.button_teeth;
        if (gearRatioEnabled != 0) {
            checkedId = R.id.button_gear_ratio;
        }
        check(checkedId);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
