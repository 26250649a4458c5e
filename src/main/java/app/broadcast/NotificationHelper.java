/*
 * Keeps the service's notification (id 1) and its wake lock in step. Starting acquires a wake lock
 * and shows the notification. Updating swaps the held wake lock for a newly acquired one and
 * refreshes the notification only when progress is positive. Stopping shows state 0 and then
 * releases the lock; every display records its state in lastState.
 */
package app.broadcast;

import android.app.NotificationManager;
import android.os.PowerManager;

import com.fenmeno.cycling.service.LoggerService;

public final class NotificationHelper {
    public final LoggerService service;

    public int lastState;

    public NotificationHelper(LoggerService service) {
        this.service = service;
        this.lastState = 0;
    }

    public final void startNotification(int state, boolean isStart) {
        LoggerService svc = this.service;
        svc.mWakeLock = AndroidCompatHelper.acquireWakeLock(svc, svc.mWakeLock);
        showNotification(isStart, state, 0, 0);
    }

    public final void updateNotification(boolean isStart, int state, int progress, int total) {
        LoggerService svc = this.service;
        PowerManager.WakeLock wakeLock = svc.mWakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            svc.mWakeLock.release();
            svc.mWakeLock = null;
        }
        svc.mWakeLock = AndroidCompatHelper.acquireWakeLock(svc, svc.mWakeLock);
        // A progress of 0 or less only renews the wake lock and leaves the shown notification
        // unchanged.
        if (progress > 0) {
            showNotification(isStart, state, progress, total);
        }
    }

    public final void stopNotification() {
        showNotification(false, 0, 0, 0);
        LoggerService svc = this.service;
        PowerManager.WakeLock wakeLock = svc.mWakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            svc.mWakeLock.release();
            svc.mWakeLock = null;
        }
    }

    public final void showNotification(boolean isStart, int state, int progress, int total) {
        this.lastState = state;
        LoggerService svc = this.service;
        NotificationManager nm = (NotificationManager) svc.getSystemService("notification");
        // When the notification service is unavailable nothing is shown, but lastState has already
        // been updated.
        if (nm != null) {
            String unavailable = LoggerService.transferCancelAction;
            nm.notify(1, svc.buildNotification(isStart, state, progress, total));
        }
    }
}
