package app.work;

/**
 * A unit of work run once; its result is handed back to the caller.
 */
public interface Notifier {
    Object notifyListener();
}
