/*
 * Holds four public int fields, left, top, right and bottom, with no behaviour of its own.
 */
package app.sensor;

public final class Bounds {

    public int left;
    public int top;
    public int right;
    public int bottom;
}
