/*
 * Connects DeviceSettingsView to device services. Device-state and selection callbacks hand
 * StringFlagAction and DeviceSettings tasks to runWhenBound on ScreenshotSaver's listener, cast to
 * ServiceBinding. As a slide target, it builds a RecordingIntervalGroup page sharing the owner's
 * fragment manager, device manager and function view. onStop passes a DeviceCommandCallback (mode
 * 2) to the setting store's sensor store the same way.
 */
package app.ui;

import android.view.View;

import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.trip2.ScreenshotSaver;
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
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new StringFlagAction(object, deviceSelected, 2));
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onSelected(final String s) {
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new DeviceSettings(s, 5));
    }

    @Override
    public boolean accepts(final View view) {
        // Matches the only page type getContentView builds.
        return (view instanceof RecordingIntervalGroup);
    }

    @Override
    public View getContentView() {
        final DeviceSettingsView root = owner;
        final RecordingIntervalGroup listView = new RecordingIntervalGroup(root.getContext(), root.fragmentManager, root.deviceManager);
        listView.setFunctionView(root.functionView);
        return listView;
    }

    @Override
    public void onStop() {
        final SensorStore manager = owner.deviceManager.settingStore;
        DeviceCommandCallback task = new DeviceCommandCallback(manager, 2);
        manager.sensorStore.runWhenBound(task);
    }
}
