package app.cycling.core;

/**
 * One stopwatch mode. onEnter runs on every tick, not just on entry; a change calls onExit on the
 * old state, then onTransition on the new one.
 */
public interface StopwatchState {
    void onEnter();

    void onExit();

    void onButton(ButtonAction action);

    void onTransition(StopwatchState previous);
}
