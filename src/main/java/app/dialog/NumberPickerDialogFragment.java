/*
 * Builds a number entry dialog whose picker depends on PickerType: digit columns for the N0_
 * ranges, two columns for N100_3999 and Clock, and one numeric column for the N5_10 types.
 * newInstance stores the arguments, and onCreateDialog places the picker centred in a FrameLayout,
 * adding a unit label if one is given, which CenterLabelLayoutListener positions after layout.
 * Column changes flow through NumberChangeListener into values, and on confirm
 * NumberPickerClickListener turns values into the result. A dismissal without confirm is broadcast
 * as status cancel.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.alert.AlertDialogBuilder;
import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import androidx.core.content.ContextCompat;
import ble.protocol.StringResolver;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClockPicker;
import com.fenmeno.cycling.widget.DigitPicker;
import com.fenmeno.cycling.widget.DrumPicker;
import com.fenmeno.cycling.widget.HourMinutePicker;
import com.fenmeno.cycling.widget.NickNameWatcher;
import com.fenmeno.cycling.widget.NumberPicker;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.io.Serializable;

public class NumberPickerDialogFragment extends CallbackDialogFragment {

    /**
     * Set by NumberPickerClickListener after it sends the ok result; onDismiss reads it to decide
     * whether to send cancel.
     */
    public boolean confirmed;

    /**
     * There is one slot per picker column, indexed by column position, and six slots cover the
     * widest type, N0_999999. Slots that a type has no column for stay 0.
     */
    public final int[] values = new int[6];

    /**
     * Every value goes into the argument bundle, so onCreateDialog reads it back even after the
     * fragment is recreated. A null unit means no label is shown.
     */
    public static final NumberPickerDialogFragment newInstance(PickerType type, int number, String string, String button1, String button2, String unit) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putInt("number", number);
        args.putString("string", string);
        args.putString("button1", button1);
        args.putString("button2", button2);
        args.putString("unit", unit);
        fragment.setArguments(args);
        return fragment;
    }

    public final void showIn(Context context, FragmentManagerDelegate manager) {
        // The tag is resolved from StringResolver.numberPickerKey and passed with the manager to
        // two helpers, the second also getting this fragment.
        String tag = StringResolver.numberPickerKey;
        androidx.media.a_2.i(manager, StringResolver.resolve(context, tag));
        androidx.media.a_2.Q(this, manager, StringResolver.resolve(context, tag));
    }

    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Serializable serializable;
        PickerType type;
        int number;
        String string;
        String button1;
        String button2;
        String unit;

        if (args != null) {
            // From API 33 on, the class-checked overload is used. On older versions the untyped
            // call is wrapped so that any failure leaves type null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                serializable = args.getSerializable("type", PickerType.class);
            } else {
                serializable = null;

                try {
                    serializable = args.getSerializable("type");
                } catch (Throwable e) {
                    // an unreadable type is treated as missing
                }
            }
        } else {
            serializable = null;
        }
        type = (PickerType) serializable;
        number = args.getInt("number");
        string = args.getString("string");
        button1 = args.getString("button1");
        button2 = args.getString("button2");
        unit = args.getString("unit");

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        FrameLayout layout;
        DrumPicker picker;
        // Each type gets its own NumberChangeListener index, from 0 to 6.
        if (type == PickerType.N0_999) {
            picker = new DigitPicker(getActivity());
            DigitPicker p = (DigitPicker) picker;
            // setDigits takes the column count and the starting number; the N0_ types use 3 to 6
            // columns.
            p.setDigits(3, number);
            p.setOnPostionChangedListener(new NumberChangeListener(this, 0));

        } else if (type == PickerType.N0_9999) {
            picker = new DigitPicker(getActivity());
            DigitPicker p = (DigitPicker) picker;
            p.setDigits(4, number);
            p.setOnPostionChangedListener(new NumberChangeListener(this, 1));

        } else if (type == PickerType.N0_99999) {
            picker = new DigitPicker(getActivity());
            DigitPicker p = (DigitPicker) picker;
            p.setDigits(5, number);
            p.setOnPostionChangedListener(new NumberChangeListener(this, 2));

        } else if (type == PickerType.N0_999999) {
            picker = new DigitPicker(getActivity());
            DigitPicker p = (DigitPicker) picker;
            p.setDigits(6, number);
            p.setOnPostionChangedListener(new NumberChangeListener(this, 3));

        } else if (type == PickerType.N100_3999) {
            // Sizes are in dp scaled by density. At 2.0, the 22 dp text is 44 px, the popup spec
            // height 80 px, and each 50 dp column 100 px wide.
            int textSize = (int) (22 * getResources().getDisplayMetrics().density);
            int popupTextSizeScale = 0;
            int popupTextSpecHeight = (int) (40 * getResources().getDisplayMetrics().density);
            picker = new HourMinutePicker(getActivity(), textSize, Gravity.CENTER, popupTextSizeScale, popupTextSpecHeight);
            int width = (int) (50 * picker.getResources().getDisplayMetrics().density);
            picker.addColumn(HourMinutePicker.hours, width);
            picker.addColumn(HourMinutePicker.minutes, width);
            // The first column is offset by one: number 1230 gives position 11 and minute 30.
            // Numbers below 100 would give a negative position, so it is clamped to 0.
            int h = (number / 100) - 1;
            if (h < 0) {
                h = 0;
            }
            picker.setColumnPosition(0, h);
            picker.setColumnPosition(1, number % 100);
            picker.setOnPostionChangedListener(new NumberChangeListener(this, 4));

        } else if (type == PickerType.N5_10 || type == PickerType.N5_10_AND_STRING) {
            int textSize = (int) (22 * getResources().getDisplayMetrics().density);
            int lengthStringMax = (int) (100 * getResources().getDisplayMetrics().density);
            int popupTextSpecHeight = (int) (40 * getResources().getDisplayMetrics().density);
            picker = new NumberPicker(getActivity(), textSize, Gravity.CENTER, 0, popupTextSpecHeight);
            NumberPicker p = (NumberPicker) picker;
            if (type == PickerType.N5_10_AND_STRING) {
                p.setNumbers(string, lengthStringMax, 11, number, 11);
            } else {
                p.setNumbers(null, lengthStringMax, 10, number, 0);
            }
            p.setOnPostionChangedListener(new NumberChangeListener(this, 5));

        } else if (type == PickerType.Clock) {
            int textSize = (int) (22 * getResources().getDisplayMetrics().density);
            int popupTextSizeScale = 0;
            int popupTextSpecHeight = (int) (40 * getResources().getDisplayMetrics().density);
            picker = new ClockPicker(getActivity(), textSize, Gravity.CENTER, popupTextSizeScale, popupTextSpecHeight);
            int width = (int) (50 * picker.getResources().getDisplayMetrics().density);
            picker.addColumn(ClockPicker.hours, width);
            picker.addColumn(ClockPicker.minutes, width);
            // number is read as hours times 100 plus minutes with no offset: 845 gives columns 8
            // and 45.
            picker.setColumnPosition(0, number / 100);
            picker.setColumnPosition(1, number % 100);
            picker.setOnPostionChangedListener(new NumberChangeListener(this, 6));

        } else {
            picker = null;
        }
        layout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The picker is centred in the frame, and CenterLabelLayoutListener relies on that to
        // place the label at the picker's right edge.
        params.gravity = Gravity.CENTER;
        layout.addView(picker, params);
        // A null unit means no label and no layout listener.
        if (unit != null) {
            Context context = getActivity();
            int extraPadding = (int) (5 * getResources().getDisplayMetrics().density);
            ShrinkedTextView label = new ShrinkedTextView(context, null, 0);
            label.textWatcher = new NickNameWatcher(label, 0);
            label.extraPadding = extraPadding;
            label.initAttributes(context, null);
            label.setText(unit);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            label.setBackground(null);
            // INVISIBLE, unlike GONE, keeps the label in layout while its margin is unset; the
            // listener shows it once the label is placed.
            label.setVisibility(View.INVISIBLE);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            layout.addView(label, params);
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new CenterLabelLayoutListener(this, layout, picker, label));
        }
        AlertParams alertParams = (AlertParams) builder.params;
        alertParams.view = layout;
        // With no negative listener, confirmed stays false, so that path ends in the cancel
        // broadcast from onDismiss.
        builder.setNegativeButton(button2, null);
        NumberPickerClickListener listener = new NumberPickerClickListener(this, type);
        alertParams.positiveButtonText = button1;
        alertParams.positiveButtonListener = listener;
        Dialog dialog = builder.buildDialog();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancel is sent for any dismissal that didn't first go through the confirm listener.
        if (!confirmed) {
            Intent intent = new Intent("ACTION_NUMBER_PICKER_DIALOG_RESULT");
            intent.putExtra("status", "cancel");
            AndroidCompatHelper.getLocalBroadcaster(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * The type chooses the picker built in onCreateDialog and the arithmetic in
     * NumberPickerClickListener, so a new constant needs a branch in both. N5_10 and
     * N5_10_AND_STRING produce the same number.
     */
    public enum PickerType {
        N0_999,
        N0_9999,
        N0_99999,
        N0_999999,
        N100_3999,
        N5_10,
        N5_10_AND_STRING,
        Clock
    }
}
