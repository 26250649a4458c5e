package app.ui;

import java.util.concurrent.Executor;

import app.cache.ExecutorSource;
import app.core.MultiTaskHandler;
import app.dialog.AutoPauseDialog;
import app.screen.ScreenDispatcher;
import app.sync.SyncHolder;
import app.trip.DeviceCommandExecutor;
import inject.Provider;
import di.provider.ScopedSource;

/**
 * Scoped source that builds a SyncHolder from four stored sources.
 */
public final class UploadServiceProvider implements ScopedSource {
    public final Object executor;
    public final Object httpClient;
    public final Object scheduler;
    public final Object settings;

    public UploadServiceProvider(BluetoothHandler bluetoothHandler, AutoPauseDialog autoPauseDialog, DeviceCommandExecutor deviceCommandExecutor, String string) {
        this.scheduler = bluetoothHandler;
        this.executor = autoPauseDialog;
        this.httpClient = deviceCommandExecutor;
        this.settings = string;
    }

    /**
     * Stores the sources in the fields get() reads them from: executor, httpClient, settings,
     * scheduler.
     */
    public UploadServiceProvider(Provider provider, Provider provider2, MultiTaskHandler multiTaskHandler, Provider provider3) {
        this.executor = provider;
        this.httpClient = provider2;
        this.settings = multiTaskHandler;
        this.scheduler = provider3;
    }

    @Override
    public Object get() {
        Provider provider = (Provider)this.httpClient;
        return new SyncHolder((Executor)((Provider)this.executor).get(), (ExecutorSource)provider.get(), (ScreenDispatcher)((MultiTaskHandler)this.settings).get(), (ExecutorSource)((Provider)this.scheduler).get());
    }
}
