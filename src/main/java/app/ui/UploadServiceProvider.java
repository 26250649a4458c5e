/*
 * Scoped source that builds a transport-runtime WorkInitializer from four Object fields, which the
 * two constructors fill in different ways. get() casts executor, httpClient and scheduler to
 * Provider and settings to MultiTaskHandler, so it needs the field layout set by the second
 * constructor.
 */
package app.ui;

import java.util.concurrent.Executor;

import app.core.MultiTaskHandler;
import app.dialog.AutoPauseDialog;
import app.trip.DeviceCommandExecutor;
import inject.Provider;
import di.provider.ScopedSource;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Scoped source that builds the transport runtime's WorkInitializer from four stored sources.
 */
public final class UploadServiceProvider implements ScopedSource {
    public final Object executor;
    public final Object httpClient;
    public final Object scheduler;
    public final Object settings;

    /**
     * Fills the same four fields from a Bluetooth handler, a dialog, a command executor and a
     * string.
     */
    public UploadServiceProvider(BluetoothHandler bluetoothHandler, AutoPauseDialog autoPauseDialog, DeviceCommandExecutor deviceCommandExecutor, String string) {
        this.scheduler = bluetoothHandler;
        this.executor = autoPauseDialog;
        this.httpClient = deviceCommandExecutor;
        this.settings = string;
    }

    public UploadServiceProvider(Provider provider, Provider provider2, MultiTaskHandler multiTaskHandler, Provider provider3) {
        this.executor = provider;
        this.httpClient = provider2;
        this.settings = multiTaskHandler;
        this.scheduler = provider3;
    }

    @Override
    public Object get() {
        Provider provider = (Provider)this.httpClient;
        return WorkInitializer_Factory.newInstance((Executor)((Provider)this.executor).get(), (EventStore)provider.get(), (WorkScheduler)((MultiTaskHandler)this.settings).get(), (SynchronizationGuard)((Provider)this.scheduler).get());
    }
}
