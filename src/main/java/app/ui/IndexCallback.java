/*
 * Callback interface that reports a selected position as an int.
 */
package app.ui;

public interface IndexCallback {
    void onSelected(int index);
}
