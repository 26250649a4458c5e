/*
 * Cancel listener for the file-browser list dialog; on cancel it only casts and dereferences the
 * owner's listener, notifying nobody.
 */
package app.crash;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final FileBrowserDialog owner;

   public DialogCancelListener(FileBrowserDialog owner) {
      this.owner = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      ((PathSelectedListener)owner.listener).getClass();
   }
}
