package com.fenmeno.cycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import app.core2.LocalReceiverManager;
import app.trip2.PushPreferences;
import app.trip2.RideState;
import com.fenmeno.cycling.type.FirmwareList;

import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J32: the firmware list from the download server raises the update notice only for a newer version. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareNoticeReceiverTest {

    static final int GPS100 = 0x80, GPS200 = 0x40;

    Application app;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PushPreferences.secondary.prefs = app.getSharedPreferences("push", 0);
        activity = Robolectric.buildActivity(MainActivity.class).get();
        RideState.INSTANCE.label = "1.2.9"; // the computer's current firmware
    }

    /** As ServiceCallbacks puts a latest.json entry: version -> {key: url}. */
    private static FirmwareList list(String version, int key, String url) {
        FirmwareList list = new FirmwareList();
        if (version != null) {
            TreeMap<Integer, String> files = new TreeMap<>();
            files.put(key, url);
            list.firmwareMap.put(version, files);
        }
        return list;
    }

    private void receive(int type, FirmwareList ap, FirmwareList nr) {
        Intent intent = new Intent("ACTION_PACKET_FIRMWARE_LIST");
        intent.putExtra("apList", (android.os.Parcelable) ap);
        intent.putExtra("nrList", (android.os.Parcelable) nr);
        new FirmwareNoticeReceiver(activity, new LocalReceiverManager(app, "fw"), type, "CC-1").onReceive(app, intent);
    }

    @Test
    public void newerVersionFillsTheNotice() {
        receive(GPS100, list(null, 1, null), list("1.3.0", 0, "https://fw.example/nr.zip"));
        assertEquals("CC-1", activity.trackState.label);
        assertEquals(GPS100, activity.trackState.index);
        assertEquals("1.3.0", activity.trackState.max.value);
        assertEquals("https://fw.example/nr.zip", activity.trackState.max.name);
    }

    @Test
    public void noNoticeForSameVersionOrGps200WithoutAppList() {
        receive(GPS100, list(null, 1, null), list("1.2.9", 0, "nr.zip"));
        assertNull(activity.trackState.label);
        receive(GPS200, list(null, 1, null), list("2.0.0", 0, "nr.zip"));
        assertNull(activity.trackState.label);
    }
}
