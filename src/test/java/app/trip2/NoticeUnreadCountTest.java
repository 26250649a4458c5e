package app.trip2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import app.ble.BackgroundTask;

import com.fenmeno.cycling.service.MyGcmListenerService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Vendor notices: MyGcmListenerService's task keeps the thirty newest (the job itself: NoticesTest). */
@RunWith(RobolectricTestRunner.class)
public class NoticeUnreadCountTest {

    private Context context;
    private MyGcmListenerService service;
    private File notices;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MainActivity creates these at start.
        notices = new File(context.getFilesDir(), "notices");
        notices.mkdirs();
        new File(context.getFilesDir(), "etc").mkdirs();
        service = Robolectric.buildService(MyGcmListenerService.class).get();
    }

    private void push(String title, long date) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", "message of " + title);
        data.putString("date", String.valueOf(date));
        new BackgroundTask(service, data, title, 4).run();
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
