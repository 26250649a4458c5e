/*
 * Acts on the choice reported after a setting save: choice 0 returns the flipper to the previous
 * page, while any other value first shows the save-error message and returns only once
 * ErrorDoneListener is told that message is done.
 */
package com.fenmeno.cycling.view;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.util.ViewUtils;

final class ChoiceListener implements DeviceSyncController.OnChoice {
    final DevicePeripheralCCTargetAltitudeView view;

    ChoiceListener(DevicePeripheralCCTargetAltitudeView view) {
        this.view = view;
    }

    @Override
    public final void onChoice(int choice) {
        if(choice == 0) {
            ViewFlipperChild.showPreviousWithData(ViewUtils.findViewFlipperChild(this.view), null);
        }
        else {
            this.view.saver.showMessage(R.string.mes_saving_to_cc_error,
                    new ErrorDoneListener(this.view));
        }
    }
}
