/*
 * Three movement directions passed to ScreenController.onMove.
 */
package app.ui;

public enum Direction { In, Back, Out }
