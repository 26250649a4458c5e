package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.ble.SensorCommand;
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
import com.google.firebase.components.ComponentRegistrar;
import di.provider.ScopedSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * kind selects the service call in onServiceReady. TripRepository passes 0 from sendClear2 and 3
 * from onConnected. Most other callbacks do nothing.
 */
public final class JobConfigProvider implements ServiceCallback, StringPairMatcher, SettingListener, ProgressListener, DismissListener2, DeviceListener, DismissListener, ToggleCallback, ReceiverCallback, ScopedSource
{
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
		ServiceBinding listener = (ServiceBinding) ScreenshotSaver.instance.listener;
		listener.runWhenBound(new StringFlagAction(deviceName, connected, 2));
	}

	@Override
	public void onConnect()
	{
	}

	@Override
	public void onSettingReceived(ComputerSetting setting, byte[] data, ArrayList list)
	{
	}

	@Override
	public void onSelected(String deviceName)
	{
		ServiceBinding listener = (ServiceBinding) ScreenshotSaver.instance.listener;
		listener.runWhenBound(new StringAction(deviceName, 5));
	}

	@Override
	public boolean matches(String str, String str2)
	{
		// Every pair matches except when the second string is exactly "CC". A null second string
		// matches.
		return !"CC".equals(str2);
	}

	@Override
	public void onProgress(int i)
	{
		int kind = this.kind;
	}

	@Override
	public Object get()
	{
		// Scheduling limits per event priority
		o1.c_2 clock = new o1.c_2(2);
		HashMap map = new HashMap();
		s0.c_2 defaultPriority = s0.c_2.DEFAULT;
		Set flags = Collections.EMPTY_SET;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(defaultPriority, new z0.c_2(30000L, 86400000L, flags));
		s0.c_2 highestPriority = s0.c_2.HIGHEST;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(highestPriority, new z0.c_2(1000L, 86400000L, flags));
		s0.c_2 veryLowPriority = s0.c_2.VERY_LOW;
		if (flags == null) {
			throw new NullPointerException("Null flags");
		}
		z0.e[] idleFlags = {z0.e.NETWORK_UNMETERED, z0.e.DEVICE_IDLE};
		Set idleFlagSet = Collections.unmodifiableSet(new HashSet(Arrays.asList(idleFlags)));
		if (idleFlagSet == null) {
			throw new NullPointerException("Null flags");
		}
		map.put(veryLowPriority, new z0.c_2(86400000L, 86400000L, idleFlagSet));
		// Every s0.c_2 value needs its own map entry, or this throws. A new priority value
		// requires a new put above.
		if (map.keySet().size() < s0.c_2.values().length) {
			throw new IllegalStateException("Not all priorities have been configured");
		}
		new HashMap();
		return new z0.b_2(clock, map);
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
		// 0 stops recording, 1 clears laps, 2 flushes data, and any other value applies the stored
		// auto-lap setting.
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
		SensorStore store = (SensorStore) SettingSyncTask.instance.payload;
		SensorCommand command = new SensorCommand(store, 2);
		// The command is posted to the store's handler, so it runs on that handler's thread rather
		// than the caller's.
		store.handler.post(command);
	}

	/**
	 * Keeps the registrar's order. Components with a null a are passed through unchanged.
	 */
	public List wrapComponents(ComponentRegistrar componentRegistrar)
	{
		ArrayList arrayList = new ArrayList();
		for (h1.b_2 component : (List<h1.b_2>) componentRegistrar.getComponents()) {
			String str = component.a;
			if (str != null) {
				y1.d_2 factory = new y1.d_2(component, 1, str);
				int i = component.e;
				Set set = component.g;
				Set set2 = component.b;
				Set set3 = component.c;
				int i2 = component.d;

				// The constructor takes fields in a different order than they are read above. Keep
				// the argument positions as written.
				component = new h1.b_2(str, set2, set3, i2, i, factory, set);
			}
			arrayList.add(component);
		}
		return arrayList;
	}
}
