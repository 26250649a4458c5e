/*
 * Shows a single-column drum picker over the string array items, with a confirm and a cancel
 * button, and reports the outcome as a local ACTION_ITEM_PICKER_DIALOG_RESULT broadcast.
 * Confirming goes through DialogClickListener with 0, which sends status ok with the field number
 * and sets confirmed. Any dismissal without that confirmation is reported by onDismiss as status
 * cancel.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import app.alert.AlertDialogBuilder;
import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;
import app.http.HttpInitializer;
import com.fenmeno.cycling.widget.DrumPicker;
import com.fenmeno.cycling.widget.DrumTimePicker;

public class ItemPickerDialogFragment extends CallbackDialogFragment {

    /**
     * Set by DialogClickListener on confirm; it stops onDismiss from sending cancel.
     */
    public boolean confirmed;
    public int number;

    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] items = args.getStringArray("items");
        // The ok broadcast reads the field number, so it starts at the initial index.
        number = args.getInt("number");
        String button1 = args.getString("button1");
        String button2 = args.getString("button2");
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // Sizes are given in dp and scaled by display density into pixels. At density 2.0 the text
        // is 28 px, the popup text 20 px and the popup spec height 60 px.
        int textSize = (int) (14 * getResources().getDisplayMetrics().density);
        int popupTextSize = (int) (10 * getResources().getDisplayMetrics().density);
        int popupTextSpecHeight = (int) (30 * getResources().getDisplayMetrics().density);
        DrumPicker picker = new DrumTimePicker(getActivity(), textSize, Gravity.LEFT | Gravity.CENTER_VERTICAL, popupTextSize, popupTextSpecHeight);
        picker.addColumn(items, -1);
        // Column 0 starts on the initial index, so the picker and the field agree before any
        // scrolling.
        picker.setColumnPosition(0, number);
        picker.setOnPostionChangedListener(new HttpInitializer(this, 23));
        AlertParams alertParams = (AlertParams) builder.params;
        alertParams.view = picker;
        builder.setNegativeButton(button2, null);
        DialogClickListener listener = new DialogClickListener(this, 0);
        alertParams.positiveButtonText = button1;
        alertParams.positiveButtonListener = listener;
        Dialog dialog = builder.buildDialog();
        // Touches outside the dialog don't dismiss it, so only the buttons or code end it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (!confirmed) {
            Intent intent = new Intent("ACTION_ITEM_PICKER_DIALOG_RESULT");
            intent.putExtra("status", "cancel");
            AndroidCompatHelper.getLocalBroadcaster(getActivity()).sendBroadcast(intent);
        }
    }
}
