/*
 * Re-schedules itself while the static armed flag is set. Each broadcast books the next exact
 * wakeup alarm aimed at this same receiver, so the chain continues until armed is cleared. The
 * target is rounded up to the next whole minute on API 23 and later, and to the next whole second
 * before that.
 */
package com.fenmeno.cycling.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.NotificationHelper;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Volatile, so a value written on another thread is seen here; clearing it ends the chain at
     * the next alarm.
     */
    public static volatile boolean armed;
    public static final AtomicReference<NotificationHelper> helperRef = new AtomicReference<NotificationHelper>();

    static {
        new AtomicLong(0);
    }

    @Override // BroadcastReceiver
    public final void onReceive(final Context context, final Intent intent) {
        if (armed) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent i = new Intent(context, AlarmReceiver.class);
            // The same explicit intent with request code 0 gives an equal PendingIntent each time,
            // so a new alarm replaces a pending one instead of adding another.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, AndroidCompatHelper.withImmutableFlag(0));

            // fire at the next whole interval boundary
            if (Build.VERSION.SDK_INT >= 23) {
                final long MINIMUM_MSEC = 60000;
                // Adding 500 ms before rounding keeps the target at least 500 ms ahead: at 119,700
                // ms elapsed, (120,200 / 60,000 + 1) * 60,000 gives 180,000, not 120,000.
                final long msec = ((SystemClock.elapsedRealtime() + 500) / MINIMUM_MSEC + 1) * MINIMUM_MSEC;

                final NotificationHelper helper = helperRef.get();
                // The AllowWhileIdle variant also lets the alarm fire while the device is in Doze
                // idle.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, msec, pi);
            }
            else {
                final long MINIMUM_MSEC = 1000;
                final long msec = ((SystemClock.elapsedRealtime() + 500) / MINIMUM_MSEC + 1) * MINIMUM_MSEC;

                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, msec, pi);
            }
        }
    }
}
