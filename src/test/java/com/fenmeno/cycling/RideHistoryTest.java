package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.AutoPauseDialog;
import app.record.RecordReader;
import app.sensor.DeviceSettings;
import app.sensor.PacketSnapshot;
import app.trip2.TripRepository;
import app.ui.ActivitySummaryView;
import app.ui.DeleteActivityItem;
import app.ui.FileListView;
import app.ui.SideMenuView;
import app.ui.SummaryView;
import app.ui.TimelineListView;
import app.ui.TripDetailView;
import app.ui.TripItemView;
import app.ui.TripSummaryView;

import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.widget.CalendarGrid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ride history pages from the app's start, with four rides saved as the Save page
 * saves them (two this month, one the month before, one a year earlier).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class RideHistoryTest {

    /** {months back, day, km, minutes, climb m}, newest first as the list shows them. */
    static final int[][] RIDES = {{0, 2, 25, 60, 100}, {0, 1, 40, 90, 300}, {1, 10, 60, 150, 800}, {12, 3, 30, 80, 200}};

    /**
     * A finished recording in files/temp (the recorder's track with the clock's times, and its
     * .tad summary), saved to files/trips by the Save page's code (ActivityController.saveTrack).
     */
    static void saveRide(Context context, int[] ride) throws Exception {
        TripRepository trips = new TripRepository(context, null, null, null);
        trips.context3 = context;
        File temp = new File(context.getFilesDir(), "temp");
        temp.mkdirs();
        RecordReader track = new RecordReader();
        track.bufferedOutput = new BufferedOutputStream(new FileOutputStream(new File(temp, "00.trk")));
        PacketSnapshot sample = new PacketSnapshot();
        long start = startOf(ride).getTimeInMillis();
        sample.time = start;
        track.fill(sample, 0);
        sample.time += ride[3] * 60000L;
        sample.distance = ride[2] * 1000f;
        track.fill(sample, 0);
        track.bufferedOutput.close();
        DeviceSettings stats = new DeviceSettings();
        stats.stampA = start;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(temp, "00.tad")))) {
            out.writeObject(stats);
        }
        Appendix appendix = new Appendix();
        appendix.name = "Ride " + ride[1];
        appendix.distance = ride[2] * 1000f;
        appendix.elapsedTime = ride[3] * 60000L;
        appendix.altitude = ride[4];
        String trackPath = trips.getTrackName("00.trk");
        String baseName = TripRepository.fileNameFor(stats.stampA);
        trips.saveTripWithSummary(trackPath, baseName, stats.stampA, 0, appendix);
        trips.moveTripFile(trackPath, baseName + ".trk");
    }

    /** Each test's app gets its own broadcaster (the library keeps one for the whole JVM, with the pages of the test before). */
    @Before
    public void newBroadcaster() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static Calendar startOf(int[] ride) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -ride[0]);
        start.set(Calendar.DAY_OF_MONTH, ride[1]);
        start.set(Calendar.HOUR_OF_DAY, 9);
        return start;
    }

    static MainActivity startWithRides() throws Exception {
        for (int[] ride : RIDES) {
            saveRide(RuntimeEnvironment.getApplication(), ride);
        }
        return start();
    }

    /** Draws the screen and runs the looper until the condition holds (loaders run on their own threads). */
    static void waitFor(MainActivity main, BooleanSupplier condition) throws Exception {
        View screen = main.getWindow().getDecorView();
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the menu entry, then the menu button that closes the menu over the page, which then loads (with list pages on screen, the entry closes it itself). */
    static SideMenuView openPage(MainActivity main, int id) throws Exception {
        SideMenuView menu = tapMenu(main, id);
        if (menu.slideView.opened) main.functionView.getButton().performClick();
        waitFor(main, () -> !menu.slideView.opened && !menu.slideView.animating
                && AutoPauseDialog.find(main, main.getFragmentManagerDelegate()) == null);
        return menu;
    }

    static List<TripItemView> rows(TimelineListView list) {
        List<TripItemView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TripItemView) {
                rows.add((TripItemView) list.getChildAt(i));
            }
        }
        return rows;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the Activity list from the side menu and waits for its rows. */
    static SideMenuView openList(MainActivity main) throws Exception {
        SideMenuView menu = openPage(main, R.id.button_activity_list);
        waitFor(main, () -> rows(find(menu.currentView, FileListView.class)).size() == RIDES.length);
        return menu;
    }

    @Test
    public void listGraphAndCalendarShowTheSavedRides() throws Exception {
        MainActivity main = startWithRides();
        SideMenuView menu = openList(main);
        List<TripItemView> rows = rows(find(menu.currentView, FileListView.class));
        for (int i = 0; i < RIDES.length; i++) {
            assertEquals("Ride " + RIDES[i][1], rows.get(i).getTrip().mName);
            assertEquals(RIDES[i][2] + ".00km", text(rows.get(i), R.id.text_distance));
        }
        // graph: the axes run to the biggest month, 65 km and 800 m
        main.functionView.getRadioGroup().check(R.id.button_graph);
        SummaryView graph = find(menu.currentView, SummaryView.class);
        waitFor(main, () -> graph.isShown());
        assertEquals("65", text(graph, R.id.text_distance5));
        assertEquals("13", text(graph, R.id.text_distance1));
        assertEquals("800", text(graph, R.id.text_altitude5));
        // calendar: this month's page shows its two rides' sums once each, and below them the
        // weekday names and the days whole on the screen, the two ride days alone enabled
        main.functionView.getRadioGroup().check(R.id.button_calendar);
        waitFor(main, () -> find(menu.currentView, CalendarGrid.class) != null);
        CalendarGrid grid = find(menu.currentView, CalendarGrid.class);
        waitFor(main, () -> grid.getHeight() > 0);
        View month = (View) grid.getParent();
        assertTrue(text(month, R.id.text_year_month).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(text(month, R.id.text_total_distance).contains("65.00"));
        assertTrue(text(month, R.id.text_altitude_gain).contains("400"));
        ArrayList<View> labelled = new ArrayList<>();
        month.findViewsWithText(labelled, main.getString(R.string.distance), View.FIND_VIEWS_WITH_TEXT);
        month.findViewsWithText(labelled, main.getString(R.string.altitude_gain), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, labelled.size());
        assertEquals(1, ((TextView) month.findViewById(R.id.text_altitude_gain)).getLineCount());
        List<String> enabled = new ArrayList<>();
        List<Object> lines = new ArrayList<Object>(grid.rows);
        lines.add(0, grid.header);
        for (Object row : lines) {
            for (int i = 0; i < 7; i++) {
                TextView cell = (TextView) ((ViewGroup) row).getChildAt(i);
                Rect shown = new Rect();
                assertTrue(cell.getText() + " whole", cell.getGlobalVisibleRect(shown) && shown.height() == cell.getHeight()
                        && cell.getHeight() >= cell.getLineHeight() && cell.getWidth() >= cell.getPaint().measureText(cell.getText().toString()));
                if (row != grid.header && cell.isEnabled()) {
                    enabled.add(cell.getText().toString().trim());
                }
            }
        }
        assertEquals(List.of("1", "2"), enabled);
    }

    @Test
    public void detailShowsTheRidesValues() throws Exception {
        MainActivity main = startWithRides();
        SideMenuView menu = openList(main);
        FileListView list = find(menu.currentView, FileListView.class);
        TripItemView row = rows(list).get(1);
        list.performItemClick(row, list.getPositionForView(row), 0);
        waitFor(main, () -> find(menu.currentView, TripSummaryView.class) != null);
        TripSummaryView summary = find(menu.currentView, TripSummaryView.class);
        assertEquals("1:30'00\"", text(summary, R.id.text_trip_time));
        assertEquals("1:30'00\"", text(summary, R.id.text_elapsed_time));
        assertTrue(text(summary, R.id.text_trip_distance).contains("40.00"));
        assertTrue(text(summary, R.id.text_ascending_altitude).contains("300"));
        // rename: the title, Save, then Back to the list
        main.functionView.getTextView().performClick();
        find(menu.currentView, TripDetailView.class).titleEditView.getEditText().setText("Lakeside");
        main.operationPanel.getRightButton().performClick();
        main.functionView.getButton().performClick();
        waitFor(main, () -> list.isShown() && text(rows(list).get(1), R.id.text_name).startsWith("Lake"));
    }

    @Test
    public void deleteRemovesTheCheckedRidesAndTheirTotals() throws Exception {
        MainActivity main = startWithRides();
        SideMenuView menu = openList(main);
        File trips = new File(main.getFilesDir(), "trips");
        List<TripItemView> rows = rows(find(menu.currentView, FileListView.class));
        String[] names = {rows.get(0).getFileName().substring(0, 15), rows.get(2).getFileName().substring(0, 15)};
        main.operationPanel.getRightButton().performClick();
        waitFor(main, () -> find(menu.currentView, DeleteActivityItem.class) != null
                && rows(find(menu.currentView, DeleteActivityItem.class)).size() == RIDES.length);
        DeleteActivityItem delete = find(menu.currentView, DeleteActivityItem.class);
        rows(delete).get(0).checkBox.performClick();
        rows(delete).get(2).checkBox.performClick();
        idle();
        main.operationPanel.getRightButton().performClick();
        idle();
        // a second tap's dialog replaces the first, whose dismissal answers only the first tap
        main.operationPanel.getRightButton().performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main, () -> rows(find(menu.currentView, FileListView.class)).size() == 2);
        for (String name : names) {
            assertFalse(new File(trips, name + ".trp").exists());
            assertFalse(new File(trips, name + ".trk").exists());
        }
        assertEquals(4, trips.list().length);
        assertEquals(RIDES[1][2] + ".00km", text(rows(find(menu.currentView, FileListView.class)).get(0), R.id.text_distance));
        // the totals page counts the two rides left
        ActivitySummaryView totals = find(openPage(main, R.id.button_all_activity).currentView, ActivitySummaryView.class);
        assertEquals("2", text(totals, R.id.text_total_activity));
        assertEquals("70 km", text(totals, R.id.text_total_distance));
        assertEquals("40 km", text(totals, R.id.text_biggest_ride));
    }

    @Test
    public void allActivitiesPageSumsTheRides() throws Exception {
        // a damaged ride file beside the rides, as an interrupted save leaves, is left out of the sums
        for (int[] ride : RIDES) {
            saveRide(RuntimeEnvironment.getApplication(), ride);
        }
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "trips/20240320103000.trp").toPath(), new byte[] {1, 2, 3});
        MainActivity main = start();
        SideMenuView menu = openPage(main, R.id.button_all_activity);
        ActivitySummaryView totals = find(menu.currentView, ActivitySummaryView.class);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int yearRides = 0;
        for (int[] ride : RIDES) {
            yearRides += startOf(ride).get(Calendar.YEAR) == thisYear ? 1 : 0;
        }
        assertEquals("4", text(totals, R.id.text_total_activity));
        assertEquals("155 km", text(totals, R.id.text_total_distance));
        assertEquals("6 hr", text(totals, R.id.text_total_time));
        assertEquals("1,400 m", text(totals, R.id.text_total_altitude_gain));
        assertEquals(String.valueOf(yearRides), text(totals, R.id.text_year_activity));
        assertEquals("60 km", text(totals, R.id.text_biggest_ride));
        assertEquals("800 m", text(totals, R.id.text_biggest_ascending_altitude));
        assertNull(AutoPauseDialog.find(main, main.getFragmentManagerDelegate()));
    }
}
