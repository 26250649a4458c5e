package app.trip2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import app.ble.BackgroundTask;
import app.cycling.callback.BackgroundLoader;

import com.fenmeno.cycling.NoticeActivity;
import com.fenmeno.cycling.service.MyGcmListenerService;
import com.fenmeno.cycling.type.Notice;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J8 vendor notices: a push message saved by MyGcmListenerService's task, the unread count of
 * NoticeLoader, and NoticeActivity's load (BackgroundLoader kind 0) marking them read through the
 * etc/power tag file (ActionDispatcher.writeTags / parseTags).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeUnreadCountTest {

    private Context context;
    private MyGcmListenerService service;
    private TripRepository repository;
    private File notices;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MainActivity creates these at start.
        notices = new File(context.getFilesDir(), "notices");
        notices.mkdirs();
        new File(context.getFilesDir(), "etc").mkdirs();
        service = Robolectric.buildService(MyGcmListenerService.class).get();
        repository = new TripRepository(context, null, null, null);
        repository.context3 = context;
    }

    private void push(String title, long date) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", "message of " + title);
        data.putString("date", String.valueOf(date));
        new BackgroundTask(service, data, title, 4).run();
    }

    private int unread() {
        return (Integer) new NoticeLoader(repository, context, 1).loadData(null);
    }

    @Test
    public void noticesAreUnreadUntilTheNoticePageLoadsThem() {
        push("first", 1000L);
        push("second", 2000L);
        assertEquals(2, unread());

        NoticeActivity page = Robolectric.buildActivity(NoticeActivity.class).get();
        @SuppressWarnings("unchecked")
        ArrayList<Notice> shown = (ArrayList<Notice>) new BackgroundLoader(page, context, null, 0).loadData(null);
        assertEquals(2, shown.size());
        // Newest first.
        assertEquals("second", shown.get(0).title);
        assertEquals(0, unread());

        push("third", 3000L);
        assertEquals(1, unread());
    }

    @Test
    public void onlyTheThirtyNewestNoticesAreKept() {
        for (int i = 1; i <= 31; i++) {
            push("n" + i, i);
        }
        assertEquals(30, notices.list().length);
        assertEquals(false, new File(notices, "000000001").exists());
        assertEquals(true, new File(notices, "000000031").exists());
    }
}
