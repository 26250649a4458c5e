/*
 * Three view modes; ordinal() follows declaration order from zero.
 */
package app.calendar;

public enum ViewMode {
    Cycling,
    CC_Cycling,
    Summary
}
