/*
 * Replaces the queue of pending lap points with the laps in the broadcast's "laps" list, without
 * drawing anything; they appear when flushPendingPoints next runs.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.util.BroadcastWaiter;

import java.util.List;

public final class LapsResumeReceiver implements BroadcastWaiter.Listener {

    final MapController controller;

    public LapsResumeReceiver(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Locks pendingPoints before the lap list, the same order resume uses.
        synchronized (controller.pendingPoints) {
            controller.pendingPoints.clear();
            List<Lap> laps = intent.getParcelableArrayListExtra("laps");
            synchronized (laps) {
                for (Lap lap : laps) {
                    controller.addLapPoint(null, lap);
                }
            }
        }
    }
    
}
