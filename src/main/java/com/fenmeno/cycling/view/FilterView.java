/*
 * A radio-group filter for All, Trip or Summary. The group's change callback shows a check icon on
 * the selected button, maps the checked id to a Type and notifies the listener only when the Type
 * actually changes. setType stores the new Type before checking its button, so a programmatic
 * change does not reach the listener.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.ButtonStyles;

public final class FilterView extends LinearLayout {

    enum Type {
        All,
        Trip,
        Summary,
    }

    public interface FilterChangeListener {
        public void onFilterChanged(Type type);
    }

    private Type type;
    private FilterChangeListener listener;

    public FilterView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.filter, this);

        RadioGroup filterGroup = (RadioGroup) findViewById(R.id.group_filter);
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton button1 = (RadioButton) radioGroup.findViewById(R.id.button_all);
                RadioButton button2 = (RadioButton) radioGroup.findViewById(R.id.button_trip);
                RadioButton button3 = (RadioButton) radioGroup.findViewById(R.id.button_summary);

                // Each button carries the check drawable in its right-hand compound slot only
                // while it is checked.
                int left = button1.isChecked() ? ButtonStyles.Icons.CHECK : 0;
                button1.setCompoundDrawablesWithIntrinsicBounds(0, 0, left, 0);
                left = button2.isChecked() ? ButtonStyles.Icons.CHECK : 0;
                button2.setCompoundDrawablesWithIntrinsicBounds(0, 0, left, 0);
                left = button3.isChecked() ? ButtonStyles.Icons.CHECK : 0;
                button3.setCompoundDrawablesWithIntrinsicBounds(0, 0, left, 0);

                // Any id other than the three buttons, such as -1 when the group is cleared, maps
                // to All.
                Type filterType = Type.All;

                if(checkedId == R.id.button_all) {
                    filterType = Type.All;
                }
                else if(checkedId == R.id.button_trip) {
                    filterType = Type.Trip;
                }
                else if(checkedId == R.id.button_summary) {
                    filterType = Type.Summary;
                }

                // Skipping equal types is what keeps setType from notifying, since setType assigns
                // type before checking the button.
                if(type != filterType) {
                    type = filterType;
                    if(listener != null) {
                        listener.onFilterChanged(type);
                    }
                }
            }
        });

        // Runs in the constructor, before any listener can be set, so the initial All is never
        // reported.
        setType(Type.All);
    }

    public final Type getType() {
        return this.type;
    }

    public final void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A null Type is stored but checks no button.
     */
    public final void setType(Type type) {
        this.type = type;

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group_filter);
        if(type == Type.All) {
            radioGroup.check(R.id.button_all);
        }
        else if(type == Type.Trip) {
            radioGroup.check(R.id.button_trip);
        }
        else if(type == Type.Summary) {
            radioGroup.check(R.id.button_summary);
        }
    }
}
