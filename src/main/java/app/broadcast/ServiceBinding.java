/*
 * Client-side handle to the logger service. startBinding binds only when the service is already
 * running or a start is forced; a forced start launches it first, as a foreground service from API
 * 26. Connect, disconnect and death events all arrive through onServiceBound, which stores the
 * interface or null and then runs onConnected. getService drops a reference whose binder has died,
 * and runWhenBound either calls back at once or waits for the connected broadcast after forcing a
 * start.
 */
package app.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.fenmeno.cycling.service.LoggerService;

import app.cache.ActionDispatcher;
import app.core2.LocalReceiverManager;
import app.cycling.callback.MainInitTask;

public final class ServiceBinding {
    public static final int LOGGER_KIND = 0;

    public CyclingService service;
    /**
     * Both helpers use kind 0, so their callbacks cast back to this class.
     */
    public final BinderDeathWatcher deathWatcher = new BinderDeathWatcher(this, 0);
    public final LoggerServiceConnection connection = new LoggerServiceConnection(this, 0);
    public Context context;
    public MainInitTask onConnected = null;

    public ServiceBinding(Context context) {
        this.context = context;
    }

    public final void startBinding(boolean forceStart) {
        // Any stored reference, even to a dead binder, stops rebinding; runWhenBound clears dead
        // ones through getService first.
        if (this.service == null) {
            boolean running = false;
            ActivityManager am = (ActivityManager) this.context.getSystemService("activity");
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                if (LoggerService.class.getName().equals(info.service.getClassName())) {
                    running = true;
                    break;
                }
            }
            if (forceStart || running) {
                if (forceStart) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        ContextCompat.startForegroundService(this.context, new Intent(this.context, LoggerService.class));
                    } else {
                        this.context.startService(new Intent(this.context, LoggerService.class));
                    }
                }
                this.context.bindService(new Intent(this.context, LoggerService.class), this.connection, 64);
            }
        }
    }

    public final CyclingService getService() {
        if (this.service != null && !this.service.asBinder().isBinderAlive()) {
            onServiceBound(null);
            return null;
        }
        return this.service;
    }

    public final void onServiceBound(CyclingService newService) {
        this.service = newService;
        MainInitTask cb = this.onConnected;
        if (cb != null) {
            // Runs on disconnect as well as connect, so the callback must check service for null.
            cb.run();
        }
    }

    public final void runWhenBound(ServiceCallback callback) {
        // Without an onConnected callback the request is dropped silently.
        if (this.onConnected == null) {
            return;
        }
        // A RemoteException from the callback is ignored, so the caller gets no sign that the call
        // failed.
        try {
            CyclingService svc = getService();
            if (svc != null) {
                callback.onServiceReady(svc);
                return;
            }
            // The receiver is registered before startBinding(true), so it is already listening
            // when the connected broadcast is sent.
            LocalReceiverManager lrManager = new LocalReceiverManager(this.context, null);
            ActionDispatcher actionDispatcher = new ActionDispatcher(this, callback, lrManager, 24, false);
            lrManager.register("ACTION_LOGGER_SERVICE_CONNECTED", actionDispatcher);
            lrManager.registerWithSystem();
            startBinding(true);
        } catch (RemoteException ignored) {
        }
    }
}
