/*
 * Drives a monthly calendar pager on its owner from local broadcasts, and kind selects the step.
 * Kind 3 receives the year-month values and creates the ViewPager once. Kind 4 stores one month
 * summary per broadcast, newest first, using owner.mode as the count so far. Kinds 5 and 6 redraw,
 * the latter after switching units, and kind 2 removes the pager. Any other kind jumps to a
 * requested month. As a SlideTarget it accepts only CcActivityListView, and getContentView builds
 * that list view.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.broadcast.AndroidCompatHelper;
import app.core2.ReceiverCallback;
import androidx.viewpager.widget.ViewPager;
import app.sensor.MonthlySummary;

import com.fenmeno.cycling.widget.OnDayClickListener;

public final class MonthPagerReceiver implements SlideTarget, OnDayClickListener, ReceiverCallback {

    public final ActivitySummaryView2 owner;
    public final int kind;

    public MonthPagerReceiver(ActivitySummaryView2 controller, int i) {
        this.kind = i;
        this.owner = controller;
    }

    @Override
    public boolean accepts(View view) {
        // Any other view, including null, is rejected.
        if (view instanceof CcActivityListView)
            return true;
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 2:
                ActivitySummaryView2 controller = this.owner;
                if (controller.listener != null) {
                    controller.removeView(controller.listener);
                    controller.listener = null;
                }
                // Resetting mode restarts the summary count for the next load.
                controller.mode = 0;
                return;
            case 3:
                int[] yearAndMonth = intent.getIntArrayExtra("yearAndMonth");
                ActivitySummaryView2 pagerOwner = this.owner;
                pagerOwner.bounds = yearAndMonth;
                // Reallocated on every kind 3 broadcast, even when the pager already exists, so
                // earlier summaries are dropped.
                pagerOwner.items = new MonthlySummary[yearAndMonth.length];
                Context pagerContext = pagerOwner.getContext();
                if (pagerOwner.listener == null) {
                    pagerOwner.listener = new ViewPager(pagerContext);
                    CalendarPagerAdapter adapter2 = new CalendarPagerAdapter(pagerOwner);
                    // The pager gets whatever height is left of the slide view after the tab
                    // header and the operation view. Width -1 is MATCH_PARENT.
                    int height = pagerOwner.slideView.getHeight() - pagerOwner.functionView.getSensorValue(HeaderStyle.Tab) - pagerOwner.operationView.getHeight();
                    pagerOwner.listener.setAdapter(adapter2);
                    // The pager starts on the last month in the array.
                    pagerOwner.listener.setCurrentItem(pagerOwner.bounds.length - 1);
                    pagerOwner.addView(pagerOwner.listener, new LinearLayout.LayoutParams(-1, height));
                }
                return;
            case 4:
                ActivitySummaryView2 summaryOwner = this.owner;
                // Summaries arrive newest first and fill the array from its end
                int index = summaryOwner.items.length - summaryOwner.mode - 1;
                if (index >= 0) {
                    MonthlySummary summary = (MonthlySummary) AndroidCompatHelper.getSerializableExtraCompat(intent, "monthlySummary", MonthlySummary.class);
                    ActivitySummaryView2 updatedOwner;
                    // Only the slot write holds the items array's lock. mode is incremented after
                    // the lock is released.
                    synchronized (this.owner.items) {
                        updatedOwner = this.owner;
                        updatedOwner.items[index] = summary;
                    }
                    updatedOwner.mode++;
                    updatedOwner.listener.getAdapter().notifyDataSetChanged();
                }
                return;
            case 5:
                // Kinds 4 to 6 and the default branch assume kind 3 has already created the pager.
                this.owner.listener.getAdapter().notifyDataSetChanged();
                return;
            case 6:
                // A missing extra sets imperial to false.
                boolean booleanExtra = intent.getBooleanExtra("mileAndFeet", false);
                ActivitySummaryView2 unitOwner = this.owner;
                unitOwner.imperial = booleanExtra;
                unitOwner.listener.getAdapter().notifyDataSetChanged();
                return;
            default:
                // Linear search for the requested month. An unknown value returns without moving
                // the pager.
                int intExtra = intent.getIntExtra("yearAndMonth",0);
                int position = 0;
                ActivitySummaryView2 target;
                while (true) {
                    target = this.owner;
                    int[] months = target.bounds;
                    if (position >= months.length) {
                        return;
                    }
                    if (months[position] == intExtra) {
                        break;
                    }
                    position++;
                }
                target.listener.setCurrentItem(position);
                return;
        }
    }

    @Override
    public View getContentView() {
        ActivitySummaryView2 controller = this.owner;
        FunctionView functionView = controller.functionView;
        HeaderStyle tab = HeaderStyle.TitleAndCCFile;
        int functionViewHeight = functionView.getSensorValue(tab);
        CcActivityListView view = new CcActivityListView(controller.getContext(), controller.settings, controller.model);
        // The header height for the TitleAndCCFile style pads both the first row and the waiting
        // view, so content starts below the header.
        view.setFunctionViewType(tab);
        view.setFirstPaddingSize(functionViewHeight);
        view.setWaitingViewPaddingSize(functionViewHeight);
        view.setFunctionView(controller.functionView);
        view.setOperationView(controller.operationView);
        view.setType(ListItemType.CheckBox);
        view.setItemType(PageMode.Fit);
        String[] strArr = new String[0];
        // The list starts empty, with an empty array and position 0.
        view.setData(strArr, 0, false);
        return view;
    }
}
