/*
 * Click handler for DisplayCustomizationView, where mode selects the action. Mode 0 saves or goes
 * back. Modes 1 to 3 open the picker for the upper, middle or lower item. Any other mode asks for
 * confirmation before resetting. A save compares the loaded ComputerSetting with the edited
 * SettingValues and writes only when they differ. ComputerSettingViewFactory with kind 1 receives
 * the write result.
 */
package app.ui;

import android.view.View;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.sensor.SettingValue;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

public final class SettingsClickListener2 implements View.OnClickListener {

    public final int mode;
    public final DisplayCustomizationView owner;

    public SettingsClickListener2(final DisplayCustomizationView owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        DisplayCustomizationView owner = this.owner;
        switch (mode) {
            case 0:
                final ComputerSetting settings = owner.computerSetting;
                // With no loaded setting there is nothing to compare, so the code goes straight
                // back.
                if (settings != null) {
                    final byte valueA = settings.upperItem;
                    // The cast keeps the low eight bits, so a value of 200 would become -56.
                    final byte valueB = (byte) owner.upperItem.value;
                    final SettingValue lowerItem = owner.lowerItem;
                    final SettingValue middleItem = owner.middleItem;
                    // Example: loaded values 3, 1, 0 against edits 3, 2, 0 differ in the middle
                    // item, so all three bytes are written; if all three match, the code goes back
                    // without writing.
                    if ((valueA != valueB) || (settings.lowerItem != (byte) lowerItem.value) || (settings.middleItem != (byte) middleItem.value)) {
                        // The loaded object is changed in place before the write, so
                        // owner.computerSetting shows the edits whatever the write result.
                        settings.upperItem = valueB;
                        settings.middleItem = (byte) middleItem.value;
                        int value = (byte) lowerItem.value;
                        settings.lowerItem = (byte) value;
                        ComputerSettingViewFactory listener = new ComputerSettingViewFactory(owner, 1);
                        owner.handler.writeComputerSetting(settings, listener);
                        // Returning here skips the back navigation;
                        // ComputerSettingViewFactory.onSelected then goes back or shows the save
                        // error.
                        return;
                    }
                }

                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
                return;
            case 1:
                SettingValue item = owner.upperItem;
                // Each picker page gets its own SettingValue as the screen item; factory kinds 2,
                // 3 and 4 build pages for the upper, middle and lower items.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, item, new ComputerSettingViewFactory(owner, 2));
                return;
            case 2:
                item = owner.middleItem;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, item, new ComputerSettingViewFactory(owner, 3));
                return;
            case 3:
                item = owner.lowerItem;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, item, new ComputerSettingViewFactory(owner, 4));
                return;
            default:
                LocalReceiverManager local = new LocalReceiverManager(owner.getContext(), "Activity");
                // The result receiver, keyed "Activity", is registered before the dialog is shown,
                // so the answer is not missed.
                local.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(owner, local, 23));
                local.registerWithSystem();
                (SimpleDialogFragment.newInstance(owner.getContext().getString(R.string.mes_reset_screen_settings_alert), owner.getContext().getString(R.string.dialog_ok), owner.getContext().getString(R.string.dialog_cancel))).showNowIn(owner.getContext(), owner.controller);
                return;
        }
    }
}
