/*
 * A Runnable whose kind, fixed at construction, selects one of eight jobs run against three
 * untyped slots: owner, first and second. The jobs are: opening or reusing a GATT connection,
 * broadcasting a dialog result, polling sensors, finishing a pending logger stop, storing and
 * announcing a pushed notice, handing an intent to a messaging service and completing a task,
 * running a Callable and posting its result to a Handler, and, for any other kind, persisting and
 * scheduling a transport event. Each constructor fills the slots in its own order, so the caller
 * must match the slot order that the chosen branch casts from. The sensor job creates its
 * TripCounters and ActionDispatcher once, in its constructor, so they persist across repeated runs
 * of one instance, and it touches shared LoggerService state only under that state's own locks.
 */
package app.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DeviceTable;
import app.broadcast.TripCounters;
import app.broadcast.TripRecord;
import app.cache.ActionDispatcher;
import app.compat.FragmentManagerDelegate;
import app.core.MultiRoleHelper;
import app.dialog.MessageDialogFragment;
import app.intent.Utils;
import app.sensor.CurrentTripData;
import app.sensor.SensorReading;
import app.trip.FileTypeFilter;
import async.ResultDelivery;
import callback.HttpInitializer;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.StringResolver;
import app.executor.ExecutorCarrier;
import worker.DeviceTask;

