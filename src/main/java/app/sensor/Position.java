/*
 * Names three positions, Upper, Middle and Lower, with ordinals 0, 1 and 2.
 */
package app.sensor;

public enum Position {

    Upper, Middle, Lower
}
