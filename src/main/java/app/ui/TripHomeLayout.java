/*
 * Shows the live ride values on a table layout and refreshes them while attached to a window. The
 * constructor inflates the layout, reads the unit setting and builds format strings.
 * onAttachedToWindow binds the text views, resets state, shows placeholders, starts a repeating
 * refresh task and registers a local broadcast receiver for packet, unit and calibration actions.
 * onDetachedFromWindow undoes both the refresh task and the receiver. The setters take metres,
 * metres per second and milliseconds, convert them to display units and pass HTML through
 * fromHtml.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DispatchHandler;
import app.cycling.callback.TaskRunner;
import app.intent.Utils;
import app.res.ResourceUtil;
import app.trip.LookupTable;
import app.trip2.SettingsStore;
import app.trip2.TripRepository;
import com.fenmeno.cycling.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

// Trip home screen showing the live ride values
public final class TripHomeLayout extends TableLayout {
    /**
     * Static, so every instance schedules and cancels its refresh under the same task id 0.
     */
    public static final DispatchHandler refreshScheduler = new DispatchHandler(1);

    public TextView tripTimeText = null;
    public TextView elapsedTimeText = null;
    public TextView tripDistanceText = null;
    public TextView altitudeText = null;
    public TextView speedText = null;
    public TextView cadenceText = null;
    public TextView heartRateText = null;
    public TextView powerText = null;
    public TextView calibrateText = null;
    public TextView gearsText = null;
    public TextView switchText = null;
    public float lastAltitude = -1.0F;
    public int lastCadence = -1;
    public int lastHeartRate = -1;
    public int lastPower = -1;
    public long timerBase;
    public long lastUpdate;
    public boolean paused;
    public boolean stopped;
    /**
     * Selects ':' or a space between hours and minutes in both time displays; it is set to true on
     * attach.
     */
    public boolean blinkColon;
    public float lastDistance = Float.NaN;
    public float lastSpeed;
    public boolean imperialUnits;
    public String distanceFormat;
    public String distanceEmptyFormat;
    public String altitudeFormat;
    public String altitudeEmptyFormat;
    public String speedFormat;
    public String speedEmptyFormat;
    public boolean speedBlanked;
    public boolean cadenceBlanked;
    public boolean heartRateBlanked;
    public boolean powerBlanked;
    /**
     * A value is blanked only when this flag and that value's own blanked flag are both true; the
     * unit text still shows.
     */
    public boolean valuesHidden;
    /**
     * Four slots, matching the four indices that setGearStates reads.
     */
    public final byte[] gearStates = new byte[4];
    public final TripRepository callbacks;
    public Handler mainHandler;
    public final DispatchReceiver packetReceiver = new DispatchReceiver(this, 6);
    public final TaskRunnable eventHandler = new TaskRunnable(this, 5);

    /**
     * Maps the bytes 0 to 4 to R, S, L, C and D; any other byte, including a negative one, gives
     * "-".
     */
    public static String gearLetter(byte gear) {
        if (gear == 0) return "R";
        if (gear == 1) return "S";
        if (gear == 2) return "L";
        if (gear == 3) return "C";
        if (gear == 4) return "D";
        return "-";
    }

    private String getAltitudeUnitString() {
        return getResources().getString(imperialUnits ? R.string.feet : R.string.m);
    }

    private String getDistanceUnitString() {
        return getResources().getString(imperialUnits ? R.string.mile : R.string.km);
    }

    private String getSpeedUnitString() {
        return getResources().getString(imperialUnits ? R.string.mph : R.string.kmh);
    }

    public final void setAltitude(float altitude, boolean hasValue) {
        // Converts metres to feet when imperial, and the cast truncates. For example, 100 m gives
        // 328.08, which is shown as 328.
        float displayed = altitude / (imperialUnits ? 0.3048f : 1.0f);
        String unit = getAltitudeUnitString();
        String text;
        if (hasValue) {
            text = String.format(altitudeFormat, (int) displayed, unit);
        } else {
            text = String.format(altitudeEmptyFormat, unit);
        }
        altitudeText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setCadence(int cadence, boolean hasValue) {
        String text;
        if (hasValue) {
            String value;
            // With a value present, the number is blanked or formatted; without one, a dash
            // placeholder keeps the rpm unit visible.
            if (cadenceBlanked && valuesHidden) {
                value = "";
            } else {
                value = String.format("%d", cadence);
            }
            text = Utils.concatStrings3("<big>", value, "</big><small> rpm</small>");
        } else {
            text = "<big>-</big><small> rpm</small>";
        }
        cadenceText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setElapsedTime(boolean hasValue, long elapsedMillis) {
        String text;
        if (hasValue) {
            // Rounds to the nearest second. For example, 3,599,600 ms gives 3600 s, which is 60
            // minutes, and is shown as 1:00'00".
            long rounded = (elapsedMillis + 500L) / 1000L;
            long totalMinutes = rounded / 60L;
            text = String.format("<big>%d%c%02d'%02d\"</big>",
                    totalMinutes / 60L,
                    blinkColon ? ':' : ' ',
                    totalMinutes % 60L,
                    rounded % 60L);
        } else {
            text = String.format("<big>%d:%02d'%02d\"</big>", 0, 0, 0);
        }
        elapsedTimeText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setGears(boolean hasValue, int frontGear, int rearGear, int frontIndex, int rearIndex) {
        String text;
        if (hasValue) {
            // Each table lookup takes an index and a gear number, and a zero result is shown as
            // "?".
            byte front = LookupTable.lookupPrimary(frontIndex, frontGear);
            byte rear = LookupTable.lookupSecondary(rearIndex, rearGear);
            String f = front == 0 ? "?" : Byte.toString(front);
            String r = rear == 0 ? "?" : Byte.toString(rear);
            Locale locale = Locale.US;
            text = "<big>" + f + " - " + r + "</big>";
        } else {
            text = "<big>-</big>";
        }
        // The gears and switch views may be missing from the layout, so these two setters guard
        // against null while the other setters do not.
        if (gearsText != null) {
            gearsText.setText(AndroidCompatHelper.fromHtml(text));
        }
    }

    public final void setHeartRate(int heartRate, boolean hasValue) {
        String text;
        if (hasValue) {
            String value;
            if (heartRateBlanked && valuesHidden) {
                value = "";
            } else {
                value = String.format("%d", heartRate);
            }
            text = Utils.concatStrings3("<big>", value, "</big><small> bpm</small>");
        } else {
            text = "<big>-</big><small> bpm</small>";
        }
        heartRateText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setPower(int power, boolean hasValue) {
        String text;
        if (hasValue) {
            String value;
            if (powerBlanked && valuesHidden) {
                value = "";
            } else {
                value = String.format("%d", power);
            }
            text = Utils.concatStrings3("<big>", value, "</big><small> watt</small>");
        } else {
            text = "<big>-</big><small> watt</small>";
        }
        powerText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setSpeed(float speed, boolean hasValue) {
        // Converts m/s to km/h or mph. For example, 10 m/s gives 36.0 km/h, or 22.4 mph when
        // imperial.
        float displayed = (speed * 3600.0f) / (imperialUnits ? 1609.344f : 1000.0f);
        String unit = getSpeedUnitString();
        String text;
        if (hasValue) {
            String value;
            if (speedBlanked && valuesHidden) {
                value = "";
            } else {
                value = String.format("%3.1f", displayed);
            }
            text = String.format(speedFormat, value, unit);
        } else {
            text = String.format(speedEmptyFormat, unit);
        }
        speedText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setGearStates(boolean hasValue, byte[] states) {
        String text;
        if (hasValue) {
            // Joins the four gear letters with spaces and no big tags; states must hold at least
            // four entries. For example, {0,1,2,9} gives "R S L -".
            text = Utils.newBuilderWith(Utils.newBuilderWith(Utils.newBuilderWith(gearLetter(states[0]).concat(" "))
                    .append(gearLetter(states[1])).append(" ").toString())
                    .append(gearLetter(states[2])).append(" ").toString())
                    .append(gearLetter(states[3])).toString();
        } else {
            text = "<big>- - - -</big>";
        }
        if (switchText != null) {
            switchText.setText(AndroidCompatHelper.fromHtml(text));
        }
    }

    public final void setDistance(float distance, boolean hasValue) {
        // Converts metres to km or miles. For example, 12,500 m is shown as 12.50 km, and
        // 1,609.344 m as 1.00 mile.
        float displayed = distance / (imperialUnits ? 1609.344f : 1000.0f);
        String unit = getDistanceUnitString();
        String text;
        if (hasValue) {
            text = String.format(distanceFormat, displayed, unit);
        } else {
            text = String.format(distanceEmptyFormat, unit);
        }
        tripDistanceText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public final void setTripTime(boolean hasValue, long timeMillis) {
        String text;
        if (hasValue) {
            long clamped = timeMillis;
            // Caps the time at 99,999,000 ms, so the display never passes 27:46'39".
            long maxValue = (long) 99999.0F * 1000L;
            if (clamped > maxValue) {
                clamped = maxValue;
            }
            long rounded = (clamped + 500L) / 1000L;
            long totalMinutes = rounded / 60L;
            text = String.format("<big>%d%c%02d'%02d\"</big>",
                    totalMinutes / 60L,
                    blinkColon ? ':' : ' ',
                    totalMinutes % 60L,
                    rounded % 60L);
        } else {
            text = String.format("<big>%d:%02d'%02d\"</big>", 0, 0, 0);
        }
        tripTimeText.setText(AndroidCompatHelper.fromHtml(text));
    }

    public TripHomeLayout(Context context, TripRepository callbacks) {
        super(context);
        this.callbacks = callbacks;
        setup(context);
    }

    private void setup(Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        // -1 is MATCH_PARENT for both width and height.
        setLayoutParams(new TableLayout.LayoutParams(-1, -1));
        inflate(context, R.layout.trip_home_sc100b, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
        setColumnStretchable(0, true);
        setColumnStretchable(1, true);
        // Imperial when the stored units value is 1. This is read once here, and the setters
        // convert with the flag as it stands.
        this.imperialUnits = SettingsStore.INSTANCE.getUnits() == 1;
        // Formats are built once per instance; each takes the unit string as a later argument, and
        // the empty variants show 0 or "-".
        this.distanceFormat = PageTransitions.getUnitsStringXSmall(context, "%5.2f");
        this.distanceEmptyFormat = PageTransitions.getUnitsStringXSmall(context, "0");
        this.altitudeFormat = PageTransitions.getUnitsString(context, "%5d");
        this.altitudeEmptyFormat = PageTransitions.getUnitsString(context, "-");
        this.speedFormat = PageTransitions.getUnitsStringXSmall(context, "%s");
        this.speedEmptyFormat = PageTransitions.getUnitsStringXSmall(context, "-");
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The views are looked up only on attach, so setters other than setGears and setGearStates
        // need attach to have happened first.
        this.tripTimeText = (TextView) findViewById(R.id.text_trip_time);
        this.elapsedTimeText = (TextView) findViewById(R.id.text_elapsed_time);
        this.tripDistanceText = (TextView) findViewById(R.id.text_trip_distance);
        this.altitudeText = (TextView) findViewById(R.id.text_altitude);
        this.speedText = (TextView) findViewById(R.id.text_speed);
        this.cadenceText = (TextView) findViewById(R.id.text_cadence);
        this.heartRateText = (TextView) findViewById(R.id.text_heart_rate);
        this.powerText = (TextView) findViewById(R.id.text_power);
        this.calibrateText = (TextView) findViewById(R.id.text_calibrate);
        this.gearsText = (TextView) findViewById(R.id.text_gears);
        this.switchText = (TextView) findViewById(R.id.text_switch);
        Drawable icon = ResourceUtil.getDrawable(getContext(), R.drawable.i02_btn_calib01);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.calibrate_icon_size);
        // setCompoundDrawables uses the drawable's own bounds, so the icon must be sized here to
        // calibrate_icon_size before it is set.
        icon.setBounds(0, 0, iconSize, iconSize);
        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.calibrateText.setCompoundDrawables(icon, null, null, null);
        this.calibrateText.setOnClickListener(new ClickHandler3(this, 6));
        this.blinkColon = true;
        this.valuesHidden = false;
        this.timerBase = 0L;
        this.lastUpdate = 0L;
        this.paused = false;
        this.stopped = false;
        // Every field shows its placeholder until the first real update arrives.
        setTripTime(false, 0L);
        setElapsedTime(false, 0L);
        setDistance(0.0f, false);
        setAltitude(0.0f, false);
        setSpeed(0.0f, false);
        setCadence(0, false);
        setHeartRate(0, false);
        setPower(0, false);
        setGears(false, 0, 0, 0, 0);
        setGearStates(false, null);
        Handler h = new Handler(Looper.getMainLooper());
        TaskRunner runner = new TaskRunner(this, h, 25);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Registers the runner under id 0 with 0 and 500 as its timing arguments; detach cancels
        // that same id.
        refreshScheduler.scheduleRepeating(0, runner, 0L, 500L);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PACKET_LOCATION");
        filter.addAction("ACTION_PACKET_MILESTONE");
        filter.addAction("ACTION_PACKET_SENSOR_VALUES");
        filter.addAction("ACTION_UNITS_CHANGED");
        filter.addAction("ACTION_POWER_SENSOR_CALIBRATE_RESULT");
        filter.addAction("ACTION_PACKET_DI2_GEARS");
        filter.addAction("ACTION_PACKET_DI2_INSTANTANEOUS_INFORMATION");
        // Registered with the local broadcaster, so attach and detach must stay paired to avoid a
        // duplicate or leaked receiver.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.packetReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The receiver and refresh task are stopped and the click listener cleared before the
        // superclass detaches the view.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.packetReceiver);
        refreshScheduler.cancelTask(0);
        this.calibrateText.setOnClickListener(null);
        super.onDetachedFromWindow();
    }
}
