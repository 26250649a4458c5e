/*
 * Table view showing lifetime and current-year ride totals (activity count, time, distance,
 * altitude gain) plus the longest ride and the biggest ascent, in imperial or metric units. The
 * constructor inflates the layout and reads the unit setting and format strings.
 * onAttachedToWindow looks up the TextViews and registers a DispatchReceiver for three local
 * broadcast actions, and onDetachedFromWindow unregisters it. bindSummary writes every text from
 * the summary field, so it needs the views resolved by attach and summary set beforehand. Each
 * value is wrapped in HTML and rendered through fromHtml.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import java.text.NumberFormat;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.cycling.callback.DispatchReceiver;
import app.intent.Utils;
import app.res.ResourceUtil;
import app.sensor.ActivitySummary;
import app.trip2.SettingsStore;
import app.trip2.TripDelegate;

public final class ActivitySummaryView extends TableLayout {
    /**
     * True when the stored units setting equals 1. It selects miles and feet over kilometres and
     * metres in every conversion and is read only in setup.
     */
    public boolean imperial;
    public TextView biggestAscentView;
    public TextView biggestRideView;
    /**
     * Format strings that take the number and then the unit, built in setup. timeFormat is also
     * used for the altitude totals.
     */
    public String distanceFormat;
    public TextView thisYearActivityView;
    public TextView thisYearAltitudeView;
    public TextView thisYearDistanceView;

    public TextView thisYearTimeView;
    public TextView totalActivityView;
    public TextView totalAltitudeView;
    public TextView totalDistanceView;
    public TextView totalTimeView;
    public TextView yearActivityView;
    public TextView yearAltitudeView;
    public TextView yearDistanceView;
    public TextView yearTimeView;
    /**
     * DispatchReceiver code 16; it is registered on attach and unregistered on detach.
     */
    public final DispatchReceiver
            receiver;
    public String timeFormat;
    public final TripDelegate model;
    public final FragmentManagerDelegate host;
    /**
     * Locale number formatter shared by every value, so a count of 1234 gets its grouping
     * separator, for example 1,234 in an English locale.
     */
    public final NumberFormat numberFormat;
    public boolean metricUnits;
    /**
     * Must be set before bindSummary runs, which dereferences it without a null check.
     */
    public ActivitySummary summary;

    public ActivitySummaryView(Context context, FragmentManagerDelegate host, TripDelegate model) {

        super(context);
        // The view fields stay null until onAttachedToWindow looks them up.
        totalActivityView = null;
        yearActivityView = null;
        totalTimeView = null;
        yearTimeView = null;
        totalDistanceView = null;
        yearDistanceView = null;
        totalAltitudeView = null;
        yearAltitudeView = null;
        thisYearActivityView = null;
        thisYearTimeView = null;
        thisYearDistanceView = null;
        thisYearAltitudeView = null;
        biggestRideView = null;
        biggestAscentView = null;
        receiver = new DispatchReceiver(this, 16);
        numberFormat = NumberFormat.getNumberInstance();
        this.host = host;
        this.model = model;
        setup(context);
    }

    /**
     * Static binder that takes the view as an argument.
     */
    public static void bindSummary(ActivitySummaryView view) {
        ActivitySummary summary = view.summary;
        int thisYear = summary.year;
        view.setThisYear(thisYear);
        // sampleIndex is displayed as the activity count, both for all time and for this year.
        int totalCount = summary.all.sampleIndex;
        int yearCount = summary.thisYear.sampleIndex;
        NumberFormat numberFormat = view.numberFormat;
        // Counts get only <big> markup, so 1234 rides become <big>1,234</big>.
        String totalXml = Utils.concatStrings3("<big>", numberFormat.format(totalCount), "</big>");
        view.totalActivityView.setText(AndroidCompatHelper.fromHtml(totalXml));
        String yearXml = Utils.concatStrings3("<big>", numberFormat.format(yearCount), "</big>");
        view.yearActivityView.setText(AndroidCompatHelper.fromHtml(yearXml));
        long totalTime = summary.all.sampleTime;
        long yearTime = summary.thisYear.sampleTime;
        String res = view.getResources().getString(R.string.time_hr);
        // Milliseconds to hours
        String totalTimeXml = String.format(view.timeFormat, numberFormat.format((long)((float)totalTime / 3600000.0F)), res);
        view.totalTimeView.setText(AndroidCompatHelper.fromHtml(totalTimeXml));
        // The division happens in float and the cast truncates, so 5,400,000 ms (1.5 h) displays
        // as 1.
        String yearTimeXml = String.format(view.timeFormat, numberFormat.format((long)((float)yearTime / 3600000.0F)), res);
        view.yearTimeView.setText(AndroidCompatHelper.fromHtml(yearTimeXml));
        double totalDist = summary.all.sampleValueA;
        double yearDist = summary.thisYear.sampleValueA;
        // Metres to miles or kilometres
        double totalDistKm = totalDist / (view.imperial ? 1609.344F : 1000.0F);
        double yearDistKm = yearDist / (view.imperial ? 1609.344F : 1000.0F);
        // The cap of 999999 display units is applied before the int cast.
        totalDistKm = Math.min(totalDistKm, 999999);
        yearDistKm = Math.min(yearDistKm, 999999);
        String totalDistXml = String.format(view.distanceFormat, numberFormat.format((int)totalDistKm), view.getDistanceUnitString());
        view.totalDistanceView.setText(AndroidCompatHelper.fromHtml(totalDistXml));
        String yearDistXml = String.format(view.distanceFormat, numberFormat.format((int)yearDistKm), view.getDistanceUnitString());
        view.yearDistanceView.setText(AndroidCompatHelper.fromHtml(yearDistXml));
        double totalAltitude = summary.all.sampleValueB;
        double yearAltitude = summary.thisYear.sampleValueB;
        // Metres to feet or metres
        double totalAltM = totalAltitude / (view.imperial ? 0.3048F : 1.0F);
        double yearAltM = yearAltitude / (view.imperial ? 0.3048F : 1.0F);
        totalAltM = Math.min(totalAltM, 999999);
        yearAltM = Math.min(yearAltM, 999999);
        // The altitude totals use timeFormat rather than distanceFormat, so they are styled like
        // the time totals.
        String totalAltXml = String.format(view.timeFormat, numberFormat.format((int)totalAltM), view.getAltitudeUnitString());
        view.totalAltitudeView.setText(AndroidCompatHelper.fromHtml(totalAltXml));
        String yearAltXml = String.format(view.timeFormat, numberFormat.format((int)yearAltM), view.getAltitudeUnitString());
        view.yearAltitudeView.setText(AndroidCompatHelper.fromHtml(yearAltXml));
        // The two maxima go through the same conversion, but without the 999999 cap, and they use
        // distanceFormat.
        view.setMaxDistance(summary.maxDistance);
        view.setMaxAltitude(summary.maxAltitude);
    }

    private String getAltitudeUnitString() {
        Resources resources = this.getResources();
        int strId;
        if (imperial) {
            strId = R.string.feet;
        } else {
            strId = R.string.m;
        }
        return resources.getString(strId);
    }

    private String getDistanceUnitString() {
        Resources resources = this.getResources();
        int strId;
        if (imperial) {
            strId = R.string.mile;
        } else {
            strId = R.string.km;
        }
        return resources.getString(strId);
    }

    /**
     * Divides by 0.3048 in imperial and by 1 otherwise, then truncates to an int for display.
     */
    private void setMaxAltitude(double altitude) {
        double width;
        if (imperial) {
            width = 0.3048F;
        } else {
            width = 1.0F;
        }
        double m = altitude / width;

        String str = String.format(distanceFormat, numberFormat.format((int) m), getAltitudeUnitString());
        biggestAscentView.setText(AndroidCompatHelper.fromHtml(str));
    }

    /**
     * Divides metres by 1609.344 or 1000, then truncates, so a 99,900 m ride shows as 99 km.
     */
    private void setMaxDistance(double distance) {
        double m;
        if (imperial) {
            m = 1609.344F;
        } else {
            m = 1000.0F;
        }
        double maxDist = distance / m;

        String str = String.format(distanceFormat, numberFormat.format((int) maxDist), getDistanceUnitString());
        biggestRideView.setText(AndroidCompatHelper.fromHtml(str));
    }

    /**
     * The same year text goes into all four year header views.
     */
    private void setThisYear(int year) {
        String str = Utils.buildStringWithInt(year, "");
        thisYearActivityView.setText(str);
        thisYearTimeView.setText(str);
        thisYearDistanceView.setText(str);
        thisYearAltitudeView.setText(str);
    }

    /**
     * Fills the parent in both directions, inflates the summary layout into this table and lets
     * both columns stretch.
     */
    private void setup(Context ctx) {
        setLayoutParams(new TableLayout.LayoutParams(-1, -1));
        View.inflate(ctx, R.layout.all_activity_summary_home, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
        setColumnStretchable(0, true);
        setColumnStretchable(1, true);
        imperial = SettingsStore.INSTANCE.getUnits() == 1;
        timeFormat = PageTransitions.getUnitsString(ctx, "%s");
        distanceFormat = PageTransitions.getUnitsStringXSmall(ctx, "%s");
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        totalActivityView = (TextView) findViewById(R.id.text_total_activity);
        yearActivityView = (TextView) findViewById(R.id.text_year_activity);
        totalTimeView = (TextView) findViewById(R.id.text_total_time);
        yearTimeView = (TextView) findViewById(R.id.text_year_time);
        totalDistanceView = (TextView) findViewById(R.id.text_total_distance);
        yearDistanceView = (TextView) findViewById(R.id.text_year_distance);
        totalAltitudeView = (TextView) findViewById(R.id.text_total_altitude_gain);
        yearAltitudeView = (TextView) findViewById(R.id.text_year_altitude_gain);
        thisYearActivityView = (TextView) findViewById(R.id.text_activity_this_year);
        thisYearTimeView = (TextView) findViewById(R.id.text_time_this_year);
        thisYearDistanceView = (TextView) findViewById(R.id.text_distance_this_year);
        thisYearAltitudeView = (TextView) findViewById(R.id.text_altitude_this_year);
        biggestRideView = (TextView) findViewById(R.id.text_biggest_ride);
        biggestAscentView = (TextView) findViewById(R.id.text_biggest_ascending_altitude);
        // Listening starts only on attach; broadcasts sent while the view is detached are not
        // received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PACKET_ALL_ACTIVITY_SUMMARY");
        filter.addAction("ACTION_UNITS_CHANGED");
        filter.addAction("ACTION_TOPMENU_CLOSED");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The receiver is unregistered before super so that it never stays registered after
        // detachment.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
