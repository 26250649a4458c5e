package app.cycling.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import app.sensor.CurrentTripData;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.service.LoggerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display unit counts the altitude down to the target altitude set in the app. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventReceiverTest {

    @Test
    public void displayShowsTheClimbLeftToTheTargetAltitude() {
        SettingsStore settings = SettingsStore.INSTANCE;
        settings.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("general", 0);
        settings.prefs.edit().putBoolean("target_altitude_availability", true).putInt("target_altitude", 1200).commit();
        LoggerService service = Robolectric.buildService(LoggerService.class).get();
        CyclingComputer computer = new CyclingComputer(service, Looper.getMainLooper());
        computer.targetAltitude = settings.getTargetAltitude(); // as LoggerServiceStub.setTargetAltitude hands it on

        CurrentTripData values = new CurrentTripData();
        values.altitude = 850f;
        values.tripDistance = Float.NaN;
        Intent intent = new Intent("ACTION_PACKET_CURRENT_VALUES");
        intent.putExtra("currentValues", values);
        new ServiceEventReceiver(computer, 0).onReceive(service, intent);

        assertEquals(850, computer.packetState.altitude);
        assertEquals(350, computer.packetState.altitudeToTarget);
    }
}
