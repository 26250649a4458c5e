package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.ui.NoticeItemView;
import app.ui.NoticeItemView2;

import com.fenmeno.cycling.service.PublishingIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import push.PushService;
import standin.WebStandIn;

/** Push registration, notices from the push service, publishing, and the crash log, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class,
        MainActivityStartTest.MapsModuleOnPhone.class, PushService.class})
public class NoticesTest {

    /** Runs the main thread until the condition holds (the app's worker threads go on meanwhile). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
    }

    /** The push token that the app got at its start. */
    static String token() throws InterruptedException {
        await(() -> FirebaseInstanceId.getInstance().getToken() != null);
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** The user taps Notices in the side menu: the notice screen as the app starts it. */
    static NoticeActivity openNotices(MainActivity main) {
        tapMenu(main, R.id.button_notices);
        Intent notices = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NoticeActivity page = Robolectric.buildActivity(NoticeActivity.class, notices).setup().get();
        idle();
        return page;
    }

    @Test
    public void pushedNoticesAreListedNewestFirstAndShowTitleTextAndDate() throws Exception {
        MainActivity main = start();
        String token = token();
        File notices = new File(main.getFilesDir(), "notices");
        PushService.deliver(token, Map.of("title", "Sale", "message", "Details\nof the sale", "date", "1700000000000"));
        await(() -> notices.list().length == 1);
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getNotification(0) != null);
        assertEquals("the notice's notification carries the app's name", main.getString(R.string.app_name),
                String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        PushService.deliver(token, Map.of("message", "Text only"));
        await(() -> notices.list().length == 2);
        PushService.deliver(token, Map.of());
        idle();
        TextView menuEntry = main.sideMenuView.findViewById(R.id.button_notices);
        assertNotNull("the badge shows", menuEntry.getCompoundDrawables()[0]);

        NoticeActivity page = openNotices(main);
        ListView list = page.noticeView.noticeList;
        await(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        assertNull("newest first", ((com.fenmeno.cycling.type.Notice) list.getItemAtPosition(0)).title);
        assertEquals("a notice without a title shows its text", "Text only",
                ((NoticeItemView) list.getAdapter().getView(0, null, list)).titleView.getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        NoticeItemView2 detail = find(page.flipper, NoticeItemView2.class);
        assertEquals(AndroidCompatHelper.formatDate(main, 1700000000000L), detail.dateText.getText().toString());
        assertEquals("Sale", detail.titleText.getText().toString());
        assertEquals("Details\nof the sale", detail.bodyText.getText().toString());
        assertNull("read: the badge is gone", menuEntry.getCompoundDrawables()[0]);
    }

    @Test
    public void theAppRegistersItsTokenAndSubscribesToItsTopic() throws Exception {
        WebStandIn.start();
        MainActivity main = start();
        SharedPreferences registration = main.getSharedPreferences("registration", 0);
        await(() -> registration.getString("topic_arn", null) != null);
        assertTrue(registration.getString("topic_arn", "").startsWith("arn:aws:sns:us-west-2:000000000000:android_en:"));
    }

    @Test
    public void aPublishedMessageReachesTheNotices() throws Exception {
        WebStandIn.start();
        MainActivity main = start();
        await(() -> main.getSharedPreferences("registration", 0).getString("topic_arn", null) != null);
        Intent publish = new Intent(main, PublishingIntentService.class).putExtra("topic", "android_en")
                .putExtra("date", 1700000000000L).putExtra("title", "Ride day").putExtra("message", "Meet at nine");
        Robolectric.buildService(PublishingIntentService.class, publish).create().startCommand(0, 1);
        File notices = new File(main.getFilesDir(), "notices");
        await(() -> notices.list().length >= 1);
        Thread.sleep(1000);
        idle();
        assertEquals("the message shows once", 1, notices.list().length);
        NoticeActivity page = openNotices(main);
        ListView list = page.noticeView.noticeList;
        await(() -> list.getCount() == 1);
        NoticeItemView row = (NoticeItemView) list.getAdapter().getView(0, null, list);
        assertEquals(AndroidCompatHelper.formatDate(main, 1700000000000L), row.dateView.getText().toString());
        assertEquals("Ride day", row.titleView.getText().toString());
    }

    @Test
    public void aCrashAfterMainActivityStartsAgainIsLoggedOnceAndHandedOn() throws Exception {
        List<Throwable> system = new ArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> system.add(throwable));
        MainActivity main = start();
        // closing Notices brings MainActivity up again
        NoticeActivity page = openNotices(main);
        page.findViewById(R.id.button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, back).setup();
        idle();

        IllegalStateException crash = new IllegalStateException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(host);
        assertEquals(List.of(crash), system);
        String[] logs = new File(app.getFilesDir(), "errors").list();
        assertEquals(1, logs.length);
    }
}
