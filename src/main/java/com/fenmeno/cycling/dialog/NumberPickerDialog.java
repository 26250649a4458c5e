/*
 * Shows a modal number picker whose widget depends on the Type argument and reports the chosen
 * number through a local broadcast. onCreateDialog builds a digit, double, number-with-string or
 * clock picker, and each picker's listener writes every position change into the shared values
 * array. Clicking button1 rebuilds the number from values with the formula for the same Type and
 * broadcasts it with status "ok", then sets resultSent. onDismiss runs after any dismissal and
 * broadcasts status "cancel" only when resultSent is still false. Receivers therefore get "ok"
 * from button1, or "cancel" from any other way the dialog closes.
 */
package com.fenmeno.cycling.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.StringResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.ViewUtils;
import com.fenmeno.cycling.widget.ClockPicker;
import com.fenmeno.cycling.widget.DigitPicker;
import com.fenmeno.cycling.widget.DoubleNumberPicker;
import com.fenmeno.cycling.widget.NumberWithStringPicker;
import com.fenmeno.cycling.widget.PickerListeners;
import com.fenmeno.cycling.widget.ShrinkedTextView;

public class NumberPickerDialog extends BaseDialogFragment {
    
    private static final String TAG = NumberPickerDialog.class.getSimpleName();
    
    /**
     * Each constant selects both the widget built in onCreateDialog and the formula in the button1
     * handler that turns positions back into a number, so a new constant needs a branch in both
     * places.
     */
    public enum Type {N0_999, N0_9999, N0_99999, N0_999999, N100_3999, N5_10, N5_10_AND_STRING, Clock}
    
    /**
     * One slot per picker position, indexed as the widget reports it, and sized for the six digits
     * of N0_999999. A slot that no listener has written stays 0 and enters the result as 0.
     */
    private int[] values = new int[6];
    /**
     * Lets onDismiss tell a dismissal that follows the "ok" broadcast apart from every other
     * close, so "cancel" is not sent after "ok".
     */
    private boolean resultSent;
    
    /**
     * Passes a null string, which only the N5_10_AND_STRING branch hands on to its widget.
     */
    public static final NumberPickerDialog newInstance(Type type, int number, 
            String button1, String button2, String unit) {
        return newInstance(type, number, null, button1, button2, unit);
    }

