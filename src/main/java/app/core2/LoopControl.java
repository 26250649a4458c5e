/*
 * Two values telling an iteration to continue or break.
 */
package app.core2;

public enum LoopControl {

	Continue,
	Break

}
