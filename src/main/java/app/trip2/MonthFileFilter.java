/*
 * Accepts trip file names (".trp") whose leading timestamp, parsed as UTC by
 * TripManager.parseTimestamp, falls within the given month on the local calendar. SummaryLoader
 * uses it to list one month's trips. Both calendars are mutated on every call, so an instance must
 * not be shared across threads.
 */
package app.trip2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;

public final class MonthFileFilter implements FilenameFilter {

    public final TripManager manager;
    public final Calendar utcCalendar;
    public final Calendar localCalendar;
    public final int yearMonth;

    public MonthFileFilter(TripManager manager, Calendar utcCalendar, Calendar localCalendar, int yearAndMonth) {
        this.manager = manager;
        this.utcCalendar = utcCalendar;
        this.localCalendar = localCalendar;
        this.yearMonth = yearAndMonth;
    }

    @Override
    public final boolean accept(File file, String str) {
        if (str.endsWith(".trp")) {
            long timeInMillis = TripManager.parseTimestamp(str, this.utcCalendar);
            Calendar localCalendar = this.localCalendar;
            localCalendar.setTimeInMillis(timeInMillis);
            // Same encoding as SummaryLoader: year * 100 + month, where Calendar.MONTH is
            // zero-based. For example, month index 11 of year Y gives Y * 100 + 12.
            if (localCalendar.get(Calendar.YEAR) * 100 + localCalendar.get(Calendar.MONTH) + 1 == this.yearMonth) {
                return true;
            }
        }
        return false;
    }
}
