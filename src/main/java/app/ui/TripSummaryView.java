/*
 * A table of one trip's totals: times, distance, climb, speed, cadence, heart rate, power,
 * calories and laps, each rendered from HTML-formatted text. The constructor inflates the layout
 * and caches the unit choice and format strings. The trip must be set with setTrip before the view
 * is attached, because onAttachedToWindow looks up every text view, fills them from that trip, and
 * registers tripReceiver for unit-change and lap broadcasts until detach. Distances are taken in
 * meters and speeds in meters per second, and converted to km or miles here.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;

import java.util.Locale;

import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.DispatchReceiver;
import app.trip2.SettingsStore;
import app.res.ResourceUtil;

public final class TripSummaryView extends TableLayout {
    public TextView tripTimeText = null;
    public TextView elapsedTimeText = null;
    public TextView tripDistanceText = null;
    public TextView ascendingAltitudeText = null;
    public TextView maxSpeedText = null;
    public TextView avrSpeedText = null;
    public TextView maxCadenceText = null;
    public TextView avrCadenceText = null;
    public TextView maxHeartRateText = null;
    public TextView avrHeartRateText = null;
    public TextView maxPowerText = null;
    public TextView avrPowerText = null;
    public TextView calorieText = null;
    public TextView lapText = null;

    public final DispatchReceiver tripReceiver = new DispatchReceiver(this, 11);
    /**
     * Read once during construction from units code 1. All unit strings and conversions below
     * follow it.
     */
    public boolean imperialUnits;
    public String altitudeFormat;
    public String distanceFormat;
    public String speedFormat;
    public TripV3 trip;
    /**
     * setTrip does not set this, so laps show 0 unless it is assigned before attach.
     */
    public int lapCount;

    public TripSummaryView(Context context) {
        super(context);
        setup(context);
    }

    private String getAltitudeUnitString() {
        Resources resources = this.getResources();
        String unit = this.imperialUnits ? resources.getString(R.string.feet) :
                resources.getString(R.string.m);
        return unit;
    }

    private String getDistanceUnitString() {
        Resources res = this.getResources();
        String unit = this.imperialUnits ? res.getString(R.string.mile) :
                res.getString(R.string.km);
        return unit;
    }

    private String getSpeedUnitString() {
        Resources res = this.getResources();
        String unit = this.imperialUnits ? res.getString(R.string.mph) :
                res.getString(R.string.kmh);
        return unit;
    }

    /**
     * Fills the view with the sc100b layout and stretches both columns. The distance, altitude and
     * speed formats come from PageTransitions, and each caller passes the value followed by the
     * unit string.
     */
    private void setup(Context context) {
        this.setLayoutParams(new TableLayout.LayoutParams(-1, -1));

        View.inflate(context, R.layout.activity_home_sc100b, this);

        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
        this.setColumnStretchable(0, true);
        this.setColumnStretchable(1, true);
        this.imperialUnits = SettingsStore.INSTANCE.getUnits() == 1;
        this.distanceFormat = PageTransitions.getUnitsStringXSmall(context, "%5.2f");
        PageTransitions.getUnitsStringXSmall(context, "0");
        this.altitudeFormat = PageTransitions.getUnitsString(context, "%5d");
        PageTransitions.getUnitsString(context, "-");
        this.speedFormat = PageTransitions.getUnitsStringXXSmall(context, "%3.1f");
        PageTransitions.getUnitsStringXXSmall(context, "-");
    }

    public final void updateDistance(float mDistance) {
        // For example, 25000 m shows as 25.00 km, or about 15.53 miles after dividing by 1609.344.
        float distance = imperialUnits ? mDistance / 1609.344F : mDistance / 1000.F;
        String s = String.format(this.distanceFormat, distance, this.getDistanceUnitString());
        this.tripDistanceText.setText(AndroidCompatHelper.fromHtml(s));
    }

    public final void updateLapText(int sec, boolean isRunning) {
        String s = null;
        if (isRunning) {
            Resources res = this.getResources();
            // The plural form is chosen by the count and then filled in with it. A trip that hides
            // laps shows "-".
            s = res.getQuantityString(R.plurals.laps, sec);
            s = String.format(s, sec);
        } else {
            s = "-";
        }
        this.lapText.setText(AndroidCompatHelper.fromHtml(s));
    }

    public final void updateSpeeds(float maxSpeed, float avrSpeed) {
        float denominator = imperialUnits ? 1609.344F : 1000.F;

        // 3600  1小时中有3600秒
        maxSpeed = (maxSpeed * 3600.f) / denominator;
        avrSpeed = (avrSpeed * 3600.f) / denominator;

        String s1 = String.format(this.speedFormat, maxSpeed, this.getSpeedUnitString());
        this.maxSpeedText.setText(AndroidCompatHelper.fromHtml(s1));
        s1 = String.format(this.speedFormat, avrSpeed, this.getSpeedUnitString());
        this.avrSpeedText.setText(AndroidCompatHelper.fromHtml(s1));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The text views are resolved only on attach, so the update methods would meet null fields
        // if called earlier.
        this.tripTimeText = (TextView) this.findViewById(R.id.text_trip_time);
        this.elapsedTimeText = (TextView) this.findViewById(R.id.text_elapsed_time);
        this.tripDistanceText = (TextView) this.findViewById(R.id.text_trip_distance);
        this.ascendingAltitudeText = (TextView) this.findViewById(R.id.text_ascending_altitude);
        this.maxSpeedText = (TextView) this.findViewById(R.id.text_max_speed);
        this.avrSpeedText = (TextView) this.findViewById(R.id.text_avr_speed);
        this.maxCadenceText = (TextView) this.findViewById(R.id.text_max_cadence);
        this.avrCadenceText = (TextView) this.findViewById(R.id.text_avr_cadence);
        this.maxHeartRateText = (TextView) this.findViewById(R.id.text_max_heart_rate);
        this.avrHeartRateText = (TextView) this.findViewById(R.id.text_avr_heart_rate);
        this.maxPowerText = (TextView) this.findViewById(R.id.text_max_power);
        this.avrPowerText = (TextView) this.findViewById(R.id.text_avr_power);
        this.calorieText = (TextView) this.findViewById(R.id.text_calorie);
        this.lapText = (TextView) this.findViewById(R.id.text_lap);

        // The top byte of the flags is the trip kind. Kinds 4 and 5 hide calories, and kind 5 also
        // hides the climb and laps.
        int kind = this.trip.mFlags >> 24;
        boolean isSingleEvent = kind == 5 || kind == 4;

        String tripRecord = "";

        // 行程时间
        if (!this.trip.mSummary) {
            String unitBig = "<big>%d:%02d'%02d\"</big>"; // %02d 作用就是格式化输入的类型，使之位数达到%号后面的数字。

            // For example, 3725000 ms between start and end gives 3725 s and 62 minutes, printed
            // as 1:02'05".
            long interval = (this.trip.mEndTime - this.trip.mStartTime) / 1000;

            long minutes = interval / 60;

            tripRecord = String.format(unitBig, minutes / 60,  minutes % 60, interval % 60);
        } else {
            tripRecord = "-";
        }
        tripTimeText.setText(AndroidCompatHelper.fromHtml(tripRecord));

        long elapsed = this.trip.mElapsedTime;
        long e = elapsed / 1000;
        e = e / 60;
        long h = e / 60;
        // Elapsed time uses the same h:mm'ss" layout, built from mElapsedTime.
        tripRecord = String.format("<big>%d:%02d'%02d\"</big>", h,  e % 60, elapsed / 1000 % 60);
        elapsedTimeText.setText(AndroidCompatHelper.fromHtml(tripRecord));

        // 这次行程距离
        updateDistance(this.trip.mDistance);

        // 上升高度
        boolean visibility = !this.trip.mSummary && kind != 5;
        // Altitude in meters becomes feet by dividing by 0.3048, then is truncated to an int for
        // the format.
        float d = this.trip.mAltitude / (this.imperialUnits ? 0.3048f : 1.f);
        if (visibility) {
            tripRecord = String.format(this.altitudeFormat, (int) d, this.getAltitudeUnitString());
            ascendingAltitudeText.setText(AndroidCompatHelper.fromHtml(tripRecord));
        } else {
            tripRecord = "-";
            ascendingAltitudeText.setText(AndroidCompatHelper.fromHtml(tripRecord));
        }

        // 最大和平均 速度
        this.updateSpeeds(this.trip.mSpeedMax, this.trip.mSpeedAvr);

        // Presence bits are the trip flags ORed with 0x200 when cadence max is positive, 0x800 for
        // heart rate and 0x1000 for power. Each pair is printed when its bit is set and the value
        // is nonnegative, and shows "-" otherwise.
        int flag = this.trip.mFlags | (this.trip.mCadenceMax > 0 ? 0x200 : 0) | (this.trip.mHeartRateMax > 0 ? 0x800 : 0) | (this.trip.mPowerMax > 0 ? 0x1000 : 0);
        boolean isHeartRateAvailable = (flag & 0x200) != 0;
        int cadenceMax = this.trip.mCadenceMax;
        int cadenceAvg = this.trip.mCadenceAvr;
        String textHtmlForTotal;
        textHtmlForTotal = isHeartRateAvailable && cadenceMax >= 0 ? String.format("<big>%d</big><small> rpm</small>", cadenceMax) : "<big>-</big><small> rpm</small>";
        this.maxCadenceText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));
        textHtmlForTotal = isHeartRateAvailable && cadenceAvg >= 0 ? String.format("<big>%d</big><small> rpm</small>", cadenceAvg) : "<big>-</big><small> rpm</small>";
        this.avrCadenceText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));

        boolean isBit12Set = (flag & 0x800) != 0;
        int heartRateMax = this.trip.mHeartRateMax;
        int heartRateAvg = this.trip.mHeartRateAvr;
        textHtmlForTotal = isBit12Set && heartRateMax >= 0 ? String.format("<big>%d</big><small> bpm</small>", heartRateMax) : "<big>-</big><small> bpm</small>";
        this.maxHeartRateText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));
        textHtmlForTotal = isBit12Set && heartRateAvg >= 0 ? String.format("<big>%d</big><small> bpm</small>", heartRateAvg) : "<big>-</big><small> bpm</small>";
        this.avrHeartRateText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));

        boolean isFlag2Set = (flag & 0x1000) != 0;
        int powerMax = this.trip.mPowerMax;
        int powerAvg = this.trip.mPowerAvr;
        textHtmlForTotal = isFlag2Set && powerMax >= 0 ? String.format("<big>%d</big><small> watt</small>", powerMax) : "<big>-</big><small> watt</small>";
        this.maxPowerText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));
        textHtmlForTotal = isFlag2Set && powerAvg >= 0 ? String.format("<big>%d</big><small> watt</small>", powerAvg) : "<big>-</big><small> watt</small>";
        this.avrPowerText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));

        // 卡路里
        boolean isCalculation = !this.trip.mSummary && !isSingleEvent;
        // Calories are truncated to whole kcal, and hidden for summaries and kinds 4 and 5.
        textHtmlForTotal = isCalculation ? String.format("<big>%d</big><small> kcal</small>", (int)this.trip.mCalorie) : "-";
        this.calorieText.setText(AndroidCompatHelper.fromHtml(textHtmlForTotal));

        // 单圈
        boolean isBit18Set = !this.trip.mSummary && kind != 5;
        this.updateLapText(this.lapCount, isBit18Set);

        this.getContext();
        String.format(Locale.US, "trip flags %08x", this.trip.mFlags);

        // 监听单位的
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UNITS_CHANGED");
        filter.addAction("ACTION_PACKET_LAPS");
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.tripReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.tripReceiver);
        super.onDetachedFromWindow();
    }

    public void setTrip(TripV3 trip) {
        this.trip = trip;
    }

}
