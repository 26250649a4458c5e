/*
 * Press timing that ButtonReceiver keeps between button events; a pressTime of 0 means idle.
 */
package app.cycling.core;

public final class ButtonState {
    public long lastPressTime;
    public long pressTime;
    public int pressCount;
    public int pressFlags;
}
