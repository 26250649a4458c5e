/*
 * Clears the controller's suspended flag on an "OK" result, so MilestoneReceiver again appends
 * incoming milestones to the track and moves the camera.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;

public final class PausedOffReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public PausedOffReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        if (result.equals("OK")) {
            controller.suspended = false;
        }
    }
    
}
