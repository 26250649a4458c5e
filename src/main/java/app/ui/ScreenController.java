/*
 * Callbacks a flipper page implements, such as SpeedUnitView does.
 */
package app.ui;

public interface ScreenController
{
    void refresh(Object action);

    void release();

    void onMove(Direction direction);

    void setup2();

    void onPageEvent(Object event);
}
