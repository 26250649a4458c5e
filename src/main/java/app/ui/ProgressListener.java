/*
 * Callback for progress updates, giving the current value and the total.
 */
package app.ui;

public interface ProgressListener {
   void onProgress(int value, int total);
}
