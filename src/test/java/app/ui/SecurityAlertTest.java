package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.LoggerServiceStub;
import app.broadcast.ServiceBinding;
import app.broadcast.ServiceCallbacks;
import app.cycling.callback.MainInitTask;
import app.trip2.DeviceController;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J42 anti-theft alert: the security switches (SecuritySwitchListener) reach the logger service
 * through the binder, and a bonded sensor that moves then raises ACTION_SECURITY_ALERT
 * (ServiceCallbacks.sendSecurityAlert).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityAlertTest {

    private LoggerService service;
    private SecuritySettingsView page;
    private final List<Intent> alerts = new ArrayList<>();

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        SettingsStore.INSTANCE.activity = activity;
        SettingsStore.INSTANCE.prefs = activity.getSharedPreferences("general", 0);
        service = Robolectric.buildService(LoggerService.class).get();
        LoggerServiceStub stub = new LoggerServiceStub();
        stub.attachInterface(stub, "com.fenmeno.cycling.service.ILoggerService");
        stub.service = service;
        ServiceBinding binding = new ServiceBinding(activity);
        binding.onConnected = new MainInitTask(activity, 1);
        binding.service = stub;
        page = new SecuritySettingsView(activity, new DeviceController(activity, null, binding, null));
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent);
            }
        }, new IntentFilter("ACTION_SECURITY_ALERT"));
        // A bonded, encrypted sensor is connected.
        service.bonded = true;
        service.encrypted = true;
    }

    private void sensorMoves() {
        new ServiceCallbacks(service, 0).sendSecurityAlert();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movingSensorAlertsOnceWhenSensorSecurityIsOn() {
        sensorMoves();
        assertEquals(0, alerts.size());

        new SecuritySwitchListener(page, SettingsStore.INSTANCE, 0).onToggled(true);
        new SecuritySwitchListener(page, SettingsStore.INSTANCE, 1).onToggled(true);
        // Both switches travel together: computer bit 0, sensor bit 1.
        assertEquals(3, service.autoPauseState);

        sensorMoves();
        sensorMoves();
        assertEquals(1, alerts.size());
        // Type 1 shows the sensor message.
        assertEquals(1, alerts.get(0).getIntExtra("type", 0));
    }
}
