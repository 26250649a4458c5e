package app.task;

/**
 * A unit of work run once by whoever holds it, returning its result (null when there is none).
 */
public interface Task {
    Object run();
}
