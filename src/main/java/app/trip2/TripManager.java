/*
 * Controller for the trip screens. It writes trip file names from UTC timestamps and parses them
 * back, and it turns sorted names into day-of-month lists. It starts loaders on its loader
 * manager: id 1 for the month-summary chain, id 4 for a single trip and id 6 for the overall
 * summary. Storage calls are forwarded to TripFileStore.INSTANCE. Of the setting-channel methods,
 * only sendClear and requestStatus act, by forwarding to SettingSender.instance; the other
 * listener and channel methods are empty. Month loading is deferred: requestReload sets a flag
 * that the next refresh consumes.
 */
package app.trip2;

import android.content.Context;

import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;
import app.compat.LoaderManagerDelegate;
import app.cycling.callback.BackgroundLoader;
import app.intent.Utils;
import app.sensor.DeviceSettings;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TripManager extends BaseController implements SettingsReader, TransferListener, PathSelectionListener, TripStore,
        ConnectionListener, SettingChannel {

    public static final int DEFAULT_FLAG = 0;

    public Context context;
    public LoaderManagerDelegate loaderManager;
    public UploaderServiceConnection settingsStore;
    public SensorStore deviceLink;
    public ActivityHolder recorder;
    /**
     * Set by requestReload and cleared by refresh when it starts the month loader.
     */
    public boolean reloadRequested;

    // distinct days of month of the named trips, filtered by the summary flag in the file name
    public static byte[] dayNumbers(String[] names, Calendar calendar, Calendar localCalendar, boolean summary) {
        // The first pass counts and the second fills, so the byte array is sized exactly.
        int count = 0;
        int lastDay = 0;
        for (String name : names) {
            // names are bare file names: the 14 digits of the timestamp, then the flag character
            // at index 14 that buildFileName writes. A name shorter than 15 characters throws.
            if ("1".equals(name.substring(14, 15)) == summary) {
                localCalendar.setTimeInMillis(parseTimestamp(name, calendar));
                int day = localCalendar.get(Calendar.DAY_OF_MONTH);
                // Only a change from the previous kept day counts, and lastDay starts at 0, which
                // is never a day of the month. Sorted names on days 3, 3, 5 give [3, 5]; unsorted
                // names on days 3, 5, 3 would give [3, 5, 3].
                if (lastDay != day) {
                    count++;
                    lastDay = day;
                }
            }
        }
        byte[] days = new byte[count];
        int previousDay = 0;
        int index = 0;
        for (String name : names) {
            if ("1".equals(name.substring(14, 15)) == summary) {
                localCalendar.setTimeInMillis(parseTimestamp(name, calendar));
                int day = localCalendar.get(Calendar.DAY_OF_MONTH);
                if (previousDay != day) {
                    // Days run from 1 to 31, so they fit in a byte.
                    days[index] = (byte) day;
                    index++;
                    previousDay = day;
                }
            }
        }
        return days;
    }

    /**
     * Sets the year, month (made zero-based), day, hour, minute and second from the first 14
     * digits of name in the calendar's own zone; non-digits throw NumberFormatException.
     */
    public static long parseTimestamp(String name, Calendar calendar) {
        calendar.set(Calendar.YEAR, Integer.parseInt(name.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(name.substring(4, 6)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(name.substring(6, 8)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(name.substring(8, 10)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(name.substring(10, 12)));
        calendar.set(Calendar.SECOND, Integer.parseInt(name.substring(12, 14)));
        long timestamp = calendar.getTimeInMillis();
        // The milliseconds field is never set, so it keeps whatever the calendar already held;
        // cutting to a whole second keeps equal names equal.
        return timestamp - (timestamp % 1000);
    }

    public TripManager(Context context1, LoaderManagerDelegate loaderManager0, ServiceBinding serviceBinding, SensorStore deviceLink) {
        super(context1, loaderManager0, serviceBinding, deviceLink);

        this.deviceLink = deviceLink;
        context = context1;
        this.loaderManager = loaderManager0;
    }

    @Override
    public final String buildFileName(long timestamp, char c, boolean z, FileKind formatKind) {
        String str;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder();
        sb.append("/trips/");
        sb.append(String.format(Locale.US, "%4d%02d%02d%02d%02d%02d", year, month + 1, dayOfMonth, hour, minute, second));
        // A non-zero c takes the place of the 0/1 summary flag, so it becomes the character that
        // dayNumbers later compares with "1".
        if (c != 0) {
            sb.append(c);
        } else {
            sb.append(z ? "1" : "0");
        }
        str = sb.toString();
        // Trip gives ".trp", Track gives ".trk" and Thumbnail gives ".png"; any other kind gets no
        // extension.
        if (FileKind.Trip == formatKind) {
            return Utils.concat2(str, ".trp");
        }
        if (FileKind.Track == formatKind) {
            return Utils.concat2(str, ".trk");
        }
        if (FileKind.Thumbnail == formatKind) {
            return Utils.concat2(str, ".png");
        }
        return str;
    }

    @Override
    public final String getTrackName(String name) {
        return null;
    }

    @Override
    public final void saveTrip(TripV3 trip) {
        TripFileStore.INSTANCE.saveTrip(trip);
    }

    @Override
    public final void deleteTrips(String name) {
        TripFileStore.INSTANCE.deleteTrips(name);
    }

    @Override
    public final void refresh() {
        LoaderManagerDelegate loaderManager = this.loaderManager;
        // Stops the month-summary chain (id 1) and single-trip loading (id 4), reads the names of
        // the trips on disk for the list that is built next, and loads the months if asked.
        loaderManager.destroyLoader(1);
        loaderManager.destroyLoader(4);
        loadTripList();
        if (this.reloadRequested) {
            this.reloadRequested = false;
            loadYearAndMonths();
        }
    }

    /**
     * The months are loaded by the next refresh, the shown page's first layout (LayoutListener), so
     * that its stop of the loaders doesn't cut the month chain short.
     */
    public final void requestReload() {
        this.reloadRequested = true;
    }

    @Override
    public final String getTripFileName(TripV3 trip) {
        return TripFileStore.INSTANCE.getTripFileName(trip);
    }

    @Override
    public final void loadTripList() {
        TripFileStore.INSTANCE.loadTripList();
    }

    @Override
    public final String[] listTempFiles(String str, boolean z) {
        // Returns null, unlike TripDelegate's version, which asks the store.
        return null;
    }

    @Override
    public final void clearCache(String str) {
    }

    @Override
    public final String getTripPath(String file) {
        return TripFileStore.INSTANCE.getTripPath(file);
    }

    @Override
    public final DeviceSettings getStatistics(String str) {
        return null;
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
    }

    @Override
    public final void onPathSelected(String filePath) {
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void sendReset() {
    }

    @Override
    public final void sendIdentifier(int i, String str) {
    }

    @Override
    public final void sendComputerSetting(ComputerSetting wireComputerSetting) {
    }

    @Override
    public final void sendExternalDisplay(ExternalDisplaySetting externalDisplaySetting) {
    }

    @Override
    public final void sendComputerSetting2(ComputerSetting2 computerSetting2) {
    }

    @Override
    public final void sendWaypoints(Waypoints wireWaypoints) {
    }

    @Override
    public final void sendScreen(ScreenSetting screenSetting) {
    }

    @Override
    public final void sendClear() {
        // Forwarded to the shared SettingSender, like requestStatus.
        SettingSender.instance.sendClear();
    }

    @Override
    public final void sendLapScreen(LapScreenSetting lapScreenSetting) {
    }

    public final void sendMode(int mode) {
    }

    @Override
    public final void requestRefresh() {
    }

    @Override
    public final void requestSettings() {
    }

    @Override
    public final void sendAccounts(ArrayList arrayList) {
    }

    @Override
    public final void requestCapabilities() {
    }

    @Override
    public final void requestStatus() {
        SettingSender.instance.requestStatus();
    }

    public final void requestUpdate() {
    }

    public final void requestSync() {
    }

    public final void requestActivitySummary() {
        // Mode 2 takes SummaryLoader's default branch: reload the list and broadcast the overall
        // summary under id 6.
        SummaryLoader summaryLoader = new SummaryLoader(this, context, 2);
        loaderManager.restartLoader(6, null, summaryLoader);
    }

    public final void loadTrip(String name) {
        // Uses id 4, which refresh destroys along with the month chain.
        BackgroundLoader backgroundLoader = new BackgroundLoader(this, context, name, 1);
        loaderManager.restartLoader(4, null, backgroundLoader);
    }

    public final void loadYearAndMonths() {
        // restartLoader on id 1 replaces any month chain still running, so the months are listed
        // afresh from mode 0.
        SummaryLoader summaryLoader = new SummaryLoader(this, context, 0);
        loaderManager.restartLoader(1, null, summaryLoader);
    }
}
