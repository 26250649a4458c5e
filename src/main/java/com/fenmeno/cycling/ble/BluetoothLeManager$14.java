/*
 * Queued TaskQueue task that calls startConnect with zero delay and val$a fixed at true. The call
 * sits between BluetoothLeManager.access$8900 and access$9000.
 */
package com.fenmeno.cycling.ble;

final class BluetoothLeManager$14 implements TaskQueue.Task {
    final BluetoothLeManager this$0;
    final boolean val$a;

    BluetoothLeManager$14(BluetoothLeManager BluetoothLeManager) {
        this$0 = BluetoothLeManager;
        val$a = true;
    }

    @Override
    public final void run() {
        BluetoothLeManager.access$8900(this$0);
        this$0.startConnect(0L, val$a);
        BluetoothLeManager.access$9000(this$0);
    }
}
