/*
 * Shows a device's custom average-power time, in seconds, on a button under a label built from the
 * device name. The host must call setFunctionView, then refresh with a DeviceInfo, then setup2,
 * because setup2 reads functionView, settings and counter. release later clears the two click
 * listeners that setup2 installed. refresh derives counter from the device address, and
 * refreshUnits reads it on every call, so it can be run again to redisplay the current value.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;

import com.fenmeno.cycling.R;

public final class AvrPowerView extends LinearLayout implements ScreenController {
    public DeviceInfo settings;
    public DeviceSettings counter;

    public final FragmentManagerDelegate state;
    public final DeviceSettingsManager listener;
    public FunctionView functionView;

    public AvrPowerView(Context context, FragmentManagerDelegate fragmentManager, DeviceSettingsManager settingsManager) {
        super(context);
        this.state = fragmentManager;
        this.listener = settingsManager;
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflating with this view as root attaches the layout's children directly to this
        // vertical LinearLayout, which is why the later findViewById calls on this view find them.
        inflate(context, R.layout.device_peripheral_cc_avr_power_x, this);

        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    @Override
    public void release() {
        functionView.getButton().setOnClickListener(null);
        ((Button) findViewById(R.id.button_time)).setOnClickListener(null);
    }

    @Override
    public void onPageEvent(Object obj) {
    }

    @Override
    public void refresh(Object obj) {
        // Other object types are ignored, which leaves any earlier settings and counter in place.
        if (obj instanceof DeviceInfo) {
            settings = (DeviceInfo) obj;
            counter = new DeviceSettings(settings.address, 2);
        }
    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void setup2() {
        View backButton = functionView.getButton();
        backButton.setOnClickListener(new ConfirmClickListener(this, 0));
        backButton.setBackgroundResource(R.drawable.i11_btn_back);

        functionView.setTitle(R.string.avr_power_x);

        TextView textView = (TextView) findViewById(R.id.text);
        String colon = getResources().getString(R.string.colon);
        String avrPowerX = getResources().getString(R.string.avr_power_x);
        // The label is the device name, then the colon string, then the title string; a device
        // named Unit with a colon string of ":" gives "Unit:" followed by the title text.
        textView.setText((settings.deviceName + colon) + avrPowerX);

        refreshUnits();

        Button timeButton = (Button) findViewById(R.id.button_time);
        timeButton.setOnClickListener(new ConfirmClickListener(this, 1));

    }

    public void refreshUnits() {

        TextView textView = (TextView) findViewById(R.id.text_units);
        textView.setText(R.string.sec);

        Button timeButton = (Button) findViewById(R.id.button_time);
        // Concatenating with an empty string turns the number into its decimal text, so 30 shows
        // as "30"; the units label beside it always reads the seconds string.
        timeButton.setText(""+counter.getCustomAvrPowerTime());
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
