package app.screen;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Holds what scheduled work reaches through it: the dispatcher that schedules the next try.
 */
public class ScreenContext {
    public final ScreenDispatcher dispatcher;
    /** What an upload's outcome is recorded in, who schedules the next try, and its clock. */
    public EventStore source;
    public WorkScheduler notifier;
    public Clock clock;

    public ScreenContext(ScreenDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
