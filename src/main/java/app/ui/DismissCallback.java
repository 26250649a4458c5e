/*
 * Dismiss callback built from a MultiTaskHandler and a mode. When called, it reads the handler's
 * owner field and returns; the type argument is not kept.
 */
package app.ui;

import app.core.MultiTaskHandler;

public final class DismissCallback implements DismissListener
{
    public final int mode;
    public final MultiTaskHandler owner;
    public DismissCallback(MultiTaskHandler activity, int type, int mode)
    {
        this.mode = mode;
        this.owner = activity;
    }

    @Override
    public final void onDismiss()
    {
        // Mode 0 and every other mode take the same path here.
        switch (mode)
        {
            case 0:
            {
                Object activity = owner.owner;
                return;
            }
            default:
            {
                Object activity = owner.owner;
                return;
            }
        }
    }
}
