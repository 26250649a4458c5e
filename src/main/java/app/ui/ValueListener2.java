/*
 * Callback that receives a selected int value.
 */
package app.ui;

public interface ValueListener2 {
   void onSelected(int value);
}
