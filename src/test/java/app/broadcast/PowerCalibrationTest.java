package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Power calibration's error path: calibration with no power meter connected (the job itself: SensorReadingsTest). */
@RunWith(RobolectricTestRunner.class)
public class PowerCalibrationTest {

    private final LoggerService service = Robolectric.buildService(LoggerService.class).create().get();
    private final LoggerServiceStub binder = (LoggerServiceStub) service.mBinder;
    private final List<Integer> results = new ArrayList<>();

    private void listen() {
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("status", 99));
            }
        }, new IntentFilter("ACTION_POWER_SENSOR_CALIBRATE_RESULT"));
    }

    @Test
    public void noPowerMeterFailsAtOnce() {
        listen();
        binder.flushData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-1), results);
    }
}
