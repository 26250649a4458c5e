/*
 * Reacts to broadcasts sent during a pairing session, with the action code picking one of three
 * paths. A discovery queues each new address's extras in the host's pendingPairings and alerts the
 * user only for the first queued sensor. A pairing result replaces any stored device with that
 * address, creates the sensor and saves it as enabled, or shows an over-pairing alert when no
 * sensor can be created. Any other code ends the attempt through DeviceView.finishPairingAttempt.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.core2.ReceiverCallback;
import app.ble.SensorStore;
import app.ble.SensorStore2;

import com.fenmeno.cycling.type.Sensor;

public final class PairingReceiver implements ReceiverCallback {
    // 0: sensor discovered, 1: sensor paired, otherwise: pairing finished
    public final int action;
    public final DeviceView host;

    public PairingReceiver(DeviceView deviceView, int action) {
        this.action = action;
        this.host = deviceView;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (action) {
            case 0: {
                intent.getStringExtra("device");
                final int typet = DeviceView.INITIAL_STATE;
                String stringExtra = intent.getStringExtra("address");
                boolean added;
                // Discovery goes on only when add returns true, so an address the collection
                // refuses as already present causes no second alert.
                synchronized (this.host.addresses) {
                    added = this.host.addresses.add(stringExtra);
                }
                if (added) {
                    // The addresses lock is released before pendingPairings is locked, so the two
                    // locks are never held together here.
                    synchronized (this.host.pendingPairings) {
                        boolean empty = this.host.pendingPairings.isEmpty();
                        this.host.pendingPairings.add(intent.getExtras());
                        // Only the first queued sensor is shown right away
                        if (empty) {
                            String stringExtra2 = intent.getStringExtra("device");
                            String sensorName = intent.getStringExtra("sensor");
                            int manufacture = intent.getIntExtra("manufacture", 0);
                            Sensor createSensor = SensorStore2.INSTANCE.createSensor(stringExtra, sensorName, manufacture, intent.getIntExtra("powerSensorType", 0), intent.getIntExtra("services", 0), intent.getIntExtra("CEDSCharacteristics", 0));
                            this.host.showDiscoveredAlert(stringExtra, stringExtra2, sensorName, manufacture, createSensor);
                        }
                    }
                }
                return;
            }
            case 1: {
                intent.getStringExtra("device");
                String stringExtra3 = intent.getStringExtra("address");
                intent.getStringExtra("device");
                String sensorName = intent.getStringExtra("sensor");
                int manufacture = intent.getIntExtra("manufacture", 0);
                int powerSensorType = intent.getIntExtra("powerSensorType", 0);
                int services = intent.getIntExtra("services", 0);
                int characteristics = intent.getIntExtra("CEDSCharacteristics", 0);
                // getClass() here throws NullPointerException if settingStore is null, before any
                // stored device is deleted.
                this.host.controller.settingStore.getClass();
                // The old record for this address is removed first, so the save below replaces it
                // instead of adding a second entry.
                SensorStore.deleteDevice(stringExtra3);
                SensorStore2 sensorStore2 = SensorStore2.INSTANCE;
                Sensor createSensor2 = sensorStore2.createSensor(stringExtra3, sensorName, manufacture, powerSensorType, services, characteristics);
                // A null sensor ends the handler with only the alert, so nothing is saved or
                // enabled for this address.
                if (createSensor2 == null) {
                    DeviceView.showOverPairingAlert(this.host);
                    return;
                }
                String formatSensorId = SensorStore2.formatSensorId(createSensor2);
                this.host.controller.settingStore.getClass();
                sensorStore2.saveSensor(stringExtra3, formatSensorId, sensorName, createSensor2);
                // The sensor is enabled only after it has been saved under its formatted id.
                sensorStore2.setSensorEnabled(stringExtra3, true);
                return;
            }
            default:
                int typ = DeviceView.INITIAL_STATE;
                DeviceView.finishPairingAttempt(this.host);
                return;
        }
    }
}
