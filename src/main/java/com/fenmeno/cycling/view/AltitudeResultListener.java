/*
 * Handles the number-picker result broadcast for the target-altitude page. When the status check
 * passes, it stores the picked number under "target_altitude" in the app preferences, refreshes
 * the page's value views and tells the computer model a setting changed. In every case it
 * unregisters its waiter, so each registration handles a single result.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.ComputerModel;
import com.fenmeno.cycling.util.BroadcastWaiter;

final class AltitudeResultListener implements BroadcastWaiter.Listener {
    final DevicePeripheralCCTargetAltitudeView view;
    final AppModel appModel;
    final BroadcastWaiter waiter;

    AltitudeResultListener(DevicePeripheralCCTargetAltitudeView view, AppModel appModel,
            BroadcastWaiter waiter) {
        this.view = view;
        this.appModel = appModel;
        this.waiter = waiter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("status");
        // A missing status extra gives null, which fails this check; the number is then ignored,
        // but the waiter is still unregistered below.
        if("".equals(status)) {
            int number = intent.getIntExtra("number", 0);
            SharedPreferences.Editor editor = this.appModel.preferences.edit();
            editor.putInt("target_altitude", number);
            editor.commit();
            this.view.updateValueViews();

            // Assumes the page's model is a ComputerModel; any other model type makes this cast
            // throw.
            ComputerModel model = (ComputerModel) view.model;
            model.notifySettingChanged();
        }

        this.waiter.unregister();
    }
}
