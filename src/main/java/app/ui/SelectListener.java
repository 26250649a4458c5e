/*
 * Callback that receives the index of the chosen item.
 */
package app.ui;

public interface SelectListener {
    public void onSelect(int which);
}
