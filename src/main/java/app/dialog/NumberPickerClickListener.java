/*
 * When the confirm button is pressed, combines the column positions stored in the dialog's values
 * into one number according to the picker type. It broadcasts that number as
 * ACTION_NUMBER_PICKER_DIALOG_RESULT with status ok, then sets confirmed so the fragment's
 * onDismiss sends no cancel.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.dialog.NumberPickerDialogFragment.PickerType;

public final class NumberPickerClickListener implements DialogInterface.OnClickListener {

    public final NumberPickerDialogFragment owner;
    public final PickerType type;

    public NumberPickerClickListener(NumberPickerDialogFragment owner, PickerType type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NumberPickerDialogFragment fragment = owner;

        Intent intent = new Intent("ACTION_NUMBER_PICKER_DIALOG_RESULT");
        intent.putExtra("status", "ok");

        // number stays 0 for a type that no branch handles, including null.
        int number = 0;
        int[] values = fragment.values;
        // Digit pickers hold one digit per column, most significant first. For example, values [4,
        // 0, 7] give 407.
        if (type == PickerType.N0_999) {
            number = values[0] * 100;
            number += values[1] * 10;
            number += values[2];
        } else if (type == PickerType.N0_9999) {
            number = values[0] * 1000;
            number += values[1] * 100;
            number += values[2] * 10;
            number += values[3];
        } else if (type == PickerType.N0_99999) {
            number = values[0] * 10000;
            number += values[1] * 1000;
            number += values[2] * 100;
            number += values[3] * 10;
            number += values[4];
        } else if (type == PickerType.N0_999999) {
            number = values[0] * 100000;
            number += values[1] * 10000;
            number += values[2] * 1000;
            number += values[3] * 100;
            number += values[4] * 10;
            number += values[5];
        } else if (type == PickerType.N100_3999) {
            number = (1 + values[0]) * 100;
            number += values[1];
        } else if (type == PickerType.N5_10 || type == PickerType.N5_10_AND_STRING) {
            number = values[0] + 5;
        } else if (type == PickerType.Clock) {
            number = values[0] * 100;
            number += values[1];
        }
        intent.putExtra("number", number);
        AndroidCompatHelper.getLocalBroadcaster(fragment.getActivity()).sendBroadcast(intent);
        fragment.confirmed = true;
    }
}
