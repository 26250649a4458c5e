/*
 * Sets the controller's suspended flag on an "OK" result; while it is set, MilestoneReceiver still
 * records lastMilestone but adds no track points.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;

public final class PausedOnReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public PausedOnReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        if (result.equals("OK")) {
            controller.suspended = true;
        }
    }
    
}
