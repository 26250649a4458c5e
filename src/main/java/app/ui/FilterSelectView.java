/*
 * Shows a vertical radio group to pick the list filter (All, Trip or Summary), starting at All.
 * setType records the mode and checks the matching button, while OptionCheckListener kind 10
 * reacts to the user's choices. The listener given to setListener is only stored here.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;

public final class FilterSelectView extends LinearLayout {
    public ViewMode type;
    public Tagged listener;

    public FilterSelectView(Context context) {
        super(context);
        this.setup(context);
    }

    private void setup(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.filter, this);
        RadioGroup group = (RadioGroup) this.findViewById(R.id.group_filter);
        group.setOnCheckedChangeListener(new OptionCheckListener(this, 10));
        // Must run after the inflate, because setType looks the radio group up by id.
        this.setType(ViewMode.All);
    }

    public ViewMode getType() {
        return this.type;
    }

    public void setListener(Tagged listener) {
         this.listener = listener;
    }

    /**
     * A mode other than the three still replaces type but leaves the previously checked button in
     * place.
     */
    public void setType(ViewMode viewMode) {
        this.type = viewMode;
        RadioGroup group = (RadioGroup) this.findViewById(R.id.group_filter);
        if(this.type == ViewMode.All) {
            group.check(R.id.button_all);
        } else if(this.type == ViewMode.Trip) {
            group.check(R.id.button_trip);
        } else if(this.type == ViewMode.Summary) {
            group.check(R.id.button_summary);
        }
    }
}
