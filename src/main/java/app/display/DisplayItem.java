package app.display;

/**
 * The item that a ScreenDispatcher schedules work for.
 */
public abstract class DisplayItem {
}
