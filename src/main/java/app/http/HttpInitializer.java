package app.http;

import app.dialog.ItemPickerDialogFragment;
import com.fenmeno.cycling.widget.PositionListener;

/**
 * One callback object whose role is picked by kind; target is what that role works on.
 * Kind 23: the item picker's position listener, which keeps the chosen row in the dialog's number.
 */
public final class HttpInitializer implements PositionListener {
    public final int kind;
    public final Object target;
    /** Kind 16: the command queued in this request slot of GattManager, which a newer one replaces. */
    public Object pending;

    public HttpInitializer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 16: a request slot of GattManager. */
    public HttpInitializer(int kind) {
        this.kind = kind;
        this.target = null;
    }

    @Override
    public final void onPositionChanged(int index, int value) {
        ((ItemPickerDialogFragment) target).number = value;
    }
}
