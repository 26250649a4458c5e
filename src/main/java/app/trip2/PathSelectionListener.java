/*
 * Single-method callback that receives a chosen file path as a string.
 */
package app.trip2;

public interface PathSelectionListener
{
	public void onPathSelected (String filePath);
}
