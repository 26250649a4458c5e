/*
 * Sets the controller's background flag when the broadcast arrives; while it is set,
 * MilestoneReceiver still extends the track but stops moving the camera.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;

public final class BackgroundOnReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public BackgroundOnReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        controller.background = true;
    }

}
