/*
 * A plain holder that ties a row button to its label, ellipsize listener and group index.
 */
package app.ui;

import com.fenmeno.cycling.widget.CButton;
import app.core2.EllipsizeListener;

public final class ButtonState {
	public CButton button;
	public EllipsizeListener listener;
	public String label;
	public int index;
}
