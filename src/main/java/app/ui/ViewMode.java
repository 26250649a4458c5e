/*
 * Selects SummaryView totals: All sums x and y, Trip uses x, and Summary uses y.
 */
package app.ui;

public enum ViewMode {
    All,
    Trip,
    Summary
}
