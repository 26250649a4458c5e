/*
 * Reacts to one settings switch on DeviceSettingsView, with mode choosing which switch bit to
 * store: 1024 for mode 0, 16384 for mode 1 and 8192 otherwise. After storing the bit, it computes
 * the view's feature flags. Depending on those flags, it either sends a boolean command or writes
 * a ComputerSetting2 through the view's command helper. Mode 1 does this only when the device's
 * stored features have bit 1 set, and mode 0 also queues a ServiceCallback.
 */
package app.ui;

import app.ble.SensorStore2;
import app.cycling.callback.ServiceCallback;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.widget.ToggleCallback;

public final class ToggleListener implements ToggleCallback {
    public final DeviceSettings settings;
    public final DeviceSettingsView presenter;
    public final int mode;

    public ToggleListener(DeviceSettingsView owner, DeviceSettings setting, int mode) {
        super();
        this.mode = mode;
        this.presenter = owner;
        this.settings = setting;
    }

    @Override
    public final void onToggled(boolean value) {
        int features;

        switch (this.mode) {
            case 0: {
                settings.setSwitch(1024, value);
                DeviceSettingsView owner2 = this.presenter;
                DeviceSettings settings3 = this.settings;
                features = DeviceSettingsView.computeFeatureFlags(owner2, settings3);

                // FLAG_NOT_ACTIVE is tested first and outranks FLAG_SELECTED. NOT_ACTIVE with
                // RUNNING sends true, and NOT_ACTIVE alone sends nothing. Without NOT_ACTIVE,
                // SELECTED writes ComputerSetting2; failing that, RUNNING sends false.
                if ((features & RideState.FLAG_NOT_ACTIVE) != 0) {
                    if ((features & RideState.FLAG_RUNNING) != 0) {
                        DeviceSettingsView.sendBooleanCommand(owner2, true);
                    }
                } else if ((features & RideState.FLAG_SELECTED) != 0) {
                    ComputerSetting2 cs2 = settings.buildComputerSetting2();
                    // PeripheralViewFactory with code 3 is handed to the write as its callback.
                    PeripheralViewFactory cb = new PeripheralViewFactory(owner2, 3);
                    owner2.commandHelper.writeComputerSetting2(cs2, cb);
                } else if ((features & RideState.FLAG_RUNNING) != 0) {
                    DeviceSettingsView.sendBooleanCommand(owner2, false);
                }

                // Only mode 0 posts a ServiceCallback. The other modes just store the switch and push
                // settings.
                DeviceSettingsManager manager = owner2.deviceManager;
                // Posted whichever flag branch above was taken, through the manager's dispatcher
                // via runWhenBound.
                ServiceCallback event = new ServiceCallback(value, 3);
                manager.dispatcher.runWhenBound(event);
                break;
            }
            case 1: {
                settings.setSwitch(16384, value);
                SensorStore2 store = SensorStore2.INSTANCE;
                String deviceId = settings.deviceId;
                long caps = store.getFeatures(deviceId);
                // Bit 1 of the stored features gates the whole device update; when it is clear,
                // only the switch bit is stored.
                if ((caps & 1L) != 0L) {
                    DeviceSettingsView owner2 = this.presenter;
                    DeviceSettings settings3 = this.settings;
                    features = DeviceSettingsView.computeFeatureFlags(owner2, settings3);

                    if ((features & RideState.FLAG_NOT_ACTIVE) != 0) {
                        if ((features & RideState.FLAG_RUNNING) != 0) {
                            DeviceSettingsView.sendBooleanCommand(owner2, true);
                        }
                    } else if ((features & RideState.FLAG_SELECTED) != 0) {
                        ComputerSetting2 cs2 = settings.buildComputerSetting2();
                        PeripheralViewFactory cb = new PeripheralViewFactory(owner2, 3);
                        owner2.commandHelper.writeComputerSetting2(cs2, cb);
                    } else if ((features & RideState.FLAG_RUNNING) != 0) {
                        DeviceSettingsView.sendBooleanCommand(owner2, false);
                    }
                }
                break;
            }
            default: {
                settings.setSwitch(8192, value);
                DeviceSettingsView owner2 = this.presenter;
                DeviceSettings settings3 = this.settings;
                features = DeviceSettingsView.computeFeatureFlags(owner2, settings3);

                if ((features & RideState.FLAG_NOT_ACTIVE) != 0) {
                    if ((features & RideState.FLAG_RUNNING) != 0) {
                        DeviceSettingsView.sendBooleanCommand(owner2, true);
                    }
                } else if ((features & RideState.FLAG_SELECTED) != 0) {
                    ComputerSetting2 cs2 = settings.buildComputerSetting2();
                    PeripheralViewFactory cb = new PeripheralViewFactory(owner2, 3);
                    owner2.commandHelper.writeComputerSetting2(cs2, cb);
                } else if ((features & RideState.FLAG_RUNNING) != 0) {
                    DeviceSettingsView.sendBooleanCommand(owner2, false);
                }
                break;
            }
        }
    }
}
