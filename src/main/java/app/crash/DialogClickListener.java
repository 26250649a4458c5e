/*
 * Click handler shared by two dialogs, chosen by kind. For the file browser it turns a clicked row
 * into either a picked path for the PathSelectedListener or a new browser dialog for a parent or
 * child directory. For the edit-text dialog it broadcasts the typed text as an "ok" result and
 * marks the fragment confirmed.
 */
package app.crash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import app.broadcast.AndroidCompatHelper;
import app.dialog.EditTextDialogFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   /**
    * 0 selects file-browser navigation; any other value selects the edit-text confirm path.
    */
   public final int kind;
   /**
    * A FileBrowserDialog when kind is 0, otherwise the EditTextDialogFragment.
    */
   public final Object target;
   /**
    * The Context used to open directories when kind is 0, otherwise the EditText whose text is
    * sent.
    */
   public final Object context;

   public DialogClickListener(Object target, Object context, int kind) {
      this.kind = kind;
      this.target = target;
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      EditTextDialogFragment fragment;
      switch (kind) {
         case 0:
            FileBrowserDialog browser = (FileBrowserDialog)target;
            // which is the clicked row; it indexes the same array createDialog gave the dialog as
            // items, so rows and entries line up.
            String entry = ((String[])browser.entries)[which];
            String parentPath = "/";
            File file = new File((String)browser.currentPath + "/" + entry);
            // A plain file is reported as currentPath + "/" + name; a directory row or the "../"
            // row navigates instead. java.io.File collapses the doubled separator when currentPath
            // already ends in "/".
            if (!entry.endsWith("../") && !file.isDirectory()) {
               ((PathSelectedListener)browser.listener).onPathSelected((String)browser.currentPath + "/" + entry);
            } else {
               String currentPath = (String)browser.currentPath;
               Context viewContext = (Context)context;
               if (entry.endsWith("../")) {
                  char[] chars = currentPath.toCharArray();
                  // For "/sdcard/Download" the count starts at 1, so the first '/' met from the
                  // end, at position 7, already makes 2 and the parent is again "/sdcard/".
                  int slashCount = currentPath.endsWith("/") ? 0 : 1;

                  // walk back to the separator before the last name; a missing trailing "/" counts as one
                  for (int index = 0; index < chars.length - 1; ++index) {
                     if (chars[chars.length - 1 - index] == '/') {
                        ++slashCount;
                     }

                     // The parent keeps the separator just found. For "/sdcard/Download/", the
                     // second '/' from the end is at position 7, so the parent is "/sdcard/". The
                     // first character is never examined, so with no separator before the last name
                     // the parent stays "/".
                     if (slashCount == 2) {
                        parentPath = currentPath.substring(0, chars.length - index);
                        break;
                     }
                  }

                  // A new dialog is shown for the parent; it stays "/" when no earlier separator
                  // was found.
                  browser.openDirectory(viewContext, parentPath);
                  return;
               }

               // Directory rows end in "/" because listDirectory appends it.
               if (entry.endsWith("/")) {
                  // Avoids a doubled separator: "/sdcard/" and "/sdcard" both lead to
                  // "/sdcard/Download/" for the row "Download/".
                  if (currentPath.endsWith("/")) {
                     browser.openDirectory(viewContext, currentPath.concat(entry));
                  } else {
                     browser.openDirectory(viewContext, currentPath + "/" + entry);
                  }
               }
            }

            return;
         // Any kind other than 0 lands here.
         default:
            fragment = (EditTextDialogFragment)target;
            fragment.getClass();
            Intent intent = new Intent("ACTION_EDITTEXT_DIALOG_RESULT");
            intent.putExtra("status", "ok");
            intent.putExtra("text", ((EditText)this.context).getText().toString());
            // Sent through the local broadcaster of the fragment's activity, so receivers
            // registered for this action get the text.
            AndroidCompatHelper.getLocalBroadcaster(fragment.getActivity()).sendBroadcast(intent);
            // Set after the broadcast so the fragment can tell a confirmed close from a dismissal.
            fragment.confirmed = true;
      }
   }
}
