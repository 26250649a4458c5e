/*
 * Declares two constants, Continue and Break, with no fields or behavior.
 */
package app.trip;

public enum LoopControl {
    Continue, Break;
}
