/*
 * Reports a choice as an int index; ConfirmDialogListener treats 0 as the first choice.
 */
package app.ui;

public interface IndexSelectionListener {
    void onSelected(int i);
}
