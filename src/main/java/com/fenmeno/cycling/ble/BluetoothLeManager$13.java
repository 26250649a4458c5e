/*
 * Listens to bond state for one device on behalf of one BluetoothLeManager. Only onBonded acts: it
 * passes the device and the manager's connectCallback to BluetoothLeManager.access$3900. The other
 * three callbacks read TAG and do nothing else.
 */
package com.fenmeno.cycling.ble;

import android.bluetooth.BluetoothDevice;

final class BluetoothLeManager$13 implements BluetoothLeManager.BondListener {
    final BluetoothLeManager this$0;
    final BluetoothDevice val$a;

    BluetoothLeManager$13(BluetoothLeManager bluetoothleManager, BluetoothDevice bluetoothdevice) {
        this$0 = bluetoothleManager;
        val$a = bluetoothdevice;
    }

    @Override
    public final void onBondRequest() {
        String tag = BluetoothLeManager.TAG;
    }

    @Override
    public final void onBonding() {
    }

    @Override
    public final void onBonded() {
        String tag = BluetoothLeManager.TAG;
        BluetoothLeManager.access$3900(this$0, val$a, this$0.connectCallback);
    }

    @Override
    public final void onBondNone() {
        String tag = BluetoothLeManager.TAG;
    }
}
