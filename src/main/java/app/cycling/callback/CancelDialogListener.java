/*
 * Finishes the given activity through finishForReal whenever the dialog it is attached to is
 * cancelled, for example by the back key.
 */
package app.cycling.callback;

import android.content.DialogInterface;

import com.fenmeno.cycling.MainActivity;

public final class CancelDialogListener implements DialogInterface.OnCancelListener
{
    public final MainActivity activity;

    public CancelDialogListener(final MainActivity mainActivity)
    {
        super();
        activity = mainActivity;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface)
    {
        final MainActivity current = MainActivity.instance;
        activity.finishForReal();
    }
}
