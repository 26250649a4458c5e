/*
 * Lists two enum constants, Point and History.
 */
package app.ui;

public enum HistoryMode {
   Point,
   History
}
