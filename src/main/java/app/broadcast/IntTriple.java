/*
 * Plain mutable holder for three int values, with no logic.
 */
package app.broadcast;

public final class IntTriple {
	public int first;
	public int second;
	public int third;
	public IntTriple() {}
}
