/*
 * Shows a list of recorded files as rows grouped under date headers, with padding rows at both
 * ends and, while a limit is on, a footer after the thirtieth matching file. setFileList copies
 * the names, sizes displayItems and fills it through buildItemList. The inner adapter reads
 * displayItems and itemCount under the view's own lock, which is the same lock every rebuild
 * takes. Local broadcasts update check marks, loaded trips, the filter and the distance unit.
 * Holding the list past half the overscroll distance for over a second changes the footer text,
 * and releasing then removes the limit and rebuilds the list.
 */
package com.fenmeno.cycling.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.constant.Drawables.Icons;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.FitInfoRepository;
import com.fenmeno.cycling.model.TripDataCache;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.TripV3;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.DateFormats;
import com.fenmeno.cycling.util.ViewUtils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the padding heights, what happens when the page starts and stops, and the
 * action taken on confirmed selections. setFileList must run before the adapter draws rows or
 * bindData runs, because both use displayItems and checkedStates.
 */
public abstract class ActivityListScrollView extends ListView implements ViewFlipperChild.FlipPage {
    static final String TAG = ActivityListScrollView.class.getSimpleName();

    public enum Type {
        Normal,
        CheckBox
    }

    public enum ItemType {
        Activity,
        Fit
    }

    /**
     * CheckBox makes rows non-clickable, builds item views with check boxes and makes the view
     * listen for check broadcasts, so it must be set before the view is attached.
     */
    private Type listType;
    private ItemType itemType = ItemType.Activity;

    /**
     * Scratch calendar reused for every file-name parse; all list builds run under the view's
     * lock, so they never share it at the same time.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Indexed by display row position, not by file index, and sized to displayItems.length.
     */
    protected boolean[] checkedStates;

    /**
     * Used as the maximum vertical overscroll, and half of it as the threshold that starts the
     * load-more timing.
     */
    private int overScrollDistance;
    private float textSize;

    private Timer refreshTimer;

    /**
     * While true, a build stops after 30 matching files; overScrollStartTime holds the
     * elapsedRealtime at which the overscroll passed the threshold, or 0 when it has not.
     */
    boolean limitEnabled = true;
    long overScrollStartTime = 0;

    private Handler handler;

    private boolean mileAndFeet;

    protected SlideView slideView;
    protected FunctionView functionView;
    protected OperationView operationView;
    protected FilterController filterController;

    /**
     * fileNames and fileCount hold the source list; displayItems and itemCount hold the rows built
     * from it.
     */
    protected String[] fileNames;
    protected int fileCount;

    protected String[] displayItems;
    protected int itemCount;

    private boolean useFilter;

    /**
     * Adapter that decides each row's kind purely from the string stored in displayItems.
     */
    private final class ItemAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            if (listType == Type.CheckBox) {
                return false;
            }

