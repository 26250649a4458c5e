/*
 * Drives a monthly bar graph inside SummaryView, acting as a broadcast receiver whose type picks
 * the message it handles. Type 1 clears the date, distance and altitude columns and the running
 * maxima. Type 2 builds one dataArray slot and date label per month. Type 3 fills the next slot
 * from a MonthlySummary and adds its bar columns. Type 4 redraws for a new ViewMode, and any other
 * type updates the unit setting. For a fresh graph, types 1, 2 and 3 must arrive in that order,
 * because type 3 writes into the array type 2 creates. As a slide target it supplies a checkbox
 * CcActivityListView.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.core2.ReceiverCallback;
import app.sensor.MonthlySummary;
import app.task.BlinkTask;

public final class MonthlyGraphFactory implements SlideTarget, ReceiverCallback {

    public final int type;
    public final app.ui.SummaryView owner;

    public MonthlyGraphFactory(app.ui.SummaryView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public boolean accepts(View v) {
        return (v instanceof app.ui.CcActivityListView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        app.ui.SummaryView summaryView = this.owner;
        switch (type) {
            default: {
                // A missing mileAndFeet extra defaults to false, turning imperial units off;
                // labels are then redrawn for the view mode currently selected.
                boolean boolExtra = intent.getBooleanExtra("mileAndFeet", false);
                summaryView.useImperialUnits = boolExtra;
                app.ui.SummaryView.updateLabels(summaryView, summaryView.filterController.typeSelector.getType());
                return;
            }
            case 1: {
                ((LinearLayout) summaryView.findViewById(R.id.group_date)).removeAllViews();
                LinearLayout linearLayout2 = (LinearLayout) summaryView.findViewById(R.id.group_distance);
                LinearLayout linearLayout3 = (LinearLayout) summaryView.findViewById(R.id.group_altitude);
                linearLayout2.removeAllViews();
                linearLayout3.removeAllViews();
                // screenTotal counts summaries placed so far and totals holds per-measure maxima;
                // both restart at 0 so the next type 3 messages refill dataArray from its end.
                summaryView.screenTotal = 0;
                summaryView.totals.x = 0.0f;
                summaryView.totals.y = 0.0f;
                summaryView.totals.z = 0.0f;
                return;
            }
            case 2: {
                // Each entry is a year*100+month number; the extra must be present, or reading its
                // length throws.
                int[] intArrayExtra = intent.getIntArrayExtra("yearAndMonth");
                summaryView.dataArray = new SensorSample[intArrayExtra.length];
                for (int i = 0; i < intArrayExtra.length; i++) {
                    SensorSample sensorSample = new SensorSample();
                    sensorSample.index = intArrayExtra[i];
                    summaryView.dataArray[i] = sensorSample;
                }
                LayoutInflater layoutInflater = (LayoutInflater) summaryView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout linearLayout4 = (LinearLayout) summaryView.findViewById(R.id.group_date);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                for (int i2 = 0; i2 < intArrayExtra.length; i2++) {
                    TextView textView = (TextView) layoutInflater.inflate(R.layout.graph_date, null);
                    // For example, 1205 gives year part 12 and month 5, shown as "5" in small size
                    // above "  12", padded to four characters, in micro size.
                    int i3 = intArrayExtra[i2] / 100;
                    int i4 = intArrayExtra[i2] % 100;
                    spannableStringBuilder.clear();
                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(summaryView.getResources().getDimensionPixelSize(R.dimen.text_size_micro));
                    AbsoluteSizeSpan absoluteSizeSpan2 = new AbsoluteSizeSpan(summaryView.getResources().getDimensionPixelSize(R.dimen.text_size_small));
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(String.format("%d\n", Integer.valueOf(i4)));
                    // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so a span does not grow when text is
                    // inserted at its edges; the builder is cleared and given new spans for every
                    // label.
                    spannableStringBuilder.setSpan(absoluteSizeSpan2, length, spannableStringBuilder.length(), 33);
                    int length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(String.format("%4d", Integer.valueOf(i3)));
                    spannableStringBuilder.setSpan(absoluteSizeSpan, length2, spannableStringBuilder.length(), 33);
                    textView.setText(spannableStringBuilder);
                    // Each label is one column wide (screenCount pixels) and fills the row height,
                    // the same width the bar columns get in type 3.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(summaryView.screenCount, -1);
                    linearLayout4.addView(textView, layoutParams);
                }
                return;
            }
            case 3: {
                MonthlySummary monthlySummary = (MonthlySummary) intent.getSerializableExtra("monthlySummary");
                float f = monthlySummary.trip.measureA;
                float f2 = monthlySummary.summary.measureA;
                float f3 = (float) Math.floor(monthlySummary.trip.measureB + monthlySummary.summary.measureB);
                SensorSample[] sensorSampleArr = summaryView.dataArray;
                // Slots fill from the end. With six months, the first summary goes to slot 5 and
                // the next to slot 4. After six, length3 is -1 and further summaries are dropped.
                int length3 = (sensorSampleArr.length - summaryView.screenTotal) - 1;
                if (length3 >= 0) {
                    SensorSample sensorSample2 = sensorSampleArr[length3];
                    sensorSample2.x = f;
                    sensorSample2.y = f2;
                    sensorSample2.z = f3;
                    summaryView.screenTotal++;
                    SensorSample sensorSample3 = summaryView.totals;
                    // totals keeps the largest x, y and z seen since the last type 1 reset.
                    sensorSample3.x = Math.max(sensorSample3.x, f);
                    SensorSample sensorSample4 = summaryView.totals;
                    sensorSample4.y = Math.max(sensorSample4.y, f2);
                    SensorSample sensorSample5 = summaryView.totals;
                    sensorSample5.z = Math.max(sensorSample5.z, f3);
                    LayoutInflater layoutInflater2 = (LayoutInflater) summaryView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout5 = (LinearLayout) summaryView.findViewById(R.id.group_distance);
                    LinearLayout linearLayout6 = (LinearLayout) summaryView.findViewById(R.id.group_altitude);
                    // Inserting at index 0 mirrors the end-first slot filling, so once all months
                    // arrive view i matches dataArray slot i. A quarter column of padding on each
                    // side (20 px for width 80) narrows the bar.
                    LinearLayout linearLayout7 = (LinearLayout) layoutInflater2.inflate(R.layout.graph_item, null);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(summaryView.screenCount, -1);
                    int i5 = summaryView.screenCount / 4;
                    linearLayout7.setPadding(i5, 0, i5, 0);
                    linearLayout5.addView(linearLayout7, 0, layoutParams2);
                    LinearLayout linearLayout8 = (LinearLayout) layoutInflater2.inflate(R.layout.graph_item2, null);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(summaryView.screenCount, -1);
                    int i6 = summaryView.screenCount / 4;
                    linearLayout8.setPadding(i6, 0, i6, 0);
                    linearLayout6.addView(linearLayout8, 0, layoutParams3);
                    ViewMode c = summaryView.filterController.typeSelector.getType();
                    app.ui.SummaryView.updateLabels(summaryView, c);
                    app.ui.SummaryView.updateBars(summaryView, c);
                    HorizontalScrollView horizontalScrollView = (HorizontalScrollView) summaryView.findViewById(R.id.group_scroll);
                    // Posted rather than run inline, so it runs after this handler returns and
                    // after the new columns have been added.
                    horizontalScrollView.post(new BlinkTask(horizontalScrollView, 23));
                    return;
                }
                return;
            }
            case 4: {
                // The mode comes from the "type" extra rather than from the selector, so labels
                // and bars follow the broadcast value.
                ViewMode viewMode = (ViewMode) intent.getSerializableExtra("type");
                app.ui.SummaryView.updateLabels(summaryView, viewMode);
                app.ui.SummaryView.updateBars(summaryView, viewMode);
                return;
            }
        }
    }

    @Override
    public View getContentView() {
        // Uses the header size reported for TitleAndCCFile as both the first padding and the
        // waiting-view padding. The list gets checkbox rows, Fit item mode and an empty initial
        // data set.
        HeaderStyle titleStyle = HeaderStyle.TitleAndCCFile;
        app.ui.SummaryView summaryView = this.owner;
        FunctionView functionView = summaryView.functionView;
        int sensorValue = functionView.getSensorValue(titleStyle);
        app.ui.CcActivityListView listView0 = new app.ui.CcActivityListView(summaryView.getContext(), summaryView.presenter, summaryView.dataSource);
        listView0.setFunctionViewType(titleStyle);
        listView0.setFirstPaddingSize(sensorValue);
        listView0.setWaitingViewPaddingSize(sensorValue);
        listView0.setFunctionView(summaryView.functionView);
        listView0.setOperationView(summaryView.operationView);
        listView0.setType(ListItemType.CheckBox);
        listView0.setItemType(PageMode.Fit);
        listView0.setData(new String[0], 0, false);
        return listView0;
    }
}
