/*
 * An abstract list view that shows entry strings grouped under date headers. Each entry starts
 * with a 14-digit timestamp, and its 15th character marks a summary entry. setData copies the
 * entries, sizes a display array and fills it through buildDisplayList. removeEntries and
 * rebuildDisplayList refill that same array in place, and the adapter is told to redraw. Touch and
 * overscroll handling measure how far the list is pulled; releasing on the footer in its release
 * state lifts the 30-item limit. setup2 starts a 100 ms timer, and release and detach cancel it.
 * Attach and detach also manage a frame callback and a local broadcast receiver.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenmeno.cycling.R;

import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.intent.Utils;
import app.task.BlinkTask;
import app.trip2.CacheStore;
import app.trip2.SettingsStore;
import app.ui.handler.MultiActionHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

public abstract class TimelineListView extends ListView implements ScreenController {
    public static final int DEFAULT_VALUE = 0;
    /**
     * A single UTC calendar is reused to parse every entry, so date headers follow UTC and not the
     * device zone; setData and rebuildDisplayList use it inside synchronized blocks.
     */
    public final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * The pull distance in pixels: ACTION_DOWN copies it into maxOverScroll, and overScrollBy uses
     * half of it as the threshold for timing a pull.
     */
    public final int overscrollDistance;
    public final DispatchReceiver broadcastReceiver = new DispatchReceiver(this, 14);
    public PageMode itemType = PageMode.Activity;
    public SlidePanel slideView;
    public OperationView operationView;
    public TypeSelectorController filterController;
    public boolean compact;
    public ListItemType type;
    public boolean useFilter;
    public String[] entries;
    public int entryCount;
    public String[] displayItems;
    public int displayCount;
    public boolean[] selectedFlags;
    /**
     * While true, buildDisplayList stops after 30 matching entries and adds a "limitBar" row; a
     * pull release in onTouchEvent clears it.
     */
    public boolean limitFlag = true;
    public Timer refreshTimer;
    public int deltaY;
    public int scrollY;
    public boolean touching;
    public int maxOverScroll;
    public FunctionView functionView;
    public final float textSize;
    public final Handler handler;
    /**
     * Holds the elapsed-realtime moment when scrollY first passed half the overscroll distance; 0
     * means the list is not past that point.
     */
    public long overScrollStartTime = 0;
    public final ScrollFrameCallback frameCallback = new ScrollFrameCallback(this);

    public TimelineListView(Context context) {
        super(context);

        setOverScrollMode(OVER_SCROLL_ALWAYS);
        overscrollDistance = getContext().getResources().getDimensionPixelSize(R.dimen.overscroll_distance);
        setAdapter(new DetailListAdapter(this, 0));
        textSize = getResources().getDimension(R.dimen.text_size_default);
        compact = SettingsStore.INSTANCE.getUnits() == 1;
        handler = new Handler(Looper.getMainLooper());
        // The frame callback is posted here once, and onAttachedToWindow removes and posts it
        // again so that only one stays pending.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public static ListFooterView footerViewOf(TimelineListView listView) {
        return listView.getListFooterView();
    }

    // Parses a "yyyyMMddHHmmss" prefix into the calendar
    public static void setCalendarFromString(String value, Calendar calendar) {
        // The value must begin with 14 digits or substring or parseInt throws; months are stored
        // zero-based, so "03" becomes Calendar month 2, and milliseconds are left untouched.
        calendar.set(Calendar.YEAR, Integer.parseInt(value.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(value.substring(4, 6)) - 1);
        calendar.set(Calendar.DATE, Integer.parseInt(value.substring(6, 8)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(8, 10)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(value.substring(10, 12)));
        calendar.set(Calendar.SECOND, Integer.parseInt(value.substring(12, 14)));
    }

    public abstract void startUpdates();

    public abstract void stopRefresh();

    public abstract void performAction(int actionType);

    public abstract int getFirstPaddingSize();

    public abstract int getLastPaddingSize();

    @Override
    public void release() {
        // The subclass refresh stops first, then the timer is cancelled and cleared so a later
        // setup2 can create a new one.
        stopRefresh();

        Timer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    @Override
    public final void onPageEvent(Object event) {
        if (event instanceof Bundle) {
            Bundle extras = (Bundle) event;
            // The deleted names must arrive in the same order as the entries, because
            // removeEntries matches them in a single pass; events that are not Bundles are
            // ignored.
            removeEntries(extras.getStringArray("deletedFiles"));
            refresh();
        }
    }

    @Override
    public void refresh(Object event) {
        // selectedFlags must already exist, so setData has to run before this is called.
        for (int index = 0; index < selectedFlags.length; index++) {
            selectedFlags[index] = false;
        }
        refresh();
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public void setup2() {
        // In Activity mode the primary cache is emptied first, so the new updates do not reuse old
        // cached items.
        if (itemType == PageMode.Activity) {
            CacheStore.INSTANCE.primaryCache.evictAll();
        }
        refreshTimer = new Timer();
        Handler refreshHandler = new Handler(Looper.getMainLooper());
        // The IdleTimerTask runs every 100 ms on the timer thread and gets a main-looper handler
        // for work that must touch the UI.
        refreshTimer.scheduleAtFixedRate(new IdleTimerTask(this, refreshHandler), 0L, 100L);
        startUpdates();
    }

    public final void load(boolean upload) {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, upload, false, false);
    }

    public final void requestAction(int actionType) {
        // performAction is called at most once, when any row is selected; with no selection, or
        // before setData, an OK alert asks the user to select an activity.
        boolean hasSelection = false;
        if (selectedFlags != null) {
            for (boolean selected : selectedFlags) {
                if (selected) {
                    performAction(actionType);
                    hasSelection = true;
                    break;
                }
            }
        }
        if (!hasSelection) {
            MultiActionHandler builder = new MultiActionHandler(getContext());
            String message = getContext().getString(R.string.mes_select_activity_alert);
            ((AlertParams) builder.target).message = message;
            builder.setPositiveButton(getContext().getString(R.string.dialog_ok), null);
            builder.buildDialog().show();
        }
    }

    public final int buildDisplayList(String[] output, String[] input, int count, ViewMode viewMode) {
        String previousDate = "";

        int outputIndex;
        for (outputIndex = 0; outputIndex < output.length; ++outputIndex) {
            output[outputIndex] = null;
        }

        String pattern = AndroidCompatHelper.getDateFormatPattern(getContext());
        // For example, entries A and B on one day and C on the next, in All mode without the
        // limit, give firstPadding, dateA, A, B, dateC, C, lastPadding, and the method returns 7.
        output[0] = "firstPadding";

        outputIndex = 1;
        int itemCount = 0;

        for (int scanIndex = 0; scanIndex < count; ++scanIndex) {
            boolean matchesFilter = viewMode == ViewMode.All;
            if (!matchesFilter) {
                // A '1' at index 14 marks a summary entry; Summary mode keeps only those, and any
                // other non-All mode keeps only the rest.
                boolean isEntrySummary = input[scanIndex].charAt(14) == '1';
                boolean requestedSummary = viewMode == ViewMode.Summary;
                matchesFilter = isEntrySummary == requestedSummary;
            }
            if (matchesFilter) {
                ++itemCount;
                // On the 31st match the "limitBar" row takes the slot and the loop ends, so
                // "lastPadding" comes right after it.
                if (limitFlag && itemCount > 30) {
                    output[outputIndex] = "limitBar";
                    ++outputIndex;
                    break;
                }

                String date = input[scanIndex];
                Calendar cal = calendar;
                setCalendarFromString(date, cal);
                // A header is added only when the formatted date differs from the one before, so
                // entries are expected to be sorted for each date to appear once.
                date = DateFormat.format(pattern, cal).toString();
                if (!date.equals(previousDate)) {
                    output[outputIndex++] = date;
                    previousDate = date;
                }

                output[outputIndex++] = input[scanIndex];
            }
        }

        // The returned count includes both padding rows, so it is the number of used slots in
        // output, not the number of entries.
        output[outputIndex++] = "lastPadding";
        return outputIndex;
    }

    public final void refresh() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public final void setData(String[] data, int count, boolean isSummary) {
        // The summary choice is stored so rebuildDisplayList applies the same filter after
        // deletions.
        useFilter = isSummary;
        entries = new String[count];
        // The entries are copied, so later changes to the caller's array do not affect the list;
        // count must not exceed data.length.
        System.arraycopy(data, 0, entries, 0, count);
        entryCount = count;

        synchronized (this) {
            String previousDate = "";
            // Starts at 1 for the first padding row and adds one for each date change. With the
            // count entries and one more slot for the last padding, this gives room for every
            // possible row. For example, three entries on two dates give 3 + 3 + 1 = 7.
            int visibleSize = 1;

            String dateFormat = AndroidCompatHelper.getDateFormatPattern(getContext());
            String[] tempArr = entries;

            for (int i = 0; i < count; ++i) {
                String date = tempArr[i];
                Calendar cal = calendar;
                setCalendarFromString(date, cal);

                date = DateFormat.format(dateFormat, cal).toString();
                if (!date.equals(previousDate)) {
                    previousDate = date;
                    ++visibleSize;
                }
            }

            displayItems = new String[visibleSize + count + 1];

            // The filter applies only when the data is a summary and a filter controller exists;
            // otherwise all entries are shown.
            ViewMode mode = ViewMode.All;
            if (isSummary) {
                TypeSelectorController controller = filterController;
                if (controller != null) {
                    mode = controller.typeSelector.getType();
                }
            }

            displayCount = buildDisplayList(displayItems, entries, count, mode);
            // Selection is kept per display row, including header and padding rows, so it is reset
            // whenever a new list is built.
            selectedFlags = new boolean[displayItems.length];
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single pending callback even if the view is attached
        // again.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        Choreographer.getInstance().postFrameCallback(frameCallback);
        IntentFilter filter = new IntentFilter();
        // The checkbox action is added only for the CheckBox type, and the type is read at attach
        // time, so setType must be called first.
        if (type == ListItemType.CheckBox) {
            filter.addAction("ACTION_CHECKBOX_CLICKED");
        }
        filter.addAction("ACTION_LISTITEM_LOADED");
        filter.addAction("ACTION_FILTER_CHANGED");
        filter.addAction("ACTION_UNITS_CHANGED");
        filter.addAction("ACTION_LISTITEM_UPDATE");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDetachedFromWindow() {
        // The frame callback is removed here and posted again when the view is attached.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(broadcastReceiver);
        // Detaching cancels the timer the same way release does, so no timer task runs for a
        // detached view.
        Timer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            this.refreshTimer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On release, the footer is checked to see whether the user pulled far enough to load
        // everything.
        if (action == MotionEvent.ACTION_UP) {
            if (overScrollStartTime > 0) {
                long elapsed = SystemClock.elapsedRealtime() - overScrollStartTime;
            }
            boolean isLastRelease = false;
            // Only children currently on screen are searched, so a footer scrolled out of view
            // counts as not released.
            ListFooterView footerView = getListFooterView();
            if (footerView != null && footerView.getType() == PullState.Release) {
                isLastRelease = true;
            }
            // Lifting the limit happens once: limitFlag stays false afterwards, and the blink task
            // is posted to the main handler.
            if (limitFlag && isLastRelease) {
                limitFlag = false;
                overScrollStartTime = 0L;
                handler.post(new BlinkTask(this, 25));
            }
            touching = false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Each new touch restores the full pull distance as the vertical overscroll limit.
            maxOverScroll = overscrollDistance;
            touching = true;
        }
        // The masked action is broadcast locally on every touch event, before the default ListView
        // handling runs.
        Intent intent = Utils.createIntentWithExtra(action, "ACTION_LISTVIEW_TOUCH_EVENT", "action");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).sendBroadcast(intent);
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int maxOverscrollX, int maxOverscrollY, int maxScrollX, int maxScrollY, boolean touching) {
        this.deltaY = deltaY;
        this.scrollY = scrollY;
        // The maxScrollY slot is filled with maxOverScroll, so the vertical overscroll limit comes
        // from the value reset on ACTION_DOWN.
        boolean result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, maxOverscrollX, maxOverscrollY, maxScrollX, this.maxOverScroll, touching);
        // For example, with an overscroll distance of 100 px, the first scrollY above 50 starts
        // the timer, and a scrollY of 50 or less resets it to 0.
        if (scrollY > overscrollDistance / 2) {
            if (overScrollStartTime == 0L) {
                overScrollStartTime = SystemClock.elapsedRealtime();
            }
        } else {
            overScrollStartTime = 0L;
        }
        return result;
    }

    public final void removeEntries(String[] itemsToRemove) {
        String pendingRemoval = null;
        int removeIndex = 0;
        int keepIndex = 0;
        for (int listIndex = 0; listIndex < entryCount; ++listIndex) {
            // One removal name is pending at a time, so the names must follow entry order. For
            // example, entries a,b,c,d with names b,d leave a,c, but names d,b remove only d.
            if (removeIndex < itemsToRemove.length && pendingRemoval == null) {
                pendingRemoval = itemsToRemove[removeIndex++];
            }
            // Kept entries are shifted left in place; the slots past the new count keep old
            // references.
            if (pendingRemoval != null && pendingRemoval.equals(entries[listIndex])) {
                pendingRemoval = null;
            } else {
                String[] tmp = entries;
                int targetIndex = keepIndex++;
                tmp[targetIndex] = tmp[listIndex];
            }
        }
        // The display list is rebuilt into the existing displayItems array, which is large enough
        // because there are now no more entries than before.
        entryCount = keepIndex;
        rebuildDisplayList();
        // Display positions shift after a removal, so every selection is cleared instead of being
        // remapped.
        Arrays.fill(selectedFlags, false);
    }

    public final void rebuildDisplayList() {
        synchronized (this) {
            // Uses the same filter rule as setData, based on the stored useFilter flag.
            ViewMode mode = ViewMode.All;
            if (useFilter) {
                TypeSelectorController controller = filterController;
                if (controller != null) {
                    mode = controller.typeSelector.getType();
                }
            }

            displayCount = buildDisplayList(displayItems, entries, entryCount, mode);
        }
    }

    private ListFooterView getListFooterView() {
        // The search runs from the last child, since the footer sits at the end of the list.
        for (int childIndex = getChildCount() - 1; childIndex >= 0; --childIndex) {
            View child = getChildAt(childIndex);
            if (child instanceof ListFooterView) {
                return (ListFooterView) child;
            }
        }
        return null;
    }

    public void setFilterController(TypeSelectorController filterController) {
        this.filterController = filterController;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setItemType(PageMode itemType) {
        this.itemType = itemType;
    }

    public void setLimitFlag(boolean limitFlag) {
        this.limitFlag = limitFlag;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }

    public void setType(ListItemType type) {
        this.type = type;
    }
}
