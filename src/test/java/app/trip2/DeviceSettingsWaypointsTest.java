package app.trip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmeno.cycling.type.Destination;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A destination saved on the navigation page keeps its texts (ComputerPagesTest sends the chosen ones to the computer from the start). */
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
