/*
 * Copies the first value of each pressure event into the altitude holder in the logging service's
 * device table, locking on that holder so other code that locks on it never sees a half-written
 * update.
 */
package app.broadcast;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.fenmeno.cycling.service.LoggerService;

public final class SensorValueListener implements SensorEventListener {
    public final LoggerService service;

    public SensorValueListener(LoggerService service) {
        this.service = service;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // 6 = Sensor.TYPE_PRESSURE
        if (event.sensor.getType() == 6) {
            AltitudeHolder holder = service.deviceTable.altitude;
            // The holder object itself is the lock, so any reader of altitude must synchronize on
            // the same instance.
            synchronized (holder) {
                holder.altitude = event.values[0];
            }
        }
    }
}
