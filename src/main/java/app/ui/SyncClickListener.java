/*
 * Handles clicks on the tire circumference screen. For code 0, if the screen is marked dirty, it
 * saves: it refreshes the sensor store, sends the store's accessory and sensor-set lists, and
 * shows the save progress. Otherwise code 0 just returns to the previous page. Every other code
 * opens the tire size picker.
 */
package app.ui;

import android.view.View;

import app.ble.SensorStore2;
import app.core2.ViewUtils;

import java.util.ArrayList;

public final class SyncClickListener implements View.OnClickListener {
    public final int action;
    public final TireCircumferenceView screen;

    public SyncClickListener(TireCircumferenceView tireSettingView, int clickId) {
        this.action = clickId;
        this.screen = tireSettingView;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            // The default label comes first, but Java still takes case 0 for code 0 regardless of
            // the order.
            default:
                TireCircumferenceView.showTireSizePicker(screen);
                return;

            case 0:
                TireCircumferenceView tireSetting2 = this.screen;
                if (tireSetting2.dirty) {
                    SensorStore2.INSTANCE.refresh();
                    ArrayList accessories = SensorStore2.INSTANCE.accessorySensors;
                    ArrayList sensorSets = SensorStore2.INSTANCE.sensorSets;
                    tireSetting2.prefs.sendLists(accessories, sensorSets);
                    SwitchingCallback callback = new SwitchingCallback(tireSetting2, 14);
                    tireSetting2.controllerHelper.showSaveProgress(accessories, callback);
                } else {
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screen), null, false, false, false);
                }
        }
    }
}
