/*
 * Enum with two constants separating a call from its result.
 */
package app.ui;

public enum CallResultType {
    Call,
    Result;

}
