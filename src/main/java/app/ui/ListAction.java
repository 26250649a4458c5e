/*
 * Names the two list operations, Add and Delete.
 */
package app.ui;

public enum ListAction {
    Add, Delete;
}
