package app.trip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J28: the destinations saved on the navigation page become the waypoints written to a GPS200. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsWaypointsTest {

    @Before
    public void setUp() {
        SettingsStore.INSTANCE.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("general", 0);
    }

    private static Destination destination(double lat, double lon, String label, String name) {
        Destination d = new Destination();
        d.latitude = lat;
        d.longitude = lon;
        d.label = label;
        d.name = name;
        return d;
    }

    /** As NavigationRouteView saves the list for a GPS200. */
    private static void save(ArrayList<Destination> list) {
        SettingsStore.INSTANCE.prefs.edit().putStringSet("destination_for_gps200", SettingsStore.toStringSet(list)).commit();
    }

    @Test
    public void savedDestinationsBecomeWaypointsInTheirOrder() {
        ArrayList<Destination> list = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            list.add(destination(35.0 + i * 0.01, 135.5 - i * 0.01, "P" + i, null));
        save(list);

        Waypoints waypoints = DeviceSettings.buildWaypoints();

        assertEquals(5, waypoints.count);
        for (int i = 0; i < 5; i++) {
            assertEquals((int) ((35.0 + i * 0.01) * 1e7), waypoints.waypoints[i].latitude);
            assertEquals((int) ((135.5 - i * 0.01) * 1e7), waypoints.waypoints[i].longitude);
        }
    }

    @Test
    public void storedDestinationKeepsItsTextsAndDropsEmptyOnes() {
        ArrayList<Destination> list = new ArrayList<>();
        list.add(destination(34.9858, 135.7588, "京都駅", ""));
        save(list);

        Destination back = (Destination) SettingsStore.INSTANCE.getDestinations().get(0);
        assertEquals("京都駅", back.label);
        assertNull(back.name);
        assertEquals(135.7588, back.longitude, 0);
    }
}
