/*
 * Lets the user choose which readouts a CC display shows, kept as a bit mask in settings.value.
 * refresh must store the SettingValue and setFunctionView the header before setup2 runs. setup2
 * maps the mask onto slide switches using model-dependent bit positions and attaches listeners,
 * and release detaches them. Switch listeners call toggleSetting, which sets or clears a bit and
 * turns the switch back on if too few items would remain enabled. PA400B has its own layout and
 * bit layout, and every other model uses the GPS100 layout.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import app.core2.ViewUtils;
import app.sensor.SettingValue;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.SlideSwitch;

public final class LdDisplayCustomView extends ScrollView implements ScreenController {

    /**
     * The mask shared with the switch listeners. It is null until refresh receives a SettingValue.
     */
    public SettingValue settings;
    public FunctionView functionView;
    /**
     * Fixed at construction. It picks the layout, the default mask, the bit positions and the
     * minimum enabled count.
     */
    public final DeviceModel2 deviceType;

    public LdDisplayCustomView(Context context, DeviceModel2 deviceType) {
        super(context);
        this.deviceType = deviceType;
        View.inflate(
                getContext(),
                deviceType == DeviceModel2.PA400B ?
                    R.layout.device_peripheral_cc_display_custom_ld :
                    R.layout.device_peripheral_cc_display_custom_ld_gps100, this);
    }

    /**
     * Called by switch listeners with the bit that switch owns. Checked sets the bit; unchecked
     * clears it and then checks the limit.
     */
    public static void toggleSetting(LdDisplayCustomView hostView, SlideSwitch slideSwitch, boolean checked, int settingFlag) {
        if (checked)
            hostView.settings.value |= settingFlag;
        else {
            hostView.settings.value &= ~settingFlag;
            // Count the items that are still enabled
            int hammingWeight = hostView.settings.value;
            // Each line adds neighbouring bit groups of twice the previous width, leaving the
            // total in the low bits. For example, 5 (binary 101) stays 5 after this line, becomes
            // 2 after the next, and the later lines keep 2.
            hammingWeight = ((hammingWeight >> 1) & 0x55555555) + (0x55555555 & hammingWeight);
            hammingWeight = ((hammingWeight >> 2) & 0x33333333) + (0x33333333 & hammingWeight);
            hammingWeight = ((hammingWeight >> 4) & 0x0f0f0f0f) + (0x0f0f0f0f & hammingWeight);
            hammingWeight = ((hammingWeight >> 8) & 0x00ff00ff) + (0x00ff00ff & hammingWeight);
            hammingWeight = ((hammingWeight >> 16) & 0x0000ffff) + (0x0000ffff & hammingWeight);
            // At least one item (two on other models) must stay enabled
            if (hammingWeight < (DeviceModel2.PA400B == hostView.deviceType ? 1 : 2)) {
                slideSwitch.setChecked(true);
                // Other models that are not PA400B revert the switch without a toast.
                if (DeviceModel2.GPS100 == hostView.deviceType)
                    Toast.makeText(
                            hostView.getContext(),
                            hostView.getContext().getString(R.string.mes_ld_display_limit),
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void release() {
        // Assumes setFunctionView ran. The temperature switch is null-checked because not every
        // layout contains it.
        this.functionView.getButton().setOnClickListener(null);
        ((SlideSwitch) findViewById(R.id.slide_trip_distance)).setListener(null);
        ((SlideSwitch) findViewById(R.id.slide_trip_distance2)).setListener(null);
        SlideSwitch slideTemperature = findViewById(R.id.slide_temperature);
        if (slideTemperature != null) {
            slideTemperature.setListener(null);
        }
        ((SlideSwitch) findViewById(R.id.slide_average)).setListener(null);
        ((SlideSwitch) findViewById(R.id.slide_maximum)).setListener(null);
        ((SlideSwitch) findViewById(R.id.slide_total_distance)).setListener(null);
        ((SlideSwitch) findViewById(R.id.slide_clock_time)).setListener(null);
    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void onPageEvent(Object o) {
    }

    @Override
    public void refresh(Object o) {
        if (o instanceof SettingValue)
            this.settings = (SettingValue) o;
    }

    @Override
    public void setup2() {
        this.functionView.setTitle(R.string.display_customization);
        View buttonBack = this.functionView.getButton();
        // ClickDispatcher with selector 11 handles the back button.
        buttonBack.setOnClickListener(new ClickDispatcher(LdDisplayCustomView.this, 11));
        buttonBack.setBackgroundResource(R.drawable.i11_btn_back);
        int flags = this.settings.value;
        if (DeviceModel2.PA400B == this.deviceType) {
            // An empty mask means trip distance only on PA400B, so value 0 gives flags 1.
            if (0 == flags) {
                flags = 1;
            }
        } else {
            // Other models default to both trip distance items, bits 0 and 1 (flags 3), which
            // meets their minimum of two enabled items.
            if (0 == flags) {
                flags = 3;
            }
        }
        int clockTime;
        int totalDistance;
        int temperature;
        int averageSpeedFlag;
        int maximumSpeedFlag;
        // Bits 0 and 1 are trip distance and trip distance 2 on every model. Off PA400B the other
        // items shift up one place and bit 2 is temperature, so a GPS100 mask of 9 turns on trip
        // distance and average speed.
        if (DeviceModel2.PA400B == this.deviceType) {
            clockTime = 32;
            totalDistance = 16;
            // PA400B has no temperature bit. With a flag of 0 its switch never shows checked, and
            // toggling it leaves the mask unchanged.
            temperature = 0;
            averageSpeedFlag = 4;
            maximumSpeedFlag = 8;
        } else {
            clockTime = 64;
            totalDistance = 32;
            temperature = 4;
            averageSpeedFlag = 8;
            maximumSpeedFlag = 16;
        }
        SlideSwitch slideTripDistance = findViewById(R.id.slide_trip_distance);
        slideTripDistance.setChecked((flags & 1) != 0);
        // The two trip distance switches use SlideSwitchListener with an index. The others use
        // MultiSlideSwitchListener, which also receives their model-specific bit.
        slideTripDistance.setListener(new SlideSwitchListener(this, slideTripDistance, 0));
        SlideSwitch slideTripDistance2 = findViewById(R.id.slide_trip_distance2);
        slideTripDistance2.setChecked((flags & 2) != 0);
        slideTripDistance2.setListener(new SlideSwitchListener(this, slideTripDistance2, 1));
        SlideSwitch slideAverage = findViewById(R.id.slide_average);
        slideAverage.setChecked((flags & averageSpeedFlag) != 0);
        slideAverage.setListener(new MultiSlideSwitchListener(this, slideAverage, averageSpeedFlag, 0));
        SlideSwitch slideMaximum = findViewById(R.id.slide_maximum);
        slideMaximum.setChecked((flags & maximumSpeedFlag) != 0);
        slideMaximum.setListener(new MultiSlideSwitchListener(this, slideMaximum, maximumSpeedFlag, 1));
        SlideSwitch slideTotalDistance = findViewById(R.id.slide_total_distance);
        slideTotalDistance.setChecked((flags & totalDistance) != 0);
        slideTotalDistance.setListener(new MultiSlideSwitchListener(this, slideTotalDistance, totalDistance, 2));
        SlideSwitch slideClockTime = findViewById(R.id.slide_clock_time);
        slideClockTime.setChecked((flags & clockTime) != 0);
        slideClockTime.setListener(new MultiSlideSwitchListener(this, slideClockTime, clockTime, 3));
        View slideTemperatureView = findViewById(R.id.slide_temperature);
        // The view may be absent from the inflated layout, so its switch is wired only when found.
        if (slideTemperatureView != null) {
            SlideSwitch slideTemperature = (SlideSwitch)slideTemperatureView;
            slideTemperature.setChecked((flags & temperature) != 0);
            slideTemperature.setListener(new MultiSlideSwitchListener(this, slideTemperature, temperature, 4));
        }
        // Backgrounds chain top, center and bottom down the list. The non-PA400B layout starts
        // with two extra rows, elapsed time and current.
        if (DeviceModel2.PA400B == this.deviceType) {
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_trip_distance), R.drawable.window_top);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_trip_distance2), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_temperature), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_average), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_maximum), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_total_distance), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_clock_time), R.drawable.window_bottom);
        } else {
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.button_elapsed_time), R.drawable.window_top);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.button_current), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_trip_distance), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_trip_distance2), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_temperature), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_average), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_maximum), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_total_distance), R.drawable.window_center);
            ViewUtils.setBackgroundKeepPadding(findViewById(R.id.group_clock_time), R.drawable.window_bottom);
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Must be called before setup2 and release, which both dereference functionView.
     */
    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
}