            // In Normal mode only file rows (type 2) respond to clicks.
            return getItemViewType(position) == 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Marker strings give padding (0) and footer (3) rows; any string containing "/"
            // counts as a date header (1), so file names must not contain one; everything else is
            // a file row (2).
            String item = (String) getItem(position);
            if (item.equals("firstPadding") || item.equals("lastPadding")) {
                return 0;
            } else if (item.indexOf("/") != -1) {
                return 1;
            } else if (item.equals("limitBar")) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must match the four values returned above so that recycled views are only handed
            // back for the same row kind and the casts in getView hold.
            return 4;
        }

        @Override
        public int getCount() {
            // Locks on the outer view so the count is never read in the middle of a rebuild of
            // displayItems.
            synchronized (ActivityListScrollView.this) {
                return itemCount;
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (ActivityListScrollView.this) {
                return displayItems[position];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            int type = getItemViewType(position);

            // New views are built only when nothing was recycled; the binding below runs for both
            // cases.
            if (view == null) {
                if (type == 0) {
                    view = new Space(getContext());

                } else if (type == 1) {
                    TextView headerView = new TextView(getContext());
                    headerView.setTextColor(Color.BLACK);
                    headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    view = headerView;

                } else if (type == 2) {
                    if (itemType == ItemType.Activity) {
                        view = new ActivityItemView(getContext(), listType ==  Type.CheckBox);
                    } else {
                        view = new FitItemView(getContext(), listType ==  Type.CheckBox);
                    }

                } else if (type == 3) {
                    view = new ListFooterView(getContext());
                }
            }

            if (type == 0) {
                Space space = (Space) view;
                String item = (String) getItem(position);
                int h;
                if (item.equals("firstPadding")) {
                    h = getFirstPaddingSize();
                } else {
                    h = getLastPaddingSize();
                }
                // Height comes from the subclass, so each padding row can fill a different amount
                // of space.
                space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h));

            } else if (type == 1) {
                TextView headerView = (TextView) view;
                String item = (String) getItem(position);
                headerView.setText(item);

            } else if (type == 2) {
                if (itemType == ItemType.Activity) {
                    ActivityItemView itemView = (ActivityItemView) view;
                    String fileName = (String) getItem(position);
                    itemView.setFileName(fileName);
                    itemView.setBitmap(null);
                    // The cache key is the first 15 characters of the name; slot 0 holds the trip
                    // and slot 1 its bitmap. On a miss the row is bound empty and a load is
                    // requested; the ACTION_TRIP_LOADED broadcast later fills the row if it is
                    // still on screen.
                    Object[] t = TripDataCache.getInstance().get(fileName.substring(0, 15));
                    if (t[0] == null) {
                        itemView.bind(null, position, checkedStates[position], mileAndFeet);
                        itemView.setTrip(null, false);
                        itemView.setBitmap(null);
                        TripDataCache.getInstance().requestLoad(fileName.substring(0, 15));

                        // For summary.
                        char c = fileName.charAt(fileName.length()-5);
                        // Shows the summary icon before the trip has loaded, taken from the name
                        // alone.
                        if (c == '1') {
                            itemView.setImage(Icons.SUMMARY);
                        }

                    } else {
                        TripV3 trip = (TripV3) t[0];
                        itemView.bind(trip, position, checkedStates[position], mileAndFeet);
                        // Bits above the low 8 of mFlags hold the GPS level. A level of 0 counts
                        // as having GPS data, and only a nonzero level without the VALID bit means
                        // no map. For example, g = 0 leads to the bitmap or NO_MAP branch below.
                        int g = trip.mFlags >> 8;
                        boolean noGpsData = g == 0
                                ? false
                                : ((g & DivisionTable.GpsLevels.VALID) != 0) == false;
                        if (noGpsData) {
                            // A summary always shows the summary icon, whether or not it has GPS
                            // data.
                            if (trip.mSummary) {
                                itemView.setImage(Icons.SUMMARY);
                            } else {
                                itemView.setImage(Icons.NO_MAP);
                            }
                        } else if (trip.mSummary) {
                            itemView.setImage(Icons.SUMMARY);
                        } else {
                            Bitmap bitmap = (Bitmap) t[1];
                            if (bitmap != null) {
                                itemView.setBitmap(bitmap);
                            } else {
                                itemView.setImage(Icons.NO_MAP);
                            }
                        }
                    }

                } else {
                    FitItemView itemView = (FitItemView) view;
                    String fileName = (String) getItem(position);
                    itemView.setFileName(fileName);
                    // Fit rows store a numeric id as their name; parseLong throws if the name is
                    // not a number.
                    long fitId = Long.parseLong(fileName);
                    FitInformation fit = FitInfoRepository.getInstance().get(fitId);
                    boolean checked = checkedStates[position];
                    itemView.setFit(fit);
                    // The item view gets its display position, the same index checkedStates uses.
                    itemView.index = position;
                    if (itemView.checkBox != null) {
                        itemView.checkBox.setChecked(checked);
                    }
                }

            } else if (type == 3) {
                ListFooterView footerView = (ListFooterView) view;
                footerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.FILL_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }

            return view;
        }
    }

    public ActivityListScrollView(Context context) {
        super(context);

        // Always on, so the list can be pulled past its end to trigger loading more.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        overScrollDistance =
                getContext().getResources().getDimensionPixelSize(R.dimen.overscroll_distance);
        ItemAdapter adapter = new ItemAdapter();
        setAdapter(adapter);

        textSize = getResources().getDimension(R.dimen.text_size_default);

        // A distance unit of 1 selects mile-and-feet display; broadcasts can change it later.
        mileAndFeet = AppModel.getInstance().getDistanceUnit() == 1;

        // Tied to the constructing thread's looper; onTouchEvent posts rebuilds through it.
        handler = new Handler();
    }

    /**
     * Clears items, then writes firstPadding, a date header each time the date changes, each
     * matching file name, and lastPadding, and returns the number of slots used. For example,
     * three matching files where the first two share a date give firstPadding, date, f1, f2, date,
     * f3, lastPadding, which returns 7.
     */
    private int buildItemList(String[] items, String[] fileNames, int fileCount, FilterView.Type filter) {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }

        int itemIndex = 0;
        int count = 0;
        Calendar calendar = this.calendar;
        String formatString = DateFormats.getDateFormat(getContext());
        items[itemIndex++] = "firstPadding";
        String previousDateString = "";
        for (int i = 0; i < fileCount; i++) {
            if (filter == FilterView.Type.All ||
                    (fileNames[i].charAt(14) == '1') == (filter == FilterView.Type.Summary)) {
                ++count;
                // The 31st matching file adds limitBar instead and ends the loop, so at most 30
                // file rows appear.
                if (limitEnabled && count > 30) {
                    items[itemIndex++] = "limitBar";
                    break;
                }

                setCalendarFromName(calendar, fileNames[i]);
                String dateString = DateFormat.format(formatString, calendar).toString();
                // Only adjacent files are compared, so a date header appears once only if files
                // with the same date sit next to each other.
                if (!dateString.equals(previousDateString)) {
                    items[itemIndex++] = dateString;
                    previousDateString = dateString;
                }
                items[itemIndex++] = fileNames[i];
            }
        }
        items[itemIndex++] = "lastPadding";

        return itemIndex;
    }

    /**
     * Reads year, month, day, hour, minute and second from fixed digit positions in the first 14
     * characters. The month is shifted because Calendar months start at 0, so "04" becomes 3.
     */
    private static void setCalendarFromName(Calendar calendar, String name) {
        calendar.set(Calendar.YEAR, Integer.parseInt(name.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(name.substring(4, 6))-1);
        calendar.set(Calendar.DATE, Integer.parseInt(name.substring(6, 8)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(name.substring(8, 10))); 
        calendar.set(Calendar.MINUTE, Integer.parseInt(name.substring(10, 12))); 
        calendar.set(Calendar.SECOND, Integer.parseInt(name.substring(12, 14))); 
    }

    /**
     * Rebuilds with the filter view's current type only when filtering was requested and a
     * controller is set; otherwise with All.
     */
    private void refreshItems() {
        synchronized (this) {
            FilterView.Type filter = FilterView.Type.All;
            if (useFilter && filterController != null) {
                filter = filterController.filterView.getType();
            }
            itemCount = buildItemList(displayItems, fileNames, fileCount, filter);
        }
    }

    /**
     * Looks only at the children now on screen, so it returns null when the footer is scrolled
     * away.
     */
    final ListFooterView getListFooterView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ListFooterView) {
                return (ListFooterView) child;
            }
        }
        return null;
    }

    /**
     * Activity lists empty the trip cache so rows reload fresh data. A 100 ms timer checks whether
     * the overscroll has been held for more than a second. The view update is posted to h because
     * the timer runs on its own thread.
     */
    @Override
    public void activate() {
        if (itemType == ItemType.Activity) {
            TripDataCache.getInstance().cache.evictAll();
        }

        refreshTimer = new Timer();
        final Handler h = new Handler();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (limitEnabled && overScrollStartTime > 0
                        && SystemClock.elapsedRealtime() - overScrollStartTime > 1000) {

                    h.post(new Runnable() {
                        public void run() {
                            ListFooterView footerView = getListFooterView();
                            if (footerView != null) {
                                footerView.messageView.setText(R.string.release_to_load_more);
                                footerView.messageView.setCompoundDrawablesWithIntrinsicBounds(
                                            Icons.LOAD_MORE, 0, 0, 0);
                            }
                        }
                    });
                }
            }
        }, 0, 100);

        onPrepare();
    }
    protected abstract void onPrepare();

    protected abstract void onStop();

    /**
     * Lets the subclass stop first, then cancels the timer so its checks end.
     */
    @Override
    public void deactivate() {
        onStop();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public final void onAnimationFinished(ViewFlipperChild.AnimationType type) {
    }

    /**
     * Clears every selection and redraws; this expects checkedStates to exist already.
     */
    @Override
    public void bindData(Object object) {
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = false;
        }

        refreshAdapter();
    }

    protected final void setLoadingState(boolean b) {
        ViewFlipperChild.showPreviousWithOptions(ViewUtils.findContainer(this), null, b, false);
    }

    /**
     * Runs the subclass action once if any row is checked; with no check, or no checkedStates, it
     * shows an alert with only an OK button.
     */
    protected final void runIfSelected(int timeCode) {
        if (checkedStates != null) {
            for (boolean b: checkedStates) {
                if (b) {
                    onSelectionConfirmed(timeCode);
                    return;
                }
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(getContext().getString(R.string.mes_select_activity_alert));
        dialogBuilder.setPositiveButton(getContext().getString(R.string.dialog_ok), null);
        dialogBuilder.show();
    }

    protected abstract void onSelectionConfirmed(int timeCode);

    protected abstract int getFirstPaddingSize();
    protected abstract int getLastPaddingSize();

    /**
     * Single pass that compacts fileNames in place. names must be in the same order as fileNames,
     * because only the next unmatched name is compared. For example, a,b,c,d with names b,d leaves
     * a,c and a count of 2.
     */
    protected final void removeFiles(String[] names) {
        int position = 0;
        String fileName = null;
        int nameIndex = 0;
        for (int i = 0; i < fileCount; i++) {
            if (nameIndex < names.length && fileName == null) {
                fileName = names[nameIndex++];
            }
            boolean removed = false;
            if (fileName != null) {
                if (fileName.equals(fileNames[i])) {
                    removed = true;
                    fileName = null;
                }
            }
            if (!removed) {
                fileNames[position++] = fileNames[i];
            }
        }
        // Slots past the new count keep their old values; only fileCount bounds later use.
        fileCount = position;

        refreshItems();
    }

    /**
     * Copies the first count names, counts how often the date changes between adjacent files to
     * size displayItems, builds the rows and allocates a fresh all-false checkedStates of the same
     * length. Five files over three dates give 1+3+5+1 = 10 slots.
     */
    public final void setFileList(String[] files, int count, boolean useFilter) {
        this.useFilter = useFilter;

        fileNames = new String[count];
        System.arraycopy(files, 0, fileNames, 0, count);
        fileCount = count;

        synchronized (this) {
            String[] names = fileNames;
            int length = count;

            Calendar calendar = this.calendar;
            String formatString = DateFormats.getDateFormat(getContext());
            String prevDate = "";
            int nDates = 0;
            for (int i = 0; i < length; i++) {
                setCalendarFromName(calendar, names[i]);
                String dateString = DateFormat.format(formatString, calendar).toString();
                if (!dateString.equals(prevDate)) {
                    nDates++;
                    prevDate = dateString;
                }
            }

            // Room for firstPadding, date headers, files and lastPadding.
            displayItems = new String[1+nDates+length+1];

            FilterView.Type filter = FilterView.Type.All;
            if (useFilter && filterController != null) {
                filter = filterController.filterView.getType();
            }
            itemCount = buildItemList(displayItems, fileNames, length, filter);

            checkedStates = new boolean[displayItems.length];
        }
    }

    /**
     * Expects a Bundle whose "deletedFiles" array lists removed names in list order, then rebuilds
     * and redraws.
     */
    @Override
    public final void prepareWithData(Object data) {
        if (data instanceof Bundle) {
            Bundle bundle = (Bundle) data;
            String[] names = bundle.getStringArray("deletedFiles");
            removeFiles(names);
            refreshAdapter();
        }
    }

    protected final void refreshAdapter() {
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        adapter.notifyDataSetChanged();
    }

    protected final void runFirstAction() {
        runIfSelected(0);
    }

    protected final void resetLoading() {
        setLoadingState(false);
    }

    /**
     * The check action is registered only for CheckBox lists, so setType must be called before the
     * view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();

        if (listType == Type.CheckBox) {
            filter.addAction(Actions.ACTION_ITEM_CHECKED);
        }

        filter.addAction(Actions.ACTION_TRIP_LOADED);
        filter.addAction(Actions.ACTION_FILTER_CHANGED);
        filter.addAction(Actions.ACTION_UNIT_CHANGED);
        filter.addAction(Actions.ACTION_LIST_REFRESH);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Also cancels the timer, so a detach without deactivate still stops it.
     */
    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean b = super.onInterceptTouchEvent(ev);
        return b;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * On release after more than one second of held overscroll, the limit is turned off and the
     * rebuild is posted so every file shows. Every touch then broadcasts its masked action as
     * ACTION_TOUCH.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_UP) {
            if (limitEnabled && overScrollStartTime > 0 &&
                    SystemClock.elapsedRealtime() - overScrollStartTime > 1000) {
                limitEnabled = false;
                overScrollStartTime = 0;
                handler.post(new Runnable() {
                    public void run() {
                        refreshItems();
                        refreshAdapter();
                    }
                });
            }
        }

        Intent intent = new Intent(Actions.ACTION_TOUCH);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        
        boolean b = super.onTouchEvent(ev);
        return b;
    }
    
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, 
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        // The vertical overscroll limit is always the fixed overscroll distance.
        boolean b = super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX,
                overScrollDistance,
                isTouchEvent
                );

        // Reports true while the view rests at a nonzero overscroll offset with no new movement.
        if (deltaY == 0 && scrollY != 0) {
            b = true;
        }

        // Bottom overscroll past half the distance starts the timing; with a distance of 100 px,
        // scrollY must exceed 50. Dropping to 50 or less resets the timing to 0.
        if (scrollY > overScrollDistance/2) {
            if (overScrollStartTime == 0) {
                overScrollStartTime = SystemClock.elapsedRealtime();
            }
        } else {
            overScrollStartTime = 0;
        }

        return b;
    }

    /**
     * Keeps the list in step with local broadcasts for checks, trip loads, filter and unit
     * changes, and refresh requests.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Actions.ACTION_ITEM_CHECKED)) {
                // The index is a display row position; the default of -1 is ignored.
                int position = intent.getIntExtra(Actions.CheckExtras.INDEX, -1);
                if (position >= 0) {
                    if (checkedStates != null) {
                        boolean checked = intent.getBooleanExtra(Actions.CheckExtras.CHECKED, false);
                        checkedStates[position] = checked;
                    }
                }
            } else if (action.equals(Actions.ACTION_TRIP_LOADED)) {
                // The extra is the 15-character cache key, compared with the same prefix of each
                // visible row's name. Rows off screen pick the data up from the cache in getView.
                String fileName = intent.getStringExtra("fileName");

                ActivityListScrollView stv = ActivityListScrollView.this;

                for (int i = 0; i < stv.getChildCount(); i++) {
                    View v = stv.getChildAt(i);
                    if (v instanceof ActivityItemView) {
                        ActivityItemView itemView = (ActivityItemView) v;
                        String shortViewFileName = itemView.getFileName().substring(0, 15);
                        if (fileName.equals(shortViewFileName)) {
                            Object[] t = TripDataCache.getInstance().get(fileName);
                            // Same image rules as getView, except summary rows keep the icon they
                            // already show.
                            if (t[0] != null) {
                                TripV3 trip = (TripV3) t[0];
                                final Bitmap bitmap = (Bitmap) t[1];

                                itemView.setTrip(trip, mileAndFeet);

                                int g = trip.mFlags >> 8;
                                boolean gpsValid = (g & DivisionTable.GpsLevels.VALID) != 0;
                                boolean noGpsData = g == 0 ? false : gpsValid == false;
                                if (noGpsData) {
                                    if (!trip.mSummary) {
                                        itemView.setImage(Icons.NO_MAP);
                                    }
                                } else if (!trip.mSummary) {
                                    if (bitmap != null) {
                                        itemView.setBitmap(bitmap);
                                    } else {
                                        itemView.setImage(Icons.NO_MAP);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (action.equals(Actions.ACTION_FILTER_CHANGED)) {
                // Uses the broadcast's type directly, whatever useFilter and filterController
                // hold.
                FilterView.Type type = (FilterView.Type) intent.getSerializableExtra("type");

                synchronized (ActivityListScrollView.this) {
                    itemCount = buildItemList(displayItems, fileNames, fileCount, type);
                }

                refreshAdapter();

            } else if (action.equals(Actions.ACTION_UNIT_CHANGED)) {
                // Stores the new unit and redraws so rows bound later show it.
                boolean mileAndFeet = intent.getBooleanExtra("mileAndFeet", false);
                ActivityListScrollView.this.mileAndFeet = mileAndFeet;
                refreshAdapter();

            } else if (action.equals(Actions.ACTION_LIST_REFRESH)) {
                refreshAdapter();
            }
        }
    };

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setFilterController(FilterController filterController) {
        this.filterController = filterController;
    }

    public void setSlideView(SlideView slideView) {
        this.slideView = slideView;
    }

    public void setType(Type type) {
        listType = type;
    }

    public void setItemType(ItemType type) {
        itemType = type;
    }

    /**
     * Does not rebuild; the new limit applies at the next build.
     */
    protected void setLimitFlag(boolean b) {
        limitEnabled = b;
    }
}
