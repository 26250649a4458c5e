/*
 * An overlay list of function buttons for a Screen, Lap or Di2Switch choice. setupView inflates
 * the layout for the Type and gives each id in the matching table a listener that reports that
 * id's array index; the button with id R.id.button reports -1. updateVisibility then shows or
 * hides screen functions by the computer-id bits and one bit of a value, and onTouchEvent consumes
 * touches while the overlay is visible.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.model.AppPreferences;

public final class FunctionListView extends FrameLayout {

    public enum Type {
        Screen,
        Lap,
        Di2Switch,
    }

    public interface ItemClickListener {
        public void onItemSelected(int id);
    }

    /**
     * Array positions are the numbers reported to ItemClickListener, so entries must not be
     * reordered; the zero entries keep later ids at their positions. Example: button_speed sits at
     * index 1, so tapping it reports 1.
     */
    private static int[] SCREEN_BUTTONS = {0, R.id.button_speed, R.id.button_max_speed, R.id.button_avr_speed,
        R.id.button_distance, R.id.button_odo, R.id.button_elapsed_time, R.id.button_trip_time, R.id.button_clock, R.id.button_date,
        R.id.button_cadence, R.id.button_max_cadence, R.id.button_avr_cadence, R.id.button_heart_rate, R.id.button_max_heart_rate, R.id.button_avr_heart_rate,
        R.id.button_power, R.id.button_max_power, R.id.button_avr_power, R.id.button_custom_avr_power, R.id.button_calorie, R.id.button_altitude, R.id.button_asc_altitude,
        R.id.button_total_asc_altitude, R.id.button_slope_angle, R.id.button_max_slope_angle, R.id.button_avr_slope_angle, R.id.button_lap_timer,
        R.id.button_split_time, R.id.button_lap_distance, R.id.button_lap_avr_speed, R.id.button_lap_avr_cadence, R.id.button_lap_avr_heart_rate, R.id.button_lap_avr_power, R.id.button_lap_avr_slope_angle, 0, 0, 0, 0, 0,
        R.id.button_cd_distance, R.id.button_cd_time, R.id.button_power_balance, R.id.button_lap_number, R.id.button_cd_altitude,
        R.id.button_remain_altitude, R.id.button_navigation_distance, R.id.button_normalized_power, R.id.button_training_stress_score, R.id.button_intensity_factor,
        R.id.button_di2_information, R.id.button_manual_moving_time, R.id.button_manual_average_speed, R.id.button_temperature, R.id.button_memory_used, };
    /**
     * Empty, so the Lap layout gets no position listeners from the loop below.
     */
    private static int[] LAP_BUTTONS = {};
    private static int[] DI2_BUTTONS = {R.id.button_none, R.id.button_screen_switching_normal,
        R.id.button_screen_switching_reversed, R.id.button_trip_measurement_pause, R.id.button_input_lap, R.id.button_navigation_display};

    /**
     * An inner class, so it reads the current listener at click time; setListener may therefore be
     * called after construction.
     */
    final class PositionClickListener implements OnClickListener {
        int position;

        @Override
        public final void onClick(View view) {
            if(listener != null) {
                listener.onItemSelected(this.position);
            }
        }
    }

    private ItemClickListener listener;
    private int[] buttonIds = null;

    public FunctionListView(Context context, Type type) {
        super(context);
        setupView(context, type);
    }

    private void setupView(Context context, Type type) {
        int layout = 0;

        if(type == Type.Screen) {
            layout = R.layout.function_list;
            this.buttonIds = SCREEN_BUTTONS;
        }
        else if(type == Type.Lap) {
            layout = R.layout.function_lap_list;
            this.buttonIds = LAP_BUTTONS;
        }
        else if(type == Type.Di2Switch) {
            layout = R.layout.function_di2switch_list;
            this.buttonIds = DI2_BUTTONS;
        }

        inflate(context, layout, this);
        setBackgroundColor(getResources().getColor(R.color.semitransparent));

        Button none = (Button) findViewById(R.id.button);
        none.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(-1);
                }
            }
        });

        AppPreferences prefs = AppPreferences.getInstance();
        boolean lapSpeedFix = prefs.lapSpeedFix;

        for(int idx = 0; idx<this.buttonIds.length; ++idx) {
            Button button = (Button) findViewById(this.buttonIds[idx]);
            if(button != null) {
                PositionClickListener posClickListener = new PositionClickListener();
                posClickListener.position = idx;
                button.setOnClickListener(posClickListener);

                // Without the lapSpeedFix preference, the three slope-angle buttons are hidden at
                // setup; a later updateVisibility can show them again, since it sets their
                // visibility for computers without the FC3505 bit.
                if(!lapSpeedFix) {
                    int res = this.buttonIds[idx];
                    if(res == R.id.button_slope_angle || res == R.id.button_avr_slope_angle ||
                            res == R.id.button_max_slope_angle) {
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The rules run in order, and later ones overwrite earlier ones for the same button.
     * computerId is a bit set, so several computer flags can be on at once.
     */
    public final void updateVisibility(int computerId, long value) {
        boolean comFC1505 = (computerId & DeviceKeys.ComputerId.FC1505) != 0;
        boolean comFC2505 = (computerId & DeviceKeys.ComputerId.FC2505) != 0;
        boolean comFC3505 = (computerId & DeviceKeys.ComputerId.FC3505) != 0;

        // Mask 0x2 of value; together with the FC3505 flag, it gates the rules below.
        boolean bit1 = (value & 0x2) != 0;

        for(int idx = 0; idx<this.buttonIds.length; ++idx) {
            int res = this.buttonIds[idx];
            Button button = (Button) findViewById(res);
            if(button != null) {
                if(res == R.id.button_remain_altitude || res == R.id.button_navigation_distance) {
                    button.setVisibility((comFC1505 || comFC3505) ? View.VISIBLE : View.GONE);
                }

                // Visible for any computer without the FC3505 bit.
                if(res == R.id.button_total_asc_altitude || res == R.id.button_power_balance ||
                        res == R.id.button_slope_angle || res == R.id.button_avr_slope_angle ||
                        res == R.id.button_max_slope_angle || res == R.id.button_custom_avr_power ||
                        res == R.id.button_calorie || res == R.id.button_cd_distance || res == R.id.button_cd_time) {
                    button.setVisibility(!comFC3505 ? View.VISIBLE : View.GONE);
                }

                // For FC3505, the next block overrides the previous one for six of its ids.
                // Example: FC3505 with value 0x2 shows button_total_asc_altitude and value 0 hides
                // it; without FC3505 the previous block shows it and this block is skipped.
                boolean vis = (comFC3505 && bit1);
                if(comFC3505) {
                    if(res == R.id.button_total_asc_altitude || res == R.id.button_slope_angle ||
                            res == R.id.button_avr_slope_angle || res == R.id.button_max_slope_angle ||
                            res == R.id.button_cd_distance || res == R.id.button_cd_time) {
                            button.setVisibility(vis ? VISIBLE : GONE);
                    }
                }

                // Shown only for FC3505 with the value bit set, and hidden for every other
                // computer.
                if(res == R.id.button_lap_avr_slope_angle || res == R.id.button_lap_max_slope_angle ||
                        res == R.id.button_manual_moving_time || res == R.id.button_manual_average_speed ||
                        R.id.button_temperature == res || R.id.button_memory_used == res) {
                    button.setVisibility(vis ? VISIBLE : GONE);
                }


                // Shown only when the FC2505 bit is set.
                if(res == R.id.button_normalized_power || res == R.id.button_training_stress_score ||
                        res == R.id.button_intensity_factor || res == R.id.button_di2_information) {
                    button.setVisibility(comFC2505 ? VISIBLE : GONE);
                }

                // Always hidden, whatever the computer.
                if(R.id.button_cd_altitude == res) {
                    button.setVisibility(GONE);
                }
            }
        }
    }

    /*
     *  Override android.widget.FrameLayout.
     */

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning true while visible consumes the touches that reach this view, so they do not
        // fall through to views behind the overlay; when hidden, it returns false.
        return getVisibility() == VISIBLE;
    }

    /*
     * PUBLIC
     */

    public final void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
