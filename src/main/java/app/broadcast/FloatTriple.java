/*
 * Plain mutable holder for three float values, with no logic.
 */
package app.broadcast;

public final class FloatTriple {
	public float current;
	public float accumulated;
	public float offset;
	public FloatTriple() {}
}
