package app.ui;

/**
 * Receives a boolean state change.
 */
public interface FlagListener {

    /**
     * @param flag the new state.
     */
    void onStateChanged(boolean flag);

}
