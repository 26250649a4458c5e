/*
 * Once the save-error message is done, flips the page's view flipper back to the previous page,
 * passing no data.
 */
package com.fenmeno.cycling.view;

import com.fenmeno.cycling.util.ViewUtils;

final class ErrorDoneListener implements DeviceSyncController.OnDone {
    final DevicePeripheralCCTargetAltitudeView view;

    ErrorDoneListener(DevicePeripheralCCTargetAltitudeView view) {
        this.view = view;
    }

    @Override
    public final void onDone() {
        ViewFlipperChild.showPreviousWithData(ViewUtils.findViewFlipperChild(this.view), null);
    }
}
