package com.fenmeno.cycling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.fenmeno.cycling.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.broadcast.CyclingService;
import app.broadcast.ServiceBinding;
import app.cycling.callback.MainInitTask;

/**
 * The logger service, driven by the binder calls the UI makes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerServiceTest {

    private Application app;
    private ServiceController<LoggerService> controller;
    private LoggerService service;
    private IBinder binder;

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(LoggerService.class).create();
        service = controller.get();
        binder = service.onBind(new Intent(app, LoggerService.class));
        // Robolectric hands bindService this binder, as the system hands the running service's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoggerService.class), binder);
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /** A request queued by the UI starts and binds the service and then runs on its binder. */
    @Test
    public void uiRequestStartsBindsAndReachesService() throws Exception {
        // Wired as MainInitTask kind 0 wires the activity's logger connection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        ServiceBinding binding = new ServiceBinding(activity);
        activity.serviceConnector = binding;
        binding.onConnected = new MainInitTask(activity, 1);

        AtomicReference<CyclingService> reached = new AtomicReference<>();
        binding.runWhenBound(svc -> {
            reached.set(svc);
            svc.setGps(true);
        });
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(LoggerService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertSame(binder, reached.get());
        assertSame(binder, binding.getService());
        assertTrue(service.phoneReady);
    }
}
