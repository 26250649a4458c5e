/*
 * Callback interface that receives a changed integer value.
 */
package app.ui;

public interface ValueListener {
   void onValueChanged(int value);
}
