package app.screen;

/**
 * Holds what scheduled work reaches through it: the dispatcher that schedules the next try.
 */
public class ScreenContext {
    public final ScreenDispatcher dispatcher;

    public ScreenContext(ScreenDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
