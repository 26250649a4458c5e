/*
 * Plain holder pairing a CButton with an EllipsizeListener; both fields start null.
 */
package app.ui;

import com.fenmeno.cycling.widget.CButton;

import app.core2.EllipsizeListener;

public final class SwitchHolder {
    public CButton button;
    public EllipsizeListener panel;

    public SwitchHolder() {
    }
}
