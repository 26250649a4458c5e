/*
 * Mutable holder for a text label, an int index and a float scale.
 */
package app.ui;

public final class MeasuredValue {
    public String label;
    public int index;
    public float scale;
}
