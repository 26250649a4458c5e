/*
 * Three list categories: trips, activities and all others.
 */
package app.ui;

public enum ListCategory {
    Trip,
    Activity,
    Other,
}
