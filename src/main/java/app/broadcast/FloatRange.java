/*
 * Plain holder for a min/max bound and a start/end value pair.
 */
package app.broadcast;

public final class FloatRange {
    public float minValue;
    public float maxValue;
    public float startValue;
    public float endValue;
}
