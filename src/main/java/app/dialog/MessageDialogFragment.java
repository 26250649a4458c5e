/*
 * Shows a message-only dialog with a custom layout and theme and no buttons. showMessageIn
 * resolves a tag from StringResolver.messageKey and passes it with the manager to two helpers, the
 * second also getting this fragment. It then posts a BackgroundTask for this fragment on the main
 * thread.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ble.BackgroundTask;
import app.compat.BaseFragmentActivity;
import app.compat.FragmentManagerDelegate;
import ble.protocol.StringResolver;
import com.fenmeno.cycling.R;

public class MessageDialogFragment extends BaseFragmentActivity {

    public final void showMessageIn(Context context, FragmentManagerDelegate manager) {
        String tag = StringResolver.messageKey;
        androidx.media.a_2.i(manager, StringResolver.resolve(context, tag));
        androidx.media.a_2.Q(this, manager, StringResolver.resolve(context, tag));
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r2 = new BackgroundTask(this, manager, context, 1);
        // The task gets this fragment, the manager and the context, and runs on the main looper no
        // sooner than 750 ms later.
        handler.postDelayed(r2, 750L);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.message_dialog, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(message);
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressDialog);
        dialog.setContentView(view);
        // The dialog is not cancelable and has no buttons, so the back key can't close it and it
        // stays until code dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }
}
