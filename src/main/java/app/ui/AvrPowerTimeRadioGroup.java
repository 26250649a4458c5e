/*
 * Radio group for choosing a per-device seconds value among 3, 5, 10, 30 and 60, stored under the
 * settings' deviceId plus -CustomAvrPowerTimeForCC. refresh loads that value and builds a
 * ComputerSetting from the device named by the latest DeviceInfo event. setup2 sets the title and
 * back button, styles the buttons, attaches OptionCheckListener and checks the matching button.
 * release detaches both listeners.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.ble.SensorStore2;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;

public final class AvrPowerTimeRadioGroup
    extends RadioGroup
    implements ScreenController
{
    public static final int defaultValue = 0;
    /**
     * Rebuilt in refresh from computerSettings each time refresh runs.
     */
    public ComputerSetting setting;
    /**
     * Seconds value read in refresh, 5 when nothing is stored; setup2 turns it into the checked
     * button.
     */
    public int avrPowerTime;
    public DeviceSettings computerSettings;
    public FunctionView functionView;
    public MultiTaskHandler connector;

    public AvrPowerTimeRadioGroup(Context context) {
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
        int deviceId;

        // Only a DeviceInfo event replaces computerSettings, and other events reuse the previous
        // one. The first refresh must therefore carry a DeviceInfo, or computerSettings is still
        // null at the read below.
        if (event instanceof DeviceInfo) {
            final DeviceInfo di = (DeviceInfo)event;
            computerSettings = new DeviceSettings(di.address, 2);
        }

        SensorStore2 prefs = SensorStore2.INSTANCE;
        deviceId = prefs.prefs.getInt(computerSettings.deviceId + "-CustomAvrPowerTimeForCC", 5);
        avrPowerTime = deviceId;
        setting = computerSettings.buildComputerSetting();
    }

    @Override
    public final void onMove(Direction dir) {
    }

    @Override
    public final void setup2() {
        functionView.setTitle(R.string.direct_mode);
        View btn = functionView.getButton();
        Context context = getContext();
        btn.setOnClickListener(new ClickDispatcher(this, 8));
        btn.setBackgroundResource(R.drawable.i11_btn_back);
        Drawable bgDrawable = ResourceUtil.getDrawable(context, R.drawable.i05_bar_grayonly_icon);
        bgDrawable.setBounds(0, 0, bgDrawable.getIntrinsicWidth(), bgDrawable.getIntrinsicHeight());

        int checkedId = R.id.button_sec3;
        // The top, center and bottom window backgrounds stack the five buttons into one panel.
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_sec3), R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_sec5), R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_sec10), R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_sec30), R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding((RadioButton)findViewById(R.id.button_sec60), R.drawable.window_bottom);
        // Set before check below, so the listener also receives the initial selection.
        setOnCheckedChangeListener(new OptionCheckListener(this, 1));


        if (avrPowerTime == 3) {
            checkedId = R.id.button_sec3;
        } else if (avrPowerTime == 5) {
            checkedId = R.id.button_sec5;
        } else if (avrPowerTime == 10) {
            checkedId = R.id.button_sec10;
        } else if (avrPowerTime == 30) {
            checkedId = R.id.button_sec30;
        } else if (avrPowerTime == 60) {
            checkedId = R.id.button_sec60;
        } else {
            checkedId = R.id.button_sec5;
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
