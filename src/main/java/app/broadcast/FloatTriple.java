package app.broadcast;

/**
 * Plain mutable holder of three floats, each starting at zero.
 */
public final class FloatTriple {
	public float first;
	public float second;
	public float third;
	public FloatTriple() {}
}
