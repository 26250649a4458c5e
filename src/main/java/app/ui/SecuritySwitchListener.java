/*
 * Saves one of two security switches: mode 0 writes computer_security_availability and any other
 * mode writes sensor_security_availability. It then rebuilds a flag value from both saved settings
 * and hands FitHeaderPacket(flags, 3) to the owner's BaseController dispatcher through
 * runWhenBound.
 */
package app.ui;

import com.fenmeno.cycling.widget.ToggleCallback;
import app.trip2.BaseController;
import app.trip2.SettingsStore;
import app.cycling.callback.FitHeaderPacket;
import app.intent.Utils;

public final class SecuritySwitchListener implements ToggleCallback {

    public final SecuritySettingsView owner;
    public final SettingsStore store;
    public final int mode;

    public SecuritySwitchListener(SecuritySettingsView view, SettingsStore store, int mode) {
        this.mode = mode;
        this.owner = view;
        this.store = store;
    }

    @Override
    public final void onToggled(boolean state) {
        switch (this.mode) {
            case 0:
                Utils.saveBoolean(this.store.prefs, "computer_security_availability", state);
                SecuritySettingsView view1 = this.owner;
                SettingsStore store1 = SettingsStore.INSTANCE;
                // Both settings are read back from SettingsStore.INSTANCE, not from state. Bit 0
                // is the computer setting and bit 1 the sensor setting: computer only gives 1,
                // sensor only gives 2, both give 3, and neither gives 0.
                boolean computerAuth = store1.prefs.getBoolean("computer_security_availability", false);
                int flags = 0;
                if (computerAuth)
                    flags = 1;
                if (store1.prefs.getBoolean("sensor_security_availability", false))
                    flags |= 2;
                BaseController manager = view1.settings;
                FitHeaderPacket packet = new FitHeaderPacket(flags, 3);
                manager.dispatcher.runWhenBound(packet);
                break;
            default:
                Utils.saveBoolean(this.store.prefs, "sensor_security_availability", state);
                SecuritySettingsView view2 = this.owner;
                SettingsStore store2 = SettingsStore.INSTANCE;
                // Same steps as mode 0; only the key written differs.
                boolean computerAuth2 = store2.prefs.getBoolean("computer_security_availability", false);
                int flags2 = 0;
                if (computerAuth2)
                    flags2 = 1;
                if (store2.prefs.getBoolean("sensor_security_availability", false))
                    flags2 |= 2;
                BaseController manager2 = view2.settings;
                FitHeaderPacket packet2 = new FitHeaderPacket(flags2, 3);
                manager2.dispatcher.runWhenBound(packet2);
                break;
        }
    }
}
