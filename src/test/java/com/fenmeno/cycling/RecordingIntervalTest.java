package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.broadcast.LoggerServiceStub;
import app.core2.ViewUtils;
import app.trip2.SettingsStore;
import app.ui.GeneralHomeView;
import app.ui.RecordingIntervalGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A recording interval chosen on the General page is stored and is the one LoggerService records with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class RecordingIntervalTest {

    @Test
    public void chosenIntervalIsStoredAndReachesTheLoggerService() throws Exception {
        MainActivity main = start();
        GeneralHomeView general = find(tapMenu(main, R.id.button_general).currentView, GeneralHomeView.class);
        assertTrue(general.findViewById(R.id.button_recording_interval).performClick());
        idle();
        RecordingIntervalGroup interval = (RecordingIntervalGroup) ViewUtils.getParentFlipper(general).getCurrentView();
        interval.findViewById(R.id.button_2_sec).performClick();
        idle();
        assertEquals(2, SettingsStore.INSTANCE.prefs.getInt("recording_interval", 1));
        assertEquals(2, ((LoggerServiceStub) main.serviceConnector.service).service.mState);
    }
}
