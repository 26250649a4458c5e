/*
 * Two-value signal telling a loop whether to continue or to break.
 */
package app.ui;

public enum LoopAction {
   Continue,
   Break;
}
