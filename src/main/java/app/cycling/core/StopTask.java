package app.cycling.core;

/**
 * Step that always returns LoopAction.Break, unlike the other steps, which return Continue.
 */
public final class StopTask implements Step {
    @Override
    public final LoopAction next() {
        return LoopAction.Break;
    }
}
