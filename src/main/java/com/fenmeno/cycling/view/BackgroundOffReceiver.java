/*
 * Clears the controller's background flag when the broadcast arrives, so MilestoneReceiver again
 * moves the camera to follow each new track point.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.util.BroadcastWaiter;

public final class BackgroundOffReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public BackgroundOffReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        controller.background = false;
    }
    
}
