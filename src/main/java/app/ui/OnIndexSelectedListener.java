package app.ui;

/**
 * Callback that reports a chosen position as an int index.
 */
public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
