/*
 * Distinguishes plain list rows from rows carrying a check box.
 */
package app.ui;

public enum ListItemType {
   Normal,
   CheckBox;
}
