/*
 * A unit of work that DisplayWorker takes from the event queue; its answer decides whether that
 * loop keeps running.
 */
package app.cycling.core;

public interface Step {
    LoopAction next();
}
