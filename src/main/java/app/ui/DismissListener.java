/*
 * Single-method callback run on dismissal, implemented by DismissCallback.
 */
package app.ui;

public interface DismissListener
{
    void onDismiss();
}
