/*
 * Callback that receives a selected position as an int.
 */
package app.ui;

public interface IndexListener {
   void onSelected(int index);
}
