package app.executor;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.logging.Logger;

/**
 * What the transport scheduling step (BackgroundTask's default kind) runs with: the registry that
 * gives each event's backend by name, the store the event is kept in until it is uploaded, the
 * scheduler of the upload, and the guard that makes storing and scheduling one step.
 */
public final class ExecutorCarrier {
    public static final Logger LOGGER = Logger.getLogger("TransportRuntime");

    public final BackendRegistry backends;
    public final EventStore store;
    public final WorkScheduler scheduler;
    public final SynchronizationGuard guard;

    public ExecutorCarrier(BackendRegistry backends, EventStore store, WorkScheduler scheduler, SynchronizationGuard guard) {
        this.backends = backends;
        this.store = store;
        this.scheduler = scheduler;
        this.guard = guard;
    }
}
