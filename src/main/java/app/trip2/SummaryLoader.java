/*
 * Builds monthly trip summaries as a chain of loaders on the TripManager's loader manager. Mode 0
 * lists every month, as year * 100 + month, from one month before the earliest stored trip up to
 * the current month. Its finish step broadcasts that list and starts mode 1 under loader id 1 at
 * index 0. Each mode 1 run summarises one month, newest first, and puts the result into the shared
 * bundle; its finish step broadcasts it and restarts the loader with the next index, until the
 * final ACTION_ACTIVITY_LIST_MONTHLY_SUMMARIES. Any other mode reloads the trip list and
 * broadcasts the overall summary.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.loader.content.Loader;

import app.broadcast.AndroidCompatHelper;
import app.core2.LoaderCallbacks;
import app.intent.Utils;
import app.sensor.ActivitySummary;
import app.sensor.Measurement;
import app.sensor.RecordSummary;

import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public final class SummaryLoader extends LoaderCallbacks {

    /**
     * 0 builds the month list, 1 summarises one month, and any other value gives the overall
     * summary.
     */
    public final int mode;
    public final TripManager manager;

    public SummaryLoader(TripManager manager, Context context, int i) {
        super(context);
        this.mode = i;
        this.manager = manager;
    }

    @Override
    public final Object loadData(Bundle bundle) {
        switch (mode) {
            case 0: {
                // File names hold UTC timestamps (see TripManager.buildFileName); the default-zone
                // calendar then sorts each trip into a local month.
                Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar calendar = Calendar.getInstance();
                // Cloned so that sorting does not reorder the store's shared array.
                String[] tripNames = TripFileStore.INSTANCE.tripNames.clone();
                Arrays.sort(tripNames);
                int yearAndMonth = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
                // Starting at the current month means that with no trips the minimum stays
                // current, and the list then holds just the previous month and the current one.
                int minYearAndMonth = yearAndMonth;
                int prevYearAndMonth = 0;
                for (String str : tripNames) {
                    calendar.setTimeInMillis(TripManager.parseTimestamp(str, calendarUTC));
                    int nextYearAndMonth = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
                    minYearAndMonth = Math.min(minYearAndMonth, nextYearAndMonth);
                    if (prevYearAndMonth != nextYearAndMonth) {
                        prevYearAndMonth = nextYearAndMonth;
                    }
                }
                // start one month before the earliest trip
                int currentYear = minYearAndMonth / 100;
                // Steps back one month, wrapping the year. For example, a minimum of Y * 100 + 1
                // becomes (Y - 1) * 100 + 12, and Y * 100 + 5 becomes Y * 100 + 4.
                int currentMonth = (minYearAndMonth % 100) - 1;
                if (currentMonth <= 0) {
                    currentYear--;
                    currentMonth = 12;
                }
                int startYearAndMonth = currentYear * 100 + currentMonth;
                int count = 0;
                // The first pass only counts, so the array filled by the identical second pass is
                // sized exactly. For example, from Y * 100 + 11 to (Y + 1) * 100 + 2 there are 4
                // months.
                for (int yearMonth = startYearAndMonth; yearMonth <= yearAndMonth; ) {
                    count++;
                    int y = yearMonth / 100;
                    // Month 13 rolls over to month 1 of the next year, so the values stay valid
                    // year * 100 + month encodings.
                    int m = (yearMonth % 100) + 1;
                    if (m > 12) {
                        y++;
                        m = 1;
                    }
                    yearMonth = y * 100 + m;
                }
                int[] yearsAndMonths = new int[count];
                int index = 0;
                for (int yearMonth = startYearAndMonth; yearMonth <= yearAndMonth; ) {
                    yearsAndMonths[index] = yearMonth;
                    index++;
                    int y = yearMonth / 100;
                    int m = (yearMonth % 100) + 1;
                    if (m > 12) {
                        y++;
                        m = 1;
                    }
                    yearMonth = y * 100 + m;
                }
                // Ascending, oldest month first; mode 1 reads the array from the end.
                return yearsAndMonths;
            }
            case 1: {
                // The bundle is the one built by onLoadFinished and passed along the chain, so it
                // must hold yearAndMonth and may hold index.
                int[] ints = bundle.getIntArray("yearAndMonth");
                int length = ints.length;
                int iNum = bundle.getInt("index", 0);
                // index counts from the newest month. With 4 months, index 0 reads ints[3] and
                // index 1 reads ints[2].
                int yearAndMonth2 = ints[length - iNum - 1];
                TripManager manager = this.manager;
                File filesDir = manager.context.getFilesDir();
                File folder = new File(Utils.appendFilePath(filesDir, new StringBuilder(), "/trips"));
                Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar calendarLocal = Calendar.getInstance();
                // Only that month's ".trp" files, judged on the local calendar.
                String[] files = folder.list(new MonthFileFilter(manager, calendarUTC, calendarLocal, yearAndMonth2));
                String[] strs = files;
                RecordSummary monthSummary = null;

                // A missing trip folder leaves monthSummary null, and null is what gets stored and
                // broadcast for that month.
                if (files != null) {
                    // dayNumbers drops only repeated days that sit next to each other, so the
                    // names must be sorted before it runs.
                    Arrays.sort(strs);
                    for (String str2 : strs) {
                    }
                    monthSummary = new RecordSummary();
                    monthSummary.trip = new Measurement();
                    monthSummary.summary = new Measurement();
                    // Day lists are built from the names alone, so a file that later fails to load
                    // still marks its day. Trip uses names whose flag character is not '1';
                    // summary uses those whose flag is '1'.
                    monthSummary.trip.payload = TripManager.dayNumbers(strs, calendarUTC, calendarLocal, false);
                    monthSummary.summary.payload = TripManager.dayNumbers(strs, calendarUTC, calendarLocal, true);

                    for (String filename : strs) {
                        FileInputStream stream = null;
                        ObjectInputStream obStream = null;
                        TripV3 trip = null;
                        try {
                            stream = new FileInputStream(new File(folder, filename));
                            obStream = new ObjectInputStream(stream);
                            Object obj = obStream.readObject();

                            if (obj instanceof TripV3) {
                                trip = (TripV3) obj;
                            }
                        } catch (IOException e0) {
                            e0.printStackTrace();
                        } catch (ClassNotFoundException e1) {
                            e1.printStackTrace();
                        }

                        if (obStream != null) {
                            try {
                                obStream.close();
                            } catch (IOException e4) {
                                e4.printStackTrace();
                            }
                        }

                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e5) {
                                e5.printStackTrace();
                            }
                        }

                        // trip stays null for unreadable files or other object types, so they add
                        // nothing to the totals.
                        if (trip != null) {
                            // negative altitudes count as zero
                            float altitude = 0.0F;
                            // mSummary picks which measurement gets the totals: measureA sums
                            // distance and measureB sums altitude. For example, altitudes 120 and
                            // -5 add 120.
                            if (trip.mSummary) {
                                Measurement summary = monthSummary.summary;
                                summary.measureA += trip.mDistance;
                                if (!(trip.mAltitude < 0.0F)) {
                                    altitude = trip.mAltitude;
                                }
                                summary.measureB += altitude;
                            } else {
                                Measurement tripMeasurement = monthSummary.trip;
                                tripMeasurement.measureA += trip.mDistance;
                                if (!(trip.mAltitude < 0.0F)) {
                                    altitude = trip.mAltitude;
                                }
                                tripMeasurement.measureB += altitude;
                            }
                        }
                    }
                }
                // The result goes back into the same bundle, so the finish step gets the month
                // list, the index and the summary together.
                bundle.putSerializable("monthlySummary", monthSummary);
                return bundle;
            }
            default:
                // Same job as ActivityLoader's mode 0, but run through this manager.
                this.manager.loadTripList();
                return TripFileStore.INSTANCE.computeSummary();
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        TripManager manager = this.manager;
        switch (mode) {
            case 0: {
                int[] ints = (int[]) obj;
                sendLoaderId(manager.loaderManager);
                Intent intent = new Intent("ACTION_PACKET_YEAR_AND_MONTH");
                intent.putExtra("yearAndMonth", ints);
                Context context = manager.context;
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
                // The chain starts at the newest month under id 1, the same id that
                // TripManager.refresh destroys to stop it.
                if (ints.length > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putIntArray("yearAndMonth", ints);
                    bundle.putInt("index", 0);
                    SummaryLoader summaryLoader = new SummaryLoader(manager, context, 1);
                    manager.loaderManager.restartLoader(1, bundle, summaryLoader);
                } else {
                    Intent intent0 = new Intent("ACTION_ACTIVITY_LIST_MONTHLY_SUMMARIES");
                    AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent0);
                }
                return;
            }
            case 1: {
                Bundle bundle = (Bundle) obj;
                sendLoaderId(manager.loaderManager);
                int[] ints = bundle.getIntArray("yearAndMonth");
                int index = bundle.getInt("index", 0);
                Intent intent0 = new Intent("ACTION_PACKET_MONTHLY_SUMMARY");
                Serializable serializable;
                // From API 33 the typed getSerializable is used. Older versions use the untyped
                // call, and anything it throws leaves the value null.
                if (Build.VERSION.SDK_INT >= 33) {
                    serializable = bundle.getSerializable("monthlySummary", RecordSummary.class);
                } else {
                    serializable = null;
                    try {
                        serializable = bundle.getSerializable("monthlySummary");
                    } catch (Throwable th0) {
                    }
                }
                intent0.putExtra("monthlySummary", serializable);
                Context context = manager.context;
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent0);
                // Reuses this loader and its bundle, so mode 1 repeats: 4 months run indexes 0 to
                // 3, then the list-done broadcast follows.
                int index0 = index + 1;
                if (index0 < ints.length) {
                    bundle.putInt("index", index0);
                    manager.loaderManager.restartLoader(1, bundle, this);
                } else {
                    Intent intent1 = new Intent("ACTION_ACTIVITY_LIST_MONTHLY_SUMMARIES");
                    AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent1);
                }
                return;
            }
            default: {
                ActivitySummary summary = (ActivitySummary) obj;
                sendLoaderId(manager.loaderManager);
                Intent intent0 = new Intent("ACTION_PACKET_ALL_ACTIVITY_SUMMARY");
                intent0.putExtra("allActivitySummary", summary);
                AndroidCompatHelper.getLocalBroadcaster(manager.context).sendBroadcast(intent0);
                return;
            }
        }
    }
}