    /**
     * Everything goes into the arguments bundle, which the fragment keeps across re-creation. The
     * keys must match the ones onCreateDialog reads back.
     */
    public static final NumberPickerDialog newInstance(Type type, int number, 
            String string, String button1, String button2, String unit) {
        NumberPickerDialog fragment = new NumberPickerDialog();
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
    
    /**
     * First asks DialogHelper to dismiss a dialog under the number-picker tag, then shows this one
     * under the same tag.
     */
    public final void show(Context c, FragmentManager fm) {
        DialogHelper.dismiss(fm, StringResources.get(c, StringResources.NUMBER_PICKER_DIALOG));
        DialogHelper.show(this, fm, StringResources.get(c, StringResources.NUMBER_PICKER_DIALOG));
    }
    
    /**
     * Reads the arguments, builds the picker for the type, centers it in a frame with an optional
     * unit label to its right, and wires button1 to compute and broadcast the result.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
     
        Bundle args = getArguments();
        Type type = (Type) args.getSerializable("type");
        int number = args.getInt("number");
        String string = args.getString("string");
        String button1 = args.getString("button1");
        String button2 = args.getString("button2");
        String unit = args.getString("unit");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        View picker = null;
        
        if(type == Type.N0_999){
            final DigitPicker digitPicker = new DigitPicker(getActivity());
            picker = digitPicker;
            // Three digit positions. The button1 handler reads values[0] as the hundreds digit, so
            // the widget's positions run from most to least significant.
            digitPicker.setDigits(3, number);
            digitPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.N0_9999){
            final DigitPicker digitPicker = new DigitPicker(getActivity());
            picker = digitPicker;
            digitPicker.setDigits(4, number);
            digitPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.N0_99999){
            final DigitPicker digitPicker = new DigitPicker(getActivity());
            picker = digitPicker;
            digitPicker.setDigits(5, number);
            digitPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.N0_999999){
            final DigitPicker digitPicker = new DigitPicker(getActivity());
            picker = digitPicker;
            digitPicker.setDigits(6, number);
            digitPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.N100_3999){
            
            // Converts dp to pixels by multiplying by screen density. For example, 22 dp at
            // density 2.0 gives 44 px, and the int cast drops any fraction.
            final int gap = (int)(22 * getResources().getDisplayMetrics().density);
            final int height = (int)(40 * getResources().getDisplayMetrics().density);
            final DoubleNumberPicker doublePicker = new DoubleNumberPicker(getActivity(), gap, height);
            picker = doublePicker;

            final int w = (int)(50 * doublePicker.getResources().getDisplayMetrics().density);
            final int h = (int)(50 * doublePicker.getResources().getDisplayMetrics().density);
            
            doublePicker.setParam(DoubleNumberPicker.PARAM_CELL_WIDTH, w);
            doublePicker.setParam(DoubleNumberPicker.PARAM_CELL_HEIGHT, h);
            // Splits the number into hundreds minus one and the remainder. For example, 2345 gives
            // positions 22 and 45, and the handler rebuilds (22+1)*100+45 = 2345. Hundreds below 1
            // are clamped to position 0, so 50 starts at positions 0 and 50.
            doublePicker.setParam(0, (number / 100) - 1 < 0 ? 0 : (number / 100) - 1);
            doublePicker.setParam(1, number % 100);
            doublePicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.N5_10 || type == Type.N5_10_AND_STRING){
            final int gap = (int)(22 * getResources().getDisplayMetrics().density);
            final int width = (int)(100 * getResources().getDisplayMetrics().density);
            final int height = (int)(40 * getResources().getDisplayMetrics().density);
            NumberWithStringPicker numberWithStringPicker = new NumberWithStringPicker(getActivity(), gap, height);
            picker = numberWithStringPicker;
            // The string variant passes 11 and the extra string, the plain one 10 and null. Both
            // share the +5 offset that the handler adds to position 0.
            if(type == Type.N5_10_AND_STRING){
                numberWithStringPicker.setRange(width, 11, number, 11, string);
            }else{
                numberWithStringPicker.setRange(width, 10, number, 0, null);
            }
            numberWithStringPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                
                @Override
                public void onPositionChanged(int pos, int newNum) {
                    values[pos] = newNum;
                }
            });
        }else if(type == Type.Clock){
            
            final int gap = (int)(22 * getResources().getDisplayMetrics().density);
            final int height = (int)(40 * getResources().getDisplayMetrics().density);
            final ClockPicker clockPicker = new ClockPicker(getActivity(), gap, height);
            picker = clockPicker;

            final int w = (int)(50 * clockPicker.getResources().getDisplayMetrics().density);
            
            clockPicker.setParam(ClockPicker.PARAM_CELL_WIDTH, w);
            clockPicker.setParam(ClockPicker.PARAM_CELL_HEIGHT, w);
            // Splits the number into number/100 and number%100. For example, 1330 gives 13 and 30,
            // which the handler rebuilds as 13*100+30.
            clockPicker.setParam(0, number / 100);
            clockPicker.setParam(1, number % 100);
            clockPicker.setOnPostionChangedListener(new PickerListeners.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final int pos, final int newNum) {
                    values[pos] = newNum;
                }
            });
        }
        
        // The frame centers the picker so the unit label can be placed just past the picker's
        // right edge.
        final FrameLayout frame = new FrameLayout(getActivity());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        frame.addView(picker, params);
        
        // The label is only added when a unit is given. It starts INVISIBLE so it is not drawn at
        // the frame's left edge before its margin is known.
        if(unit != null) {
            final ShrinkedTextView unitView = new ShrinkedTextView(getActivity(), (int)(5 * getResources().getDisplayMetrics().density));
            unitView.setText(unit);
            unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
            unitView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            unitView.setTextColor(getResources().getColor(R.color.white));
            unitView.setBackground(null);
            unitView.setVisibility(View.INVISIBLE);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            frame.addView(unitView, params2);
            
            final View picker_ = picker;
            // Widths are only known after layout. A left margin of (frameWidth + pickerWidth)/2
            // lands on the right edge of the centered picker. For example, with a 600 px frame and
            // a 300 px picker, the picker spans 150 to 450, so the margin is 450.
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int frameWidth = frame.getWidth();
                    final int viewWidth = picker_.getWidth();
                    FrameLayout.LayoutParams unitLayoutParams = (FrameLayout.LayoutParams) unitView.getLayoutParams();
                    unitLayoutParams.setMargins((frameWidth + viewWidth) / 2, 0, 0, 0);
                    unitView.setVisibility(View.VISIBLE);
                    
                    getActivity();
                    new StringBuilder().append("frameWidth ").append(frameWidth).append(" viewWidth ").append(viewWidth);
                    
                    // Removing the listener makes the placement run once instead of on every later
                    // layout pass.
                    ViewUtils.removeOnGlobalLayoutListener(frame.getViewTreeObserver(), this);
                }
            });
        }
        
        builder.setView(frame);
        // The positive button has no listener, so it only dismisses the dialog, and onDismiss then
        // broadcasts "cancel".
        builder.setPositiveButton(button2, null);
        builder.setNegativeButton(button1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                final Intent intent = new Intent(Actions.NUMBER_PICKER_RESULT);
                intent.putExtra("status", "ok");
                
                int num = 0;
                // Digits are weighted from values[0] down. For example, positions {4,0,7} give
                // 4*100+0*10+7 = 407.
                if(type == Type.N0_999){
                    int gen100 = values[0];
                    int gen10 = values[1];
                    int gen1 = values[2];
                    num = gen100 * 100 + gen10 * 10 + gen1;
                }else if(type == Type.N0_9999){
                    int gen1000 = values[0];
                    int gen100 = values[1];
                    int gen10 = values[2];
                    int gen1 = values[3];
                    num = gen1000 * 1000 + gen100 * 100 + gen10 * 10 + gen1;
                }else if(type == Type.N0_99999){
                    int gen10000 = values[0];
                    int gen1000 = values[1];
                    int gen100 = values[2];
                    int gen10 = values[3];
                    int gen1 = values[4];
                    num = gen10000 * 10000 + gen1000 * 1000 + gen100 * 100 + gen10 * 10 + gen1;
                }else if(type == Type.N0_999999){
                    int gen100000 = values[0];
                    int gen10000 = values[1];
                    int gen1000 = values[2];
                    int gen100 = values[3];
                    int gen10 = values[4];
                    int gen1 = values[5];
                    num = gen100000 * 100000 + gen10000 * 10000 + gen1000 * 1000 + gen100 * 100 + gen10 * 10 + gen1;
                }else if(type == Type.N100_3999){
                    num = (values[0] + 1) * 100 + values[1];
                }else if(type == Type.N5_10 || type == Type.N5_10_AND_STRING){
                    // Position 0 stands for 5, so position 3 gives 8.
                    num = values[0] + 5;
                }else if(type == Type.Clock){
                    num = values[0] * 100 + values[1];
                }
                
                intent.putExtra("number", num);
                // The local broadcast reaches only receivers in this app registered for
                // NUMBER_PICKER_RESULT.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                
                // Set after sending, so the dismissal that follows the click sees it and sends no
                // "cancel".
                resultSent = true;
            }
        });
        AlertDialog dialog = builder.create();
        // Touches outside do not close the dialog. Any close that does happen still goes through
        // onDismiss.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!resultSent) {
            final Intent intent = new Intent(Actions.NUMBER_PICKER_RESULT);
            intent.putExtra("status", "cancel");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
    
}
