package app.task;

import android.bluetooth.BluetoothGatt;

import app.ble.GattCallbackHandler;
import app.ble.SensorInfo;
import app.cycling.core.ButtonReceiver;
import app.cycling.core.CyclingComputer2;

/**
 * A posted or scheduled task whose kind selects what run does with the owner. Kind 2 is the
 * configuration timeout of a GattCallbackHandler; kind 3 starts a Thread.
 */
public final class BlinkTask implements Runnable {
    public final int kind;
    public final Object owner;

    public BlinkTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                // No disconnect came within 5 s of the timestamp write: the pending CC sensor is
                // recorded and its postponed discovery broadcast is sent.
                GattCallbackHandler handler = (GattCallbackHandler) this.owner;
                BluetoothGatt gatt = (BluetoothGatt) handler.pendingGatt.getAndSet(null);
                SensorInfo sensor = (SensorInfo) handler.pendingConfig.getAndSet(null);
                if (gatt != null && sensor != null) {
                    handler.manager.connections.updateConnection(gatt, sensor.type, sensor.channel, sensor.reconnect, 0, false);
                    handler.broadcastDiscovered(gatt, sensor.type, sensor.reconnect, sensor.channel, 0);
                }
                return;
            }
            case 3:
                ((Thread) this.owner).start();
                return;
            case 4: {
                // Completes a pending SMS alert as SegmentTask mode 1 does for mail: Y turns into
                // Z, only if Y is still set.
                CyclingComputer2 computer = ((ButtonReceiver) this.owner).owner;
                if (computer.flagY) {
                    computer.flagY = false;
                    computer.flagZ = true;
                    CyclingComputer2.applyFlags(computer);
                    computer.sendFrame(true);
                }
                return;
            }
            case 14: {
                // The firmware page asks for the computer's ride memory (TransferTask mode 1): the
                // summary phase starts with the session start, and its end (finishSync) releases the
                // queue that waits on it.
                app.broadcast.CdtsTripSync sync = ((app.broadcast.TransferTask) this.owner).controller;
                app.core2.LocalReceiverManager receivers = new app.core2.LocalReceiverManager(sync.service, "i");
                sync.resetFlags();
                sync.state = app.broadcast.SyncState.TripSummary;
                if (sync.sendTimeSync()) {
                    sync.registerReceivers(receivers, sync.listener);
                }
                return;
            }
            case 17: {
                // A second after the computer went away (or stopped answering) at the end of a
                // firmware transfer: the transfer ends as done.
                app.broadcast.FirmwareTransfer transfer = (app.broadcast.FirmwareTransfer) ((app.trip.CommandDispatcher) this.owner).target;
                transfer.finishTransfer(0);
                return;
            }
            case 18:
                // Ten seconds after a firmware transfer ended as done, the restarted computer's
                // display ticks again.
                ((app.broadcast.FirmwareTransfer) this.owner).controller.computer.flagJ = false;
                return;
            case 24: {
                // The list was held past half its over-scroll distance for over a second: the
                // footer switches to the release prompt, which onTouchEvent then acts on.
                app.ui.ListFooterView footer = app.ui.TimelineListView.footerViewOf(((app.ui.IdleTimerTask) this.owner).timer);
                if (footer != null) {
                    footer.type = app.ui.PullState.Release;
                    footer.messageView.setText(com.fenmeno.cycling.R.string.release_to_load_more);
                    footer.messageView.setCompoundDrawablesWithIntrinsicBounds(com.fenmeno.cycling.R.drawable.reload, 0, 0, 0);
                }
                return;
            }
            case 26:
            case 27: {
                // Half a second after the activity list's monthly summaries (26) or the all-activity
                // totals (27) came: the waiting dialog that the page showed when the menu closed goes.
                Object page = ((app.cycling.callback.DispatchReceiver) this.owner).target;
                app.compat.FragmentManagerDelegate manager = page instanceof app.ui.FlipperPanel
                        ? ((app.ui.FlipperPanel) page).presenter : ((app.ui.ActivitySummaryView) page).host;
                app.dialog.AutoPauseDialog dialog = app.dialog.AutoPauseDialog.find(((android.view.View) page).getContext(), manager);
                if (dialog != null) {
                    dialog.dismiss(((android.view.View) page).getContext(), manager);
                }
                return;
            }
            default:
                return;
        }
    }
}
