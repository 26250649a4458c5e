package app.broadcast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.core2.LocalReceiverManager;

/**
 * Marks the selected trips, then starts either transferring them or removing them.
 */
public final class TripFinalizeTask implements Runnable {
    public final TripController owner;
    public final ArrayList selectedKeys;
    public final boolean startTrip;
    public final boolean keepData;

    public TripFinalizeTask(TripController owner, ArrayList selectedKeys, boolean startTrip, boolean keepData) {
        this.owner = owner;
        this.selectedKeys = selectedKeys;
        this.startTrip = startTrip;
        this.keepData = keepData;
    }

    @Override
    public final void run() {
        CdtsTripSync ctrl = this.owner.tripSync;
        NotificationHelper nh = ctrl.notificationHelper;
        LocalReceiverManager lrManager = new LocalReceiverManager(ctrl.context, "i");
        // Cleared before the notification, so state 2 is shown as not started.
        ctrl.started = false;
        ctrl.resetState();
        nh.startNotification(2, ctrl.started);
        TreeMap tripMap = ctrl.trips;
        for (Map.Entry entry : (Set<Map.Entry>) tripMap.entrySet()) {
            ((TripEntry) entry.getValue()).selected = this.selectedKeys.contains(entry.getKey());
        }
        ctrl.hasError = false;
        ctrl.startTrip = this.startTrip;
        ctrl.keepData = this.keepData;
        if (this.startTrip) {
            // The iteration covers the whole map in TreeMap key order, starting at index 0.
            ctrl.tripIterator = tripMap.entrySet().iterator();
            ctrl.tripIndex = 0;
            ctrl.prepareTransfer();
            // The total is counted only after prepareTransfer has run.
            ctrl.transferTotal = ctrl.countTransferTotal();
            ctrl.phase = SaveTaskHolder.TripFile;
        } else {
            ctrl.prepareRemoval();
            ctrl.phase = SaveTaskHolder.TripRemoving;
        }
        ctrl.mode = 2;
        // A status is sent only when there is a non-zero pending request id.
        if (ctrl.pendingId != 0) {
            ctrl.sendStatus(ctrl.hasError, 0, false, true, ctrl.pendingId);
        }
        ctrl.startTransfer(lrManager, nh);
    }
}
