package app.ui;

import android.view.View;

import app.ble.DeviceCommandCallback;
import app.ble.SettingsRepository;
import app.broadcast.ServiceBinding;
import app.trip2.DeviceController;
import app.trip2.DeviceSettings;
import app.trip2.StringFlagAction;

/**
 * Device callbacks and page factory for the device settings screen.
 */
public final class ListViewFactory implements SlideTarget, DeviceListener {

    public final DeviceSettingsView owner;

    public ListViewFactory(final DeviceSettingsView owner) {
        this.owner = owner;
    }

    @Override
    public void onDeviceState(final String object, final boolean deviceSelected) {
        ((ServiceBinding) DeviceController.INSTANCE.binding).execute(new StringFlagAction(object, deviceSelected, 2));
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onSelected(final String s) {
        ((ServiceBinding) DeviceController.INSTANCE.binding).execute(new DeviceSettings(s, 5));
    }

    @Override
    public boolean accepts(final View view) {
        return (view instanceof RecordingIntervalGroup);
    }

    @Override
    public View getContentView() {
        final DeviceSettingsView root = owner;
        // Each call builds a new page from the owner's settings and device manager.
        final RecordingIntervalGroup listView = new RecordingIntervalGroup(root.getContext(), root.cyclingSettings, root.deviceManager);
        listView.setFunctionView(root.functionView);
        return listView;
    }

    @Override
    public void onStop() {
        final SettingsRepository manager = owner.deviceManager.settingsRepository;
        DeviceCommandCallback task = new DeviceCommandCallback(manager, 2);
        manager.executor.execute(task);
    }
}
