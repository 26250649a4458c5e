package app.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.fenmeno.cycling.service.UploaderService;

import app.cache.ActionDispatcher;
import app.core2.LocalReceiverManager;
import app.cycling.callback.MainInitTask;

/**
 * Binds to UploaderService and holds its interface, the same way ServiceBinding does for the
 * logger; onConnected runs on every change, including a reset to null.
 */
public final class UploaderServiceConnection {
    public UploaderService2 service;
    public final BinderDeathWatcher deathWatcher = new BinderDeathWatcher(this, 1);
    public final LoggerServiceConnection connection = new LoggerServiceConnection(this, 1);
    public Context context;
    public MainInitTask onConnected = null;

    public UploaderServiceConnection(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while already bound; without forceStart it only binds to a service that is
     * already running.
     */
    public final void startBinding(boolean forceStart) {
        if (this.service == null) {
            boolean running = false;
            ActivityManager am = (ActivityManager) this.context.getSystemService("activity");
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                if (UploaderService.class.getName().equals(info.service.getClassName())) {
                    running = true;
                    break;
                }
            }
            if (forceStart || running) {
                if (forceStart) {
                    this.context.startService(new Intent(this.context, UploaderService.class));
                }
                this.context.bindService(new Intent(this.context, UploaderService.class), this.connection, 64);
            }
        }
    }

    public final UploaderService2 getService() {
        // A dead binder is treated as unbound: the field is cleared and onConnected is notified.
        if (this.service != null && !this.service.asBinder().isBinderAlive()) {
            onServiceBound(null);
            return null;
        }
        return this.service;
    }

    public final void onServiceBound(UploaderService2 newService) {
        this.service = newService;
        MainInitTask cb = this.onConnected;
        if (cb != null) {
            cb.run();
        }
    }

    /**
     * Runs the task at once when bound; otherwise the task waits for the connected broadcast while
     * the service is started and bound, as ServiceBinding.runWhenBound does for the logger.
     */
    public final void runWhenBound(ServiceTask task) {
        try {
            UploaderService2 svc = getService();
            if (svc != null) {
                task.invoke(svc);
                return;
            }
            LocalReceiverManager lrManager = new LocalReceiverManager(this.context, null);
            lrManager.register("ACTION_UPLOADER_SERVICE_CONNECTED", new ActionDispatcher(this, task, lrManager, 25, false));
            lrManager.registerWithSystem();
            startBinding(true);
        } catch (RemoteException ignored) {
        }
    }
}
