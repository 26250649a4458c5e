/*
 * Handles the clock-format screen's callbacks. A menu choice either returns to the previous page
 * (index 0) or reports a save error. A loaded setting selects the 12-hour or 24-hour button from
 * bit value 2 of its flags, and a null setting is reported as a load error.
 */
package app.ui;

import app.core2.ViewUtils;
import app.trip.CommandDispatcher;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

public final class ComputerSettingListener2 implements ComputerSettingListener, IndexListener {
    public final ClockFormatView screen;

    public ComputerSettingListener2(ClockFormatView clockFormatView) {
        this.screen = clockFormatView;
    }

    @Override
    public void onSelected(int index) {
        if (index == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screen), null, false, false, false);
        } else {
            screen.settingsStore.showSaveError(new CommandDispatcher(this, 25));
        }
    }

    @Override
    public void onSettingChanged(ComputerSetting setting) {
        if (setting != null) {
            screen.setting = setting;
            // For example, flags 3 gives 3 & 2 = 2, so 12-hour; flags 1 gives 0, so 24-hour.
            boolean use12 = (setting.flags & 2) != 0;
            screen.use12Hour = use12;
            int selectId;
            if (use12) {
                selectId = R.id.button_12h;
            } else {
                selectId = R.id.button_24h;
            }
            screen.check(selectId);
            return;
        }
        screen.settingsStore.showMessage(R.string.mes_loading_from_cc_error, new CommandDispatcher(this, 24));
    }
}
