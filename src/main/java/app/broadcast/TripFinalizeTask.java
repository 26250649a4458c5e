/*
 * Switches the owner's trip sync controller into its trip phase. It marks each pending entry
 * active only if its key was selected. It then either starts sending trip files from the first
 * entry or moves to removing trips. Settings are sent when a device address is set, and receivers
 * are registered.
 */
package app.broadcast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.core2.LocalReceiverManager;

public final class TripFinalizeTask implements Runnable {
    public final TransferTask owner;
    public final ArrayList selectedKeys;
    public final boolean startTrip;
    public final boolean keepData;

    public TripFinalizeTask(TransferTask owner, ArrayList selectedKeys, boolean startTrip, boolean keepData) {
        this.owner = owner;
        this.selectedKeys = selectedKeys;
        this.startTrip = startTrip;
        this.keepData = keepData;
    }

    @Override
    public final void run() {
        CdtsTripSync ctrl = this.owner.controller;
        NotificationHelper nh = ctrl.listener;
        LocalReceiverManager lrManager = new LocalReceiverManager(ctrl.service, "i");
        ctrl.sendInfoFlag = false;
        ctrl.resetFlags();
        // Notification state 2 is shown with sendInfoFlag as it stands after the clear and
        // resetFlags.
        nh.startNotification(2, ctrl.sendInfoFlag);
        TreeMap tripMap = ctrl.pendingEntries;
        for (Map.Entry entry : (Set<Map.Entry>) tripMap.entrySet()) {
            ((TripEntry) entry.getValue()).active = this.selectedKeys.contains(entry.getKey());
        }
        ctrl.firstSync = false;
        ctrl.hasLastSync = this.startTrip;
        ctrl.sendAllFlag = this.keepData;
        if (this.startTrip) {
            // Sending starts at the first entry in the TreeMap's key order, with the block and
            // pending counters zeroed.
            ctrl.entryIterator = tripMap.entrySet().iterator();
            ctrl.blockCount = 0;
            ctrl.pendingCount = 0;
            // The total is counted only after the received count is cleared.
            ctrl.lastIndex = ctrl.getRemainingEntries();
            ctrl.state = SyncState.TripFile;
        } else {
            ctrl.resetIterator();
            ctrl.state = SyncState.TripRemoving;
        }
        ctrl.mode = 2;
        // Settings are sent only for a non-zero macAddress, while receivers are registered either
        // way.
        if (ctrl.macAddress != 0) {
            ctrl.sendSettings(ctrl.firstSync, 0, false, true, ctrl.macAddress);
        }
        ctrl.registerReceivers(lrManager, nh);
    }
}
