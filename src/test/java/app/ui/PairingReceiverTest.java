package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.trip2.DeviceSettingsManager;
import app.trip2.SettingsStore;
import app.trip2.SpinnerAnimator;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paired sensor is stored in prefs "bluetooth_smart" and shows in the paired list. */
@RunWith(RobolectricTestRunner.class)
public class PairingReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Intent paired(String address, String sensor) {
        Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_PAIRED");
        intent.putExtra("address", address);
        intent.putExtra("device", "HRM");
        intent.putExtra("sensor", sensor);
        intent.putExtra("services", 1);
        return intent;
    }

    @Test
    public void pairedSensorsGetFreeSlotsAndRepairingReplaces() {
        SensorStore2 store = SensorStore2.INSTANCE;
        // the stores MainActivity.onCreate opens
        SettingsStore.INSTANCE.prefs = context.getSharedPreferences("general", 0);
        store.prefs = context.getSharedPreferences("bluetooth_smart", 0);
        // MainInitTask loads the shared spinner before any page is built.
        SpinnerAnimator.INSTANCE.drawable = context.getDrawable(R.drawable.progress);
        // As MenuClickListener(11) builds the Device page.
        SensorStore preferences = new SensorStore();
        DeviceSettingsManager model = new DeviceSettingsManager(context, null, null, preferences);
        model.settingStore = preferences;
        DeviceView view = new DeviceView(context, null, model);
        // The receiver DeviceView registers for ACTION_BLUETOOTH_SMART_DEVICE_PAIRED.
        PairingReceiver receiver = new PairingReceiver(view, 1);

        receiver.onReceive(context, paired("00:11:22:33:44:55", "HR"));
        receiver.onReceive(context, paired("00:11:22:33:44:66", "HR"));
        receiver.onReceive(context, paired("00:11:22:33:44:55", "HR")); // paired again

        store.refresh();
        assertEquals(2, store.sensors.size());
        assertEquals(2, store.accessorySensors.size());
        for (Object o : store.sensors) {
            Sensor s = (Sensor) o;
            assertEquals(5, s.identity.quadByteB); // HR
            assertEquals(2096, s.battery);         // wheel default for a speed-type service
        }
        // re-pairing frees the first slot and takes it again; the next sensor gets slot 3
        assertEquals("HR-A1", store.getDeviceName("00:11:22:33:44:55"));
        assertEquals("HR-A2", store.getDeviceName("00:11:22:33:44:66"));
        assertEquals("HR-A3", SensorStore2.formatSensorId(store.createSensor("00:11:22:33:44:77", "HR", 0, 0, 1, 0)));
    }
}
