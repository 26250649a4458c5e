package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePagesTest.texts;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenmeno.cycling.service.MyGcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import app.core2.ViewUtils;
import app.ui.NoticeItemView2;
import app.ui.NoticeListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J7: a pushed notice is stored, listed on the Notices page and shown in full. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class NoticeTextTest {

    @Test
    public void pushedNoticeTextShowsInTheListAndTheDetail() throws Exception {
        MainActivity main = start();
        Bundle push = new Bundle();
        push.putString("from", "/topics/notices");
        push.putString("message", "Ten percent off\nuntil Sunday");
        MyGcmListenerService messaging = Robolectric.buildService(MyGcmListenerService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage(push));
        File stored = new File(main.getFilesDir(), "notices");
        for (int i = 0; i < 50 && (stored.list() == null || stored.list().length == 0); i++) Thread.sleep(100);

        tapMenu(main, R.id.button_notices);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, opened).setup().get();
        idle();
        NoticeListView page = find(notices.getWindow().getDecorView(), NoticeListView.class);
        ListView list = page.noticeList;
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row, new ArrayList<String>()).toString(), texts(row, new ArrayList<String>()).contains("Ten percent off"));
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        idle();
        NoticeItemView2 detail = find(ViewUtils.getParentFlipper(page), NoticeItemView2.class);
        assertTrue(texts(detail, new ArrayList<String>()).contains("Ten percent off\nuntil Sunday"));
    }
}
