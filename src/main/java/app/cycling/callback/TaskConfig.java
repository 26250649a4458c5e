package app.cycling.callback;

/**
 * Settings object that a provider hands to TaskRunner(Context, TaskConfig) in ActionHost.get; its
 * callers read no member of it.
 */
public final class TaskConfig {
}
