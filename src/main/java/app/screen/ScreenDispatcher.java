package app.screen;

import app.display.DisplayItem;

/**
 * Schedules work for an item; attempt counts the tries so far, starting at 1.
 */
public interface ScreenDispatcher {
    void dispatch(DisplayItem item, int attempt);
}
