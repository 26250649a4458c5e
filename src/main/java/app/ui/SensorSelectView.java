/*
 * RadioGroup page that lets the user pick one of three sensor display options: speed, heart rate
 * or cadence. The constructor inflates the buttons into the group. refresh stores the given
 * SettingValue and builds sensorMask by OR-ing the types of the sensors in SensorStore2. setup2
 * sets the title and back button, styles the three buttons, attaches a check listener and checks
 * the button that matches sensorSet.value. sensorSet is assigned only in refresh, so a refresh
 * with a SettingValue must come before setup2. release removes both listeners.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.widget.ClickDispatcher;
import app.sensor.SettingValue;
import app.core2.ViewUtils;
import app.ble.SensorStore2;

import java.util.ArrayList;

/**
 * センサーの選択
 */
public final class SensorSelectView extends RadioGroup implements ScreenController {

    public SettingValue sensorSet;
    /**
     * Bit mask of the known sensor types, rebuilt on each refresh.
     */
    public int sensorMask;
    public FunctionView functionView;

    public SensorSelectView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(0, getResources().getDimensionPixelSize(R.dimen.device_padding_top), 0, 0);
        // The layout is inflated with this group as its parent, so the radio buttons become
        // children of the group.
        View.inflate(getContext(), R.layout.device_peripheral_cc_display_custom_ud, this);
    }

    public void setFunctionView(FunctionView value) {
        functionView = value;
    }

    @Override
    public void onPageEvent(Object value) {
    }

    @Override
    public void refresh(Object value) {
        if (value instanceof SettingValue) {
            SettingValue settings = (SettingValue) value;
            sensorSet = settings;
            SensorStore2 store = SensorStore2.INSTANCE;
            store.refresh();
            ArrayList<Sensor> sensors = store.sensors;
            // The mask starts at 1, so bit 0 is always set. Example: sensors of type 2 and 4 give
            // 1 | 2 | 4 = 7.
            sensorMask = 1;
            for (Sensor info : sensors) {
                sensorMask = info.type | sensorMask;
            }
        }
    }

    @Override
    public void setup2() {
        functionView.setTitle(R.string.display_customization);
        final View buttonTop = functionView.getButton();
        buttonTop.setOnClickListener(new ClickDispatcher(this, 14));
        buttonTop.setBackgroundResource(R.drawable.i11_btn_back);
        RadioButton itemSpeed = findViewById(R.id.button_speed);
        // Top, center and bottom backgrounds follow the on-screen order: speed, heart rate,
        // cadence.
        ViewUtils.setBackgroundKeepPadding(itemSpeed, R.drawable.window_top);
        RadioButton itemHeartRate = findViewById(R.id.button_heart_rate);
        ViewUtils.setBackgroundKeepPadding(itemHeartRate, R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding(findViewById(R.id.button_cadence), R.drawable.window_bottom);

        // The listener is attached before check runs, so the check below may already fire it.
        setOnCheckedChangeListener(new OptionCheckListener(this, 4));

        int selected = sensorSet.value;
        int buttonId = R.id.button_speed;
        // Value 2 selects cadence and 3 selects heart rate. Both 1 and any other value fall back
        // to speed.
        if (selected != 1) {
            if (selected == 2) {
                buttonId = R.id.button_cadence;
            } else if (selected == 3) {
                buttonId = R.id.button_heart_rate;
            }
        }
        check(buttonId);

    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void release() {
        functionView.getButton().setOnClickListener(null);
        setOnCheckedChangeListener(null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
