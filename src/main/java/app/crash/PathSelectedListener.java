/*
 * Callback receiving the full path of a file picked in the browser dialog.
 */
package app.crash;

public interface PathSelectedListener {
   void onPathSelected(String path);
}
