/*
 * Handles clicks on the lap layout screen, choosing its behaviour by the action code fixed at
 * construction. Code 0 reads the chosen division and seconds from two radio groups, writes them
 * into the screen's Config if either has changed, and returns to the previous page. Code 1 sets
 * division 3, and any other code sets the division mapped from the six-division button.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import app.core2.ViewUtils;
import app.sensor.Config;

import com.fenmeno.cycling.R;

import java.util.Arrays;

public final class DivisionClickListener implements View.OnClickListener {
    public final int action;

    public final LapLayoutView screen;

    public DivisionClickListener(LapLayoutView lapLayoutView, int clickId) {
        this.action = clickId;
        this.screen = lapLayoutView;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                LapLayoutView layoutView = screen;
                int checkedId = ((RadioGroup) layoutView.findViewById(R.id.group_div)).getCheckedRadioButtonId();
                int division = LapLayoutView.divisionFromId(checkedId);
                // This stays 0 when no seconds button is checked, or when the checked one is not
                // among the five listed.
                int intervalSeconds = 0;
                checkedId = ((RadioGroup) layoutView.findViewById(R.id.group_sec)).getCheckedRadioButtonId();
                if (checkedId == R.id.button_sec1) {
                    intervalSeconds = 1;
                } else if (checkedId == R.id.button_sec2) {
                    intervalSeconds = 2;
                } else if (checkedId == R.id.button_sec3) {
                    intervalSeconds = 3;
                } else if (checkedId == R.id.button_sec4) {
                    intervalSeconds = 4;
                } else if (checkedId == R.id.button_sec5) {
                    intervalSeconds = 5;
                }
                Config d = layoutView.data;
                // Config is rewritten only when the division or the seconds differ from the stored
                // bytes; either way, the page is closed below with TRUE.
                if (!(division == d.configByteC && intervalSeconds == d.configByteB)) {
                    // The new data keeps the old length, copies only the first division bytes and
                    // leaves the rest zero. For example, division 3 with 8 old bytes keeps bytes 0
                    // to 2 and zeroes bytes 3 to 7.
                    byte[] newData = new byte[d.configData.length];
                    Arrays.fill(newData, (byte) 0);
                    int i = 0;
                    while (i < division) {
                        byte[] oldData = layoutView.data.configData;
                        // The loop stops early if division exceeds the old data length, so the
                        // copy never reads past the end.
                        if (i >= oldData.length) {
                            break;
                        }
                        newData[i] = oldData[i];
                        i++;
                    }
                    d = layoutView.data;
                    d.configByteB = (byte) intervalSeconds;
                    d.configByteC = (byte) division;
                    d.configData = newData;
                }
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.screen), Boolean.TRUE, false, false, false);
                return;
            case 1:
                int DIVISION_3 = 3;
                LapLayoutView.setDivision(this.screen, DIVISION_3);
                return;
            default:
                int divSelectId = R.id.button_div6;
                LapLayoutView.setDivision(this.screen, LapLayoutView.divisionFromId(divSelectId));
                return;
        }
    }
}
