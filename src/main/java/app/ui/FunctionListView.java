/*
 * Overlay panel listing the functions a cycle-computer screen, lap screen or Di2 switch can be set
 * to. The constructor picks an id table and a layout by FunctionType, inflates the layout, and
 * gives each button it finds an ActionClickListener that carries that button's index in the table.
 * updateButtonVisibility later shows or hides buttons from the device-type bits and a flag word.
 * While visible, the panel consumes all touches aimed at it.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

import ble.protocol.TypeFlags;
import app.res.ResourceUtil;
import app.trip2.RideState;

public final class FunctionListView extends FrameLayout {
    /**
     * Indexed by function number, so a button's position here is the value its click listener
     * carries. For example, button_speed is 1 and button_cd_distance is 40. The 0 entries fill
     * numbers that have no button here, so every later id keeps its index. There are 55 entries, 0
     * to 54.
     */
    public final static int[] screenButtonIds = new int[] {
            0,
            R.id.button_speed,
            R.id.button_max_speed,
            R.id.button_avr_speed,
            R.id.button_distance,
            R.id.button_odo,
            R.id.button_elapsed_time,
            R.id.button_trip_time,
            R.id.button_clock,
            R.id.button_date,
            R.id.button_cadence,
            R.id.button_max_cadence,
            R.id.button_avr_cadence,
            R.id.button_heart_rate,
            R.id.button_max_heart_rate,
            R.id.button_avr_heart_rate,
            R.id.button_power,
            R.id.button_max_power,
            R.id.button_avr_power,
            R.id.button_custom_avr_power,
            R.id.button_calorie,
            R.id.button_altitude,
            R.id.button_asc_altitude,
            R.id.button_total_asc_altitude,
            R.id.button_slope_angle,
            R.id.button_max_slope_angle,
            R.id.button_avr_slope_angle,
            R.id.button_lap_timer,
            R.id.button_split_time,
            R.id.button_lap_distance,
            R.id.button_lap_avr_speed,
            R.id.button_lap_avr_cadence,
            R.id.button_lap_avr_heart_rate,
            R.id.button_lap_avr_power,
            R.id.button_lap_avr_slope_angle,
            0,
            0,
            0,
            0,
            0,
            R.id.button_cd_distance,
            R.id.button_cd_time,
            R.id.button_power_balance,
            R.id.button_lap_number,
            R.id.button_cd_altitude,
            R.id.button_remain_altitude,
            R.id.button_navigation_distance,
            R.id.button_normalized_power,
            R.id.button_training_stress_score,
            R.id.button_intensity_factor,
            R.id.button_di2_information,
            R.id.button_manual_moving_time,
            R.id.button_manual_average_speed,
            R.id.button_temperature,
            R.id.button_memory_used,
    };

    /**
     * Uses the same numbering as screenButtonIds, so button_split_time is 28 in both tables. Only
     * indices 27 to 39 have lap buttons.
     */
    public final static int[] lapButtonIds = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            R.id.button_lap_time,
            R.id.button_split_time,
            R.id.button_lap_distance,
            R.id.button_lap_avr_speed,
            R.id.button_lap_avr_cadence,
            R.id.button_lap_avr_heart_rate,
            R.id.button_lap_avr_power,
            R.id.button_lap_avr_slope_angle,
            R.id.button_lap_max_speed,
            R.id.button_lap_max_cadence,
            R.id.button_lap_max_heart_rate,
            R.id.button_lap_max_power,
            R.id.button_lap_max_slope_angle,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };

    /**
     * Six switch actions numbered 0 to 5, starting with button_none at 0.
     */
    public final static int[] di2ButtonIds = new int[] {
            R.id.button_none,
            R.id.button_screen_switching_normal,
            R.id.button_screen_switching_reversed,
            R.id.button_trip_measurement_pause,
            R.id.button_input_lap,
            R.id.button_navigation_display,
    };

    public int[] buttonIds = null;

    public ValueListener listener;

    public FunctionListView(Context context, FunctionType type) {
        super(context);

        // Only the three handled types set buttonIds and a layout, and the loop below needs
        // buttonIds, so the caller must pass one of them.
        int layoutId = 0;
        if (type == FunctionType.Screen) {
            buttonIds = screenButtonIds;
            layoutId = R.layout.function_list;
        } else if (type == FunctionType.Lap) {
            buttonIds = lapButtonIds;
            layoutId = R.layout.function_lap_list;
        } else if (type == FunctionType.Di2Switch) {
            buttonIds = di2ButtonIds;
            layoutId = R.layout.function_di2switch_list;
        }

        inflate(context, layoutId, this);

        // Fills the whole frame with a semitransparent background.
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.semitransparent));

        ((Button) findViewById(R.id.button)).setOnClickListener(new ClickDispatcher(this, 25));

        boolean enableSlope = RideState.INSTANCE.splitEnabled;

        for (int i = 0; i < buttonIds.length; i++) {
            Button b = (Button) findViewById(buttonIds[i]);
            if (b != null) {
                // The index recorded here is the value reported for the button. For example, the
                // button at index 3 in the screen table, button_avr_speed, carries 3.
                ActionClickListener clickListener = new ActionClickListener(this, 9);
                clickListener.value = i;
                b.setOnClickListener(clickListener);

                // slope functions are hidden while the flag is off
                if (!enableSlope) {
                    int local =  buttonIds[i];
                    if (local == R.id.button_slope_angle || local == R.id.button_avr_slope_angle || local == R.id.button_max_slope_angle) {
                        b.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The rules below run in order on each button, and a later rule overrides an earlier one. For
     * example, a known type with flags bit 2 set first hides button_slope_angle, then the third
     * rule shows it again. Buttons that no rule names keep their current visibility, so slope
     * buttons hidden by the constructor can be shown again here.
     */
    public final void updateButtonVisibility(int deviceType, long flags) {
        // Bit 0x08 of deviceType enables the altitude-based buttons and bit 0x20 the power-metric
        // buttons. For example, 0x28 sets both.
        boolean enableAltitude = (deviceType & 8) != 0;
        boolean enablePower = (deviceType & 0x20) != 0;

        boolean knownType = TypeFlags.isKnownType(deviceType);

        for (int i = 0; i < buttonIds.length; i++) {
            int buttonId = buttonIds[i];

            Button b = (Button) findViewById(buttonId);
            if (b != null) {
                if (buttonId == R.id.button_remain_altitude || buttonId == R.id.button_navigation_distance) {
                    // Shown when the altitude bit is set or the type is known. For example,
                    // deviceType 0 with an unknown type hides both buttons.
                    b.setVisibility(enableAltitude || knownType ? View.VISIBLE : View.GONE);
                }

                if (buttonId == R.id.button_total_asc_altitude
                        || buttonId == R.id.button_power_balance
                        || buttonId == R.id.button_slope_angle
                        || buttonId == R.id.button_avr_slope_angle
                        || buttonId == R.id.button_max_slope_angle
                        || buttonId == R.id.button_custom_avr_power
                        || buttonId == R.id.button_calorie
                        || buttonId == R.id.button_cd_distance
                        || buttonId == R.id.button_cd_time) {
                    // Known types hide these buttons and other types show them; for the slope,
                    // total-ascent and countdown ones, the next rule can bring them back.
                    b.setVisibility(knownType ? View.GONE : View.VISIBLE);
                }

                // Bit 2 of flags counts only for a known type, so an unknown type never enables
                // these buttons.
                boolean enableSlope = knownType && (flags & 2L) != 0;
                if (knownType && (buttonId == R.id.button_total_asc_altitude
                        || buttonId == R.id.button_slope_angle
                        || buttonId == R.id.button_avr_slope_angle
                        || buttonId == R.id.button_max_slope_angle
                        || buttonId == R.id.button_cd_distance
                        || buttonId == R.id.button_cd_time)) {
                    b.setVisibility(enableSlope ? View.VISIBLE : View.GONE);
                }

                if (buttonId == R.id.button_lap_avr_slope_angle
                        || buttonId == R.id.button_lap_max_slope_angle
                        || buttonId == R.id.button_manual_moving_time
                        || buttonId == R.id.button_manual_average_speed
                        || buttonId == R.id.button_temperature
                        || buttonId == R.id.button_memory_used) {
                    // Visible only when the type is known and flags bit 2 is set; every other case
                    // hides them.
                    b.setVisibility(enableSlope ? View.VISIBLE : View.GONE);
                }

                if (buttonId == R.id.button_normalized_power
                        || buttonId == R.id.button_training_stress_score
                        || buttonId == R.id.button_intensity_factor
                        || buttonId == R.id.button_di2_information) {
                    // Follows only the 0x20 power bit and ignores the type.
                    b.setVisibility(enablePower ? View.VISIBLE : View.GONE);
                }

                if (buttonId == R.id.button_cd_altitude) {
                    // This button is hidden for every device.
                    b.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returns true while visible, so taps on empty parts of the overlay stop here and do not
        // reach the views beneath. When the panel is not visible it returns false.
        return getVisibility() == VISIBLE;
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }
}
