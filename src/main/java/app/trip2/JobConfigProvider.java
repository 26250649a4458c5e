/*
 * A small callback whose behaviour in several listener interfaces depends on the kind value given
 * at construction. Device state and selection events are queued on the ServiceBinding held by
 * ScreenshotSaver.instance. onServiceReady picks a recording command by kind, and onStop queues a
 * device command on the store held by SettingSyncTask.instance. get builds a datatransport
 * SchedulerConfig with per-priority delays and flags, and wrapComponents wraps the factory of each
 * named Firebase component in a trace. Several other callbacks ignore their input.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.ble.StringPairMatcher;
import app.broadcast.CyclingService;
import app.broadcast.ServiceBinding;
import app.broadcast.ServiceCallback;
import app.broadcast.SettingListener;
import app.core2.ProgressListener;
import app.core2.ReceiverCallback;
import app.ui.DeviceListener;
import app.ui.DismissListener;
import app.ui.DismissListener2;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.ToggleCallback;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.WallTimeClock;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.tracing.FirebaseTrace;
import di.provider.ScopedSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JobConfigProvider implements ServiceCallback, StringPairMatcher, SettingListener, ProgressListener, DismissListener2, DeviceListener, DismissListener, ToggleCallback, ReceiverCallback, ScopedSource
{
	/**
	 * TripRepository creates this with 0 in sendClear2 and 3 in onConnected, and onServiceReady
	 * maps these values to a pause and to the stored auto-lap setting.
	 */
	public final int kind;
	public JobConfigProvider(int i) {
		this.kind = i;
	}

	private void onAccountsApplied()
	{
	}

	private void release()
	{
	}

	private void reset()
	{
	}

	private void onOpened()
	{
	}

	private void onClosed()
	{
	}

	private void onAdd(String str)
	{
	}

	private void remove(String str)
	{
	}

	private void onNameChanged(String str)
	{
	}

	private void onIndexChanged(int i)
	{
	}

	private void onCountChanged(int i)
	{
	}

	private void onValueChanged(int i)
	{
	}

	@Override
	public void onDeviceState(String deviceName, boolean connected)
	{
		// The cast assumes the listener is a ServiceBinding, and any other type throws
		// ClassCastException. The StringFlagAction carries the name, the connection flag and 2,
		// and it runs once the binding is ready.
		ServiceBinding listener = (ServiceBinding) ScreenshotSaver.instance.listener;
		listener.runWhenBound(new StringFlagAction(deviceName, connected, 2));
	}

	@Override
	public void onConnect()
	{
	}

	@Override
	public void onSettingsLoaded(ComputerSetting setting, byte[] data, ArrayList list)
	{
	}

	@Override
	public void onSelected(String deviceName)
	{
		ServiceBinding listener = (ServiceBinding) ScreenshotSaver.instance.listener;
		// A DeviceSettings action built from the selected name and 5 is queued in the same way as
		// in onDeviceState.
		listener.runWhenBound(new DeviceSettings(deviceName, 5));
	}

	@Override
	public boolean matches(String str, String str2)
	{
		// The first string is ignored. Any pair matches unless the second string is exactly "CC",
		// and a null second string also matches.
		return !"CC".equals(str2);
	}

	@Override
	public void onProgress(int i)
	{
		int kind = this.kind;
	}

	/**
	 * Builds a SchedulerConfig on a WallTimeClock. Default priority gets a delta of 30000 ms (30
	 * s), highest gets 1000 ms (1 s) and very low gets 86400000 ms (24 h). Every priority has a
	 * maximum delay of 24 h. Only very low requires an unmetered network and an idle device.
	 */
	@Override
	public Object get()
	{
		// Scheduling limits per event priority
		Clock clock = new WallTimeClock();
		HashMap map = new HashMap();
		Priority defaultPriority = Priority.DEFAULT;
		// The empty set is never null, so the null checks on flags below cannot throw.
		Set flags = Collections.EMPTY_SET;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(defaultPriority, SchedulerConfig.ConfigValue.builder().setDelta(30000L).setMaxAllowedDelay(86400000L).setFlags(flags).build());
		Priority highestPriority = Priority.HIGHEST;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(highestPriority, SchedulerConfig.ConfigValue.builder().setDelta(1000L).setMaxAllowedDelay(86400000L).setFlags(flags).build());
		Priority veryLowPriority = Priority.VERY_LOW;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		SchedulerConfig.Flag[] idleFlags = {SchedulerConfig.Flag.NETWORK_UNMETERED, SchedulerConfig.Flag.DEVICE_IDLE};
		// The very-low flags are kept in an unmodifiable set, so they cannot be changed through
		// this reference once they are in the config.
		Set idleFlagSet = Collections.unmodifiableSet(new HashSet(Arrays.asList(idleFlags)));
		if (idleFlagSet == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(veryLowPriority, SchedulerConfig.ConfigValue.builder().setDelta(86400000L).setMaxAllowedDelay(86400000L).setFlags(idleFlagSet).build());
		// Every Priority value needs its own map entry, or this throws. A new priority value
		// requires a new put above.
		if (map.keySet().size() < Priority.values().length) {
			throw new IllegalStateException("Not all priorities have been configured");
		}
		// The entries are copied in HashMap iteration order. That order does not matter because
		// each priority is a separate key.
		SchedulerConfig.Builder builder = SchedulerConfig.builder().setClock(clock);
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			builder.addConfig((Priority) entry.getKey(), (SchedulerConfig.ConfigValue) entry.getValue());
		}
		return builder.build();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

	@Override
	public void onToggled(boolean enabled)
	{
	}

	@Override
	public void onServiceReady(CyclingService service) throws RemoteException
	{
		// 0 pauses recording (setRecording runs pauseRecording), 1 resumes it (clearLaps runs
		// resumeRecording), 2 flushes data, and any other value applies the stored auto-lap setting.
		switch (kind) {
		case 0:
			service.setRecording(false);
			return;
		case 1:
			service.clearLaps();
			return;
		case 2:
			service.flushData();
			return;
		default:
			// The auto-lap value is read from SettingsStore when the service becomes ready, not
			// when this object was created.
			service.setAutoLap(SettingsStore.INSTANCE.getAutoLap());
			return;
		}
	}

	@Override
	public void onDismiss()
	{
		int i = kind;
	}

	@Override
	public void onError(String str)
	{
		int i = kind;
	}

	@Override
	public void onStop()
	{
		// The cast assumes the payload is a SensorStore. The command is built from that store and
		// the value 2.
		SensorStore store = (SensorStore) SettingSyncTask.instance.payload;
		DeviceCommandCallback command = new DeviceCommandCallback(store, 2);
		// The command is queued on the store's service binding and runs once the service is bound.
		store.sensorStore.runWhenBound(command);
	}

	/**
	 * Returns a new list with the registrar's components in the same order. Components with a null
	 * name are added unchanged, and the registrar's own list is only read.
	 */
	public List wrapComponents(ComponentRegistrar componentRegistrar)
	{
		ArrayList arrayList = new ArrayList();
		for (Component component : (List<Component>) (List) componentRegistrar.getComponents()) {
			final String str = component.getName();
			if (str != null) {
				// The new factory runs the component's own factory inside a trace named after it;
				// the other fields of the component stay as they are.
				final ComponentFactory factory = component.getFactory();
				component = component.withFactory(new ComponentFactory() {
					@Override
					public Object create(ComponentContainer container) {
						// The trace is pushed before the wrapped factory runs and popped in
						// finally, so it is removed even when create throws.
						FirebaseTrace.pushTrace(str);
						try {
							return factory.create(container);
						} finally {
							FirebaseTrace.popTrace();
						}
					}
				});
			}
			arrayList.add(component);
		}
		return arrayList;
	}
}
