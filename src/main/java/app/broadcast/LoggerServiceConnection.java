/*
 * Completes the bindings to the logger and uploader services and hands each target the interface
 * it should call. On connect it links the target's death watcher to the binder. It then uses the
 * in-process implementation when queryLocalInterface returns one of the expected type, and
 * otherwise wraps the binder in a proxy. On disconnect, the target is told the service is gone by
 * receiving null.
 */
package app.broadcast;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * One connection class for both bindings: kind 0 casts the target to ServiceBinding, any other
 * kind to UploaderServiceConnection.
 */
public final class LoggerServiceConnection implements ServiceConnection {
    /**
     * Chooses the branch in every callback; it must match the target's runtime type, or the cast
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public LoggerServiceConnection(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (this.kind) {
            case 0: {
                ServiceBinding binding = (ServiceBinding) this.target;
                try {
                    // A failed link is only logged and binding goes on, so a later process death
                    // is then not reported through the death watcher.
                    service.linkToDeath(binding.deathWatcher, 0);
                } catch (RemoteException e) {
                    Log.e("b0", "Failed to bind a death recipient.", e);
                }
                int desc = LoggerServiceStub.DEFAULT_FLAG;
                CyclingService svc = null;
                if (service != null) {
                    IInterface iface = service.queryLocalInterface("com.fenmeno.cycling.service.ILoggerService");
                    // A binder from the same process returns its local stub, which is called
                    // directly; a remote binder is wrapped in a proxy that forwards calls across
                    // the process boundary.
                    if (iface == null || !(iface instanceof CyclingService)) {
                        LoggerServiceProxy proxy = new LoggerServiceProxy();
                        proxy.binder = service;
                        svc = proxy;
                    } else {
                        svc = (CyclingService) iface;
                    }
                }
                binding.onServiceBound(svc);
                break;
            }
            default: {
                UploaderServiceConnection binding = (UploaderServiceConnection) this.target;
                try {
                    service.linkToDeath(binding.deathWatcher, 0);
                } catch (RemoteException e) {
                    Log.e("l0", "Failed to bind a death recipient.", e);
                }
                int desc = UploaderStub.baseCode;
                UploaderService2 iface2 = null;
                if (service != null) {
                    IInterface iface = service.queryLocalInterface("com.fenmeno.cycling.service.IUploaderService");
                    // Same choice as the logger branch, made against the uploader interface
                    // descriptor.
                    if (iface == null || !(iface instanceof UploaderService2)) {
                        UploaderServiceProxy proxy = new UploaderServiceProxy();
                        proxy.remote = service;
                        iface2 = proxy;
                    } else {
                        iface2 = (UploaderService2) iface;
                    }
                }
                binding.onServiceBound(iface2);
                break;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (this.kind) {
            case 0:
                ((ServiceBinding) this.target).onServiceBound(null);
                break;
            default:
                ((UploaderServiceConnection) this.target).onServiceBound(null);
                break;
        }
    }
}
