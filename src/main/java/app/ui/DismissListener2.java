/*
 * Callback interface with a single argument-free method, called on dismissal.
 */
package app.ui;

public interface DismissListener2 {
    void onDismiss();
}