import com.fenmeno.cycling.NoticeActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.MyGcmListenerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Notice;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public final class BackgroundTask implements Runnable {
	private static final int TYPE_PROCESS_FRAGMENT = 3;
	private static final int TYPE_PROCESS_PACKET = 0;
	private static final int TYPE_RENDER_EVENT = 6;
	private static final int TYPE_SEND_MESSAGE = 1;
	private static final int TYPE_SAVE_PREFERENCES = 4;
	private static final int TYPE_UPDATE_SENSOR = 2;
	private static final int TYPE_SCHEDULE_ALARM = 5;

	/**
	 * Chooses the branch taken in run(); being final, an instance always does the same job.
	 */
	public final int kind;
	/**
	 * The meaning of these three slots depends on kind; run() casts them without checks, so a slot
	 * holding the wrong type throws ClassCastException.
	 */
	public Object owner;
	public Object first;
	public Object second;

	/**
	 * Fixes the Callable-to-Handler job; the slots must be set afterwards: first a Callable,
	 * second a Consumer, owner a Handler.
	 */
	public BackgroundTask() {
		kind = TYPE_RENDER_EVENT;
	}

	/**
	 * Stores the arguments as owner, first and second, in that order.
	 */
	public BackgroundTask(Object packet, Object device, Object manager, int type) {
		kind = type;
		owner = packet;
		first = device;
		second = manager;
	}
	
	/**
	 * Same as the four-argument form but with rotated slots: packet goes to first, device to
	 * second and manager to owner; the boolean only selects this overload.
	 */
	public BackgroundTask(Object packet, Object device, Object manager, int type, boolean unused) {
		kind = type;
		first = packet;
		second = device;
		owner = manager;
	}

	/**
	 * Sets up the sensor poll with fresh per-instance counters in first and an ActionDispatcher in
	 * second.
	 */
	public BackgroundTask(LoggerService dm) {
		kind = TYPE_UPDATE_SENSOR;
		owner = dm;
		first = new TripCounters();
		second = new ActionDispatcher(25);
	}

	/**
	 * Dispatches on kind; a kind with no case of its own falls to the default transport-event
	 * branch.
	 */
	@Override
	public final void run() {
		switch (kind) {

		// Connect step: owner is the GattManager, first the BluetoothDevice, second the GATT
		// callback. The search, the stale check and the add all run under the secondary list's
		// lock, so concurrent tasks see each other's added connections.
		case TYPE_PROCESS_PACKET: {
			final GattManager manager = ((GattManager) owner);
			final MultiRoleHelper conn = manager.connections;
			final LoggerService service = manager.loggerService;
			final BluetoothDevice device = ((BluetoothDevice) first);
			final BluetoothGattCallback callback = ((BluetoothGattCallback) second);

			// Every exit of this branch reports through this object: with the existing gatt, with
			// null while another connection is pending, or with the newly opened gatt.
			final HttpInitializer dispatcher = new HttpInitializer(this, 15);

			final String address = device.getAddress();
			synchronized (conn.secondary) {
				// Reuse an existing connection to the same device
				for (Iterator i = ((ArrayList) conn.secondary).iterator(); i.hasNext();) {
					BluetoothGatt g = ((GattConnection) i.next()).gatt;
					if (address.equals(g.getDevice().getAddress())) {
						dispatcher.deliver(device, g);
						return;
					}
				}

				// Clear stale pending flags; give up while a connection is
				// still pending
				final long key = SystemClock.elapsedRealtime();
				// Only active entries are checked; inactive ones are skipped whatever their age.
				for (GattConnection g : (ArrayList<GattConnection>) conn.secondary) {
					if (!g.active) {
						continue;
					}

					// A pending flag older than 5 s with nothing in progress counts as stale.
					// Example: connectTime 1000 and now 7000 clears it.
					if (!g.flag && key - g.connectTime > 5000) {
						g.active = false;
					}

					// An entry still active after the stale check ends the search at once, and the
					// caller receives null instead of a gatt.
					if (g.active) {
						dispatcher.deliver(device, null);
						return;
					}
				}

				final GattConnection gc = new GattConnection();

				// connectGatt is expected to fill gc.gatt; only a non-null handle is tracked in
				// the list, but the result is delivered even when it is null.
				conn.connectGatt(service, gc, device, callback);
				if (gc.gatt != null) {
					((ArrayList) conn.secondary).add(gc);
				}
				device.getAddress();
				device.getName();
				Objects.toString(gc.gatt);

				dispatcher.deliver(device, gc.gatt);
			}
		}
			break;

		// Dialog result: a string is resolved with the Context in second and passed to a_2.i with
		// the delegate in first, then ACTION_MESSAGE_DIALOG_RESULT is broadcast locally through
		// the activity of the fragment in owner.
		case TYPE_SEND_MESSAGE: {
			final String message = StringResolver.resolve((Context) second,
					StringResolver.messageKey);
			androidx.media.a_2.i((FragmentManagerDelegate) first, message);
			final Intent i = new Intent("ACTION_MESSAGE_DIALOG_RESULT");
			AndroidCompatHelper.getLocalBroadcaster(((MessageDialogFragment) owner).getActivity())
					.sendBroadcast(i);
		}
			break;

		case TYPE_UPDATE_SENSOR:
			updateSensors();
			break;

		// Stop completion: it acts only when forceStop is set or the heartbeat has gone stale,
		// otherwise it does nothing; first and second hold the two intents, broadcast in that
		// order.
		case TYPE_PROCESS_FRAGMENT: {
			final LoggerService service = (LoggerService) owner;

			final long lastKeyUpdate = service.lastHeartbeatTime;
			// A lastHeartbeatTime of 0 or less means no heartbeat yet. Otherwise the activity counts
			// as gone, and the stop goes on without its thumbnail, once more than 2000 ms have passed.
			boolean closeKey = ((lastKeyUpdate > 0) && (System
					.currentTimeMillis() - lastKeyUpdate > 2000)) ? true
					: false;

			// Example: a heartbeat at 10000 and a current time of 12500 gives 2500, more than
			// 2000, so the stop proceeds even without forceStop.
			if (service.forceStop || closeKey) {
				LoggerService.scheduler.cancelTask(5);
				AndroidCompatHelper.getLocalBroadcaster(service)
						.sendBroadcast(((Intent) first));
				AndroidCompatHelper.getLocalBroadcaster(service)
						.sendBroadcast(((Intent) second));
				service.stopPending = false;
				service.mSensorManager.skipBusySensors = false;
				// A persistent service stays active after the stop; the pending and skip flags are
				// cleared either way.
				if (!service.persistent) {
					service.setActive(false);
				}
			}
		}
			break;

		// Notice store: owner is the messaging service, first the push Bundle, second the
		// notification text. Notices are files under the notices directory whose names are
		// zero-padded numbers; the highest number found plus one names the new file.
		case TYPE_SAVE_PREFERENCES: {
			int flags = MyGcmListenerService.DEFAULT_ID;
			final MyGcmListenerService service = (MyGcmListenerService) owner;

			final File noticeDir = new File(
					Utils.appendFilePath(service.getFilesDir(), new StringBuilder(), "/notices"));

			/** Check number of notices saved */
			String[] files = noticeDir.list(new FileTypeFilter(7));
			int minFileNum = Integer.MAX_VALUE;
			int maxFileNum = Integer.MIN_VALUE;
			int noticeCount = 0;
			if (null != files) {
				Arrays.sort(files);
				for (String fileName : files) {
					final int fileNum = Integer.parseInt(fileName);
					minFileNum = Math.min(minFileNum, fileNum);
					maxFileNum = Math.max(maxFileNum, fileNum);
				}
				noticeCount = files.length;
				// With an empty list the sentinels are never touched, so both reset to 0 and the
				// first notice is written as number 1.
				if (minFileNum == Integer.MAX_VALUE)
					minFileNum = 0;
				if (maxFileNum == Integer.MIN_VALUE)
					maxFileNum = 0;
			} else {
				minFileNum = 0;
				maxFileNum = 0;
			}

			/** Write this notice to disk */
			final Bundle bundle = ((Bundle) first);
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			final Notice n = new Notice();
			try {
				final String title = bundle.getString("title");
				final String message = bundle.getString("message");
				final String dateStr = bundle.getString("date");
				// A missing date or a date of 0 falls back to the current time.
				long createDate = dateStr != null ? Long.parseLong(dateStr) : 0;
				if (createDate == 0) {
					createDate = System.currentTimeMillis(); // Use current
																// date as
																// default
				}
				n.date = createDate;
				n.title = title;
				n.body = message;

				// Example: with 30 files numbered 3 to 32, file 000000003 is deleted and the new
				// notice is written as 000000033.
				if (noticeCount >= 30) {
					// Remove the oldest notice
					final String mfn2 = String.format(Locale.US, "%09d",
							minFileNum);
					new File(noticeDir, mfn2).delete();
				}

				// Write to the disk
				maxFileNum++;
				// The nine-digit zero padding keeps string order equal to numeric order.
				final String mfn = String.format(Locale.US, "%09d", maxFileNum);
				fos = new FileOutputStream(new File(noticeDir, mfn));
				oos = new ObjectOutputStream(fos);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Each stream step has its own try so that a failed write still reaches both close
			// calls; if opening failed above, oos stays null and nothing is written.
			try {
				if (oos != null) {
					oos.writeObject(n);
				}
			} catch (IOException e) {
			}

			try {
				if (oos != null) {
					oos.flush();
					oos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			/** Broadcast the unread notice count to registered receivers */
			final Intent i = Utils.createIntentWithExtra(1,
					"ACTION_PACKET_UNREAD_NOTICES", "count");
			AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(i);

			// Build notification
			final Intent noticeIntent = new Intent(service, NoticeActivity.class);
			noticeIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ONE_SHOT lets the pending intent be sent only once.
			final PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
					noticeIntent, AndroidCompatHelper.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT));

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder nb = new NotificationCompat.Builder(service,
					"channel_default");
			nb.setSmallIcon(R.drawable.notification);
			nb.setLargeIcon(BitmapFactory.decodeResource(
					service.getResources(), R.drawable.ic_launcher));
			
			String notificationName = service.getString(R.string.notification_name);
			nb.setContentTitle(notificationName);
			
			nb.setContentText((String) second);
			nb.setAutoCancel(true);
			nb.setSound(defaultSoundUri);
			nb.setContentIntent(pendingIntent);

			NotificationManager notificationManager = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 0 makes each new notice replace the previous notification instead of
			// adding another.
			notificationManager.notify(0, nb.build());
		}
			break;

		// Intent handling: the service in first handles the intent in second, and the finally
		// completes the task source in owner with null even when handleIntent throws.
		case TYPE_SCHEDULE_ALARM: {
			final Intent intent = ((Intent) second);
			final TaskCompletionSource dc = (TaskCompletionSource) owner;
			final EnhancedIntentService bEvent = (EnhancedIntentService) first;
			try {
				bEvent.handleIntent(intent);
			} finally {
				dc.setResult(null);
			}
		}
			break;

		// Runs the Callable in first on the current thread; any exception is swallowed and leaves
		// result null, so the Consumer in second then receives null. The result and the Consumer
		// are wrapped in a ResultDelivery that is posted to the Handler in owner.
		case TYPE_RENDER_EVENT: {
			Object result = null;
			try {
				final Callable call = (Callable) first;
				result = call.call();
			} catch (Exception e) {

			}
			final Consumer g = (Consumer) second;
			final ResultDelivery p = new ResultDelivery(
					g, result, 0);
			((Handler) owner).post(p);
		}
			break;

		// Any other kind: transport scheduling, with the carrier in first, the TransportContext in
		// second and the event in owner. An unregistered backend only logs a warning, and any
		// exception is logged and not rethrown.
		default: {
			final ExecutorCarrier ch = (ExecutorCarrier) first;
			final TransportContext event = (TransportContext) second;
			final String backendName = event.getBackendName();
			final EventInternal request = (EventInternal) owner;

			final Logger l = ExecutorCarrier.LOGGER;

			try {
				// Look up the backend this event should be sent to
				final TransportBackend backend = ch.backends.get(backendName);
				if (backend != null) {
					// Schedule the event for dispatch
					final EventInternal payload = backend.decorate(request);
					// Storing the event and scheduling its upload are one critical section.
					ch.guard.runCriticalSection(new SynchronizationGuard.CriticalSection<Object>() {
						@Override
						public Object execute() {
							ch.store.persist(event, payload);
							ch.scheduler.schedule(event, 1);
							return null;
						}
					});
				} else {
					final String msg = "Transport backend '" + backendName
							+ "' is not registered";
					l.warning(msg);
					new IllegalArgumentException(msg);
				}
			} catch (Exception e) {
				l.warning("Error scheduling event " + e.getMessage());
			}
		}
			break;
		}
	}

	/**
	 * Sensor poll: aggregates all device readings, adds the distance to the odometer, publishes
	 * three local broadcasts, then handles at most one sensor timeout and expires queued records
	 * older than 10 s.
	 */
	private void updateSensors() {
		Thread.currentThread().setName("LoggerService.Sensor");

		final LoggerService service = (LoggerService) owner;

		// Bit 3 of statusFlags, value 8, is passed as the third aggregate argument.
		boolean connectZeroCapability = (service.statusFlags & (1 << 3)) != 0 ? true
				: false;
		SensorReading avg = service.deviceTable
				.aggregate(false, true, connectZeroCapability, (TripCounters) first,
						(ActionDispatcher) second);

		final int cadence = avg.cadence;
		float newSpeed = avg.speed;
		// Example: an aggregate distance of 1500 gives newTemp 1.5, and 1.5 * 1000 = 1500 is added
		// to kilometer below.
		float newTemp = avg.distance / 1000.0f;

		// Fall back to the last values when no speed is available
		synchronized (service.deviceTable.triple) {
			// A negative speed marks a missing reading, so the stored current speed and offset
			// stand in for it; offset is cleared in every case, so each stored offset is used at
			// most once.
			if (newSpeed < 0) {
				newSpeed = service.deviceTable.triple.current;
				newTemp = service.deviceTable.triple.offset;
			}
			service.deviceTable.triple.offset = 0;
		}

		// Add the distance travelled to the odometer
		if (newSpeed > 0) {
			synchronized (service.computerManager) {
				ComputerSetting setting = service.computerManager.setting;
				// The += updates kilometer in place before mile is derived from the new total.
				if (setting != null) {
					// Example: kilometer 10000 gives mile 6213.
					setting.mile = (long) ((double) (setting.kilometer += (long) (newTemp * 1000.0F)) * 0.6213712F);
					String tag = LoggerService.TAG;
				}
			}
		}

		// The counters receive 0 for a negative speed or cadence, while the broadcasts below pass
		// a negative raw value through unchanged and otherwise send the counter's current value.
		service.counterA.add(newSpeed < 0 ? 0 : newSpeed, true); 
		
		service.counterB.add(cadence >= 0 ? cadence : 0, true);

		final Intent intent = new Intent("ACTION_PACKET_SENSOR_VALUES");
		intent.putExtra("speed", newSpeed < 0 ? newSpeed : service.counterA.current);
		intent.putExtra("cadence", cadence >= 0 ? (int) service.counterB.current : cadence);
		intent.putExtra("heartRate", avg.heartRate);
		intent.putExtra("power", ((ActionDispatcher) second).getPower());
		intent.putExtra("altitude", service.altitudeHolder.altitude);
		intent.putExtra("speedBattery", ((TripCounters) first).speedBattery);
		intent.putExtra("cadenceBattery", ((TripCounters) first).cadenceBattery);
		intent.putExtra("heartRateBattery", ((TripCounters) first).heartRateBattery);
		intent.putExtra("powerBattery", ((ActionDispatcher) second).getBatteryLevel());
		intent.putExtra("oneSidePower", ((ActionDispatcher) second).getOneSidePower());
		AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);

		CurrentTripData temp = null;
		// The shared CurrentTripData is filled under its own lock, with computerManager locked
		// inside it; the broadcast carries the clone taken before the lock is released, not the
		// shared object.
		synchronized (service.currentTripData) {
			final CurrentTripData ctd = service.currentTripData;
			ctd.speed = (newSpeed < 0 ? newSpeed : service.counterA.current);
			ctd.cadence = (cadence >= 0 ? (int) service.counterB.current : cadence);
			ctd.heartRate = avg.heartRate;
			ctd.power = ((ActionDispatcher) second).getPower();
			ctd.powerBalance = ((ActionDispatcher) second).getPowerBalance();
			ctd.speedBattery = (byte) ((TripCounters) first).speedBattery;
			ctd.cadenceBattery = (byte) ((TripCounters) first).cadenceBattery;
			ctd.heartRateBattery = (byte) ((TripCounters) first).heartRateBattery;
			ctd.fourthBattery = (byte) ((TripCounters) first).fourthBattery;
			ctd.fifthBattery = (byte) ((TripCounters) first).fifthBattery;
			ctd.oneSidePower = ((ActionDispatcher) second).getOneSidePower();

			service.currentTripData.connections = service.deviceTable.combinedFlags();
			synchronized (service.computerManager) {
				if (service.computerManager.setting != null) {
					service.currentTripData.distance = service.computerManager.setting.kilometer;
				}
			}

			// Make a copy
			temp = (CurrentTripData) service.currentTripData.clone();
		}

		final Intent cvIntent = new Intent("ACTION_PACKET_CURRENT_VALUES");
		cvIntent.putExtra("currentValues", temp);
		AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(cvIntent);

		/** Send out network sensor connection status */
		final Intent i2 = new Intent(
				"ACTION_PACKET_SENSOR_CONNECTIONS");
		i2.putExtra("connections", service.deviceTable.combinedFlags());
		AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(i2);

		// check timeout here for sensors
		final long currentTime = SystemClock.elapsedRealtime();
		synchronized (service.deviceTable.devices) {
			for (int i = 0; i < service.deviceTable.devices.length; i++) {
				SensorReading r = service.deviceTable.devices[i];
				final long timestampMillis = r.lastReceived;
				// A cleared timestamp keeps the device out of the scan until a new reading sets it
				// again.
				if ((timestampMillis <= 0)) { // Ignore invalid timestamp
					continue;
				}

				final long elapsed = currentTime - timestampMillis;

				if (r.timedOut) { // Already timed out once, so reconnect
					// Example: marked at 10000 and still silent at 13500, elapsed is 3500, so the
					// reconnect branch runs.
					if (elapsed > 3000) {
						// Clear the timestamp
						r.lastReceived = 0;
						final GattManager manager = service.mSensorManager;
						final String deviceName = DeviceTable.deviceNameFor(i);
						// A released manager or a slot with no address stops the scan without
						// acting.
						if (manager.released) {
							break;
						}
						final String address = manager.getSlotAddress(GattManager
								.getSensorId(deviceName));
						if (address == null) {
							break;
						}
						Dispatcher.dispatch(manager.handler, 0L,
								new DeviceTask(manager, address, 1));
						break;
					}
				} else {
					if (elapsed > 3000) {
						r.lastReceived = currentTime;
						r.timedOut = true;
						String tag = LoggerService.TAG;

						// In resetMode only the device's notifications are refreshed; otherwise
						// batteryCheckMode decides between a battery-level read and a reconnect.
						if (service.resetMode) {
							service.mSensorManager.refreshNotifications(DeviceTable
									.deviceNameFor(i));
							break;
						}
						
						/** Read the battery level instead of reconnecting */
						if (service.batteryCheckMode) {
							final GattManager manager = service.mSensorManager;
							final String deviceName = DeviceTable.deviceNameFor(i);
							if (manager.released) {
								break;
							}
							final String address = manager.getSlotAddress(GattManager
									.getSensorId(deviceName));
							if (address == null) {
								break;
							}
							manager.readCharacteristic(address,
									BatteryServiceUuids.batteryLevel);
						} else {
							final GattManager manager = service.mSensorManager;
							final String deviceName = DeviceTable.deviceNameFor(i);
							if (manager.released) {
								break;
							}
							final String address = manager.getSlotAddress(GattManager
									.getSensorId(deviceName));
							if (address == null) {
								break;
							}
							Dispatcher.dispatch(manager.handler, 0L,
									new DeviceTask(manager, address, 1));
						}
						break;
					}
				}
			}
		}

		// Disconnect queued entries that have waited too long
		synchronized (service.tripRecords) {
			// Expired records are collected first and removed after the loop, because removing
			// inside the for-each would throw ConcurrentModificationException.
			ArrayList<TripRecord> temp2 = new ArrayList<TripRecord>();
			for (TripRecord r : (ArrayList<TripRecord>) service.tripRecords) {
				final long timestampMillis = r.timestamp;
				
				// TripRecord timestamps must use the elapsedRealtime clock for this 10 s check to
				// hold.
				final long elapsed = currentTime - timestampMillis;

				if (elapsed > 1000 * 10) { // 10 seconds
					service.mSensorManager.disconnect(r.name);
					temp2.add(r);
				}
			}

			for (TripRecord r : temp2) {
				service.tripRecords.remove(r);
			}
		}
	}
	
}
