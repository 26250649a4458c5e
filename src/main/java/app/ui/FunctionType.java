/*
 * Declares three constants and no fields or methods of its own.
 */
package app.ui;

public enum FunctionType {
    Screen,
    Lap,
    Di2Switch
}
