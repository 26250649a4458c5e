package app.providers;

/**
 * Supplies a value on demand.
 */
public interface ValueProvider {
    Object get();
}
