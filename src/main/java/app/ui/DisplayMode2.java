/*
 * Two display modes: Normal and Map.
 */
package app.ui;

public enum DisplayMode2 {
   Normal,
   Map
}
