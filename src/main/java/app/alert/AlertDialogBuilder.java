package app.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import app.alert.controller.AlertParams;

/**
 * Collects an alert dialog's parts in params and builds the dialog from them.
 */
public final class AlertDialogBuilder {
    public final AlertParams params;

    public AlertDialogBuilder(Context context) {
        this.params = new AlertParams(new ContextThemeWrapper(context, context.getTheme()));
    }

    public final void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        params.negativeButtonText = text;
        params.negativeButtonListener = listener;
    }

    /**
     * Cancelable, also by a touch outside, as the builder leaves it.
     */
    public final Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(params.context);
        builder.setTitle(params.title);
        builder.setMessage(params.message);
        if (params.positiveButtonText != null) {
            builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.negativeButtonText != null) {
            builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        }
        if (params.items != null) {
            builder.setItems(params.items, params.onClickListener);
        }
        if (params.view != null) {
            builder.setView(params.view);
        }
        builder.setOnCancelListener(params.onCancelListener);
        return builder.create();
    }
}
