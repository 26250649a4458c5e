/*
 * Bundles several unrelated jobs behind five untyped fields whose meaning depends on which
 * constructor filled them. The jobs are: capturing an HTTP response's code, message and header
 * pairs; handling a transport backend's result by recording success or failure and rescheduling;
 * broadcasting a characteristic status intent; and, as a receiver, driving a trip-sync state
 * machine. Each method casts the fields to the types its matching constructor stored, so calling a
 * method on an instance built by a different constructor throws ClassCastException. On the
 * receiver path, each CDTS response is first checked against the sync generation captured at
 * construction. It is then dispatched on the current SyncState to send the next command, post a
 * buffer to the command queue, or finish the sync.
 */
package app.ble.trip;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.CdtsTripSync;
import app.broadcast.ComputerManager;
import app.broadcast.DeviceSession;
import app.broadcast.NotificationHelper;
import app.broadcast.SyncState;
import app.broadcast.TripEntry;
import app.cache.ActionDispatcher;
import app.cache.StatusReceiver;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.PayloadBuffer;
import app.core2.ReceiverCallback;
import app.trip.CommandDispatcher;
import app.trip.TripUtil;
import ble.protocol.StatusCode;
import ble.protocol.StatusUuids;
import ble.protocol.TypeFlags;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.task.Task;
import app.screen.ScreenContext;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

public final class TripCommandTask implements ReceiverCallback, Task
{
	/**
	 * Holds one of: the HTTP response message, the backend result, the broadcast action string, or
	 * the notification helper, depending on the constructor used.
	 */
	public final Object address;
	/**
	 * Holds one of: the list of header names, the event ids, the device address, or the action
	 * dispatcher.
	 */
	public final Object extra;
	/**
	 * Holds one of: the connection, the screen context, or the local receiver manager. The two
	 * LocalReceiverManager constructors both put it here.
	 */
	public final Object helper;
	/**
	 * Holds one of: the list of header values parallel to extra, the transport context, the
	 * ComputerManager, or the CdtsTripSync.
	 */
	public final Object manager;
	/**
	 * Holds one of: the HTTP status code, the attempt number, the characteristics value, or the
	 * sync generation counter snapshot.
	 */
	public final int statusCode;

	/**
	 * Names and values go into two parallel lists, so index i of extra names the header whose
	 * value is at index i of manager. A header with two values yields two entries that share one
	 * name. IOException from reading the status line propagates out of the constructor.
	 */
	public TripCommandTask(HttpURLConnection connection) throws IOException {
		this.extra = new ArrayList();
		this.manager = new ArrayList();
		this.helper = connection;
		int responseCode = connection.getResponseCode();
		// getResponseCode returns -1 when no valid HTTP status can be read; that case is stored as
		// 0.
		if (responseCode == -1) {
			responseCode = 0;
		}

		this.statusCode = responseCode;
		this.address = connection.getResponseMessage();
		// HttpURLConnection reports the status line under a null key, and the null-key check below
		// drops it. Null values are dropped too, so both lists always stay the same length.
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			String key = entry.getKey();
			if (key != null) {
				for (String value : entry.getValue()) {
					if (value != null) {
						((List) this.extra).add(key);
						((List) this.manager).add(value);
					}
				}
			}
		}

	}

	/**
	 * Used by run(): ids are the events just sent for the context event, and attempt is the number
	 * used when rescheduling after a transient error.
	 */
	public TripCommandTask(ScreenContext screen, BackendResponse result, Iterable ids, TransportContext event, int attempt) {
		this.helper = screen;
		this.address = result;
		this.extra = ids;
		this.manager = event;
		this.statusCode = attempt;
	}

	/**
	 * Used by broadcastStatus: action names the intent, and the ComputerManager's logger supplies
	 * the context for the local broadcaster.
	 */
	public TripCommandTask(ComputerManager computerManager, LocalReceiverManager receivers, String action, String deviceAddress, int characteristics) {
		this.manager = computerManager;
		this.helper = receivers;
		this.address = action;
		this.extra = deviceAddress;
		this.statusCode = characteristics;
	}

	/**
	 * statusCode snapshots sync.counter, so onReceive can detect that the sync has moved on since
	 * this receiver was created.
	 */
	public TripCommandTask(CdtsTripSync sync, LocalReceiverManager receivers, NotificationHelper notifications, ActionDispatcher actionDispatcher) {
		this.manager = sync;
		this.helper = receivers;
		this.address = notifications;
		this.extra = actionDispatcher;
		this.statusCode = sync.counter.get();
	}

	/**
	 * createIntentWithExtra receives the status, the stored action string and the key "status".
	 * The device address and the characteristics value are then added under fixed keys before the
	 * intent is sent locally.
	 */
	public void broadcastStatus(int status) {
		Intent intent = app.intent.Utils.createIntentWithExtra(status, (String) this.address, "status");
		intent.putExtra("address", (String) this.extra);
		intent.putExtra("CEDSCharacteristics", this.statusCode);
		AndroidCompatHelper.getLocalBroadcaster(((ComputerManager) this.manager).logger).sendBroadcast(intent);
	}

	/**
	 * Handles the backend's answer for one batch of events for one context. The result is always
	 * null, since Task requires an Object return and there is nothing to return.
	 */
	@Override
	public Object run() {
		BackendResponse result = (BackendResponse) this.address;
		BackendResponse.Status transientError = BackendResponse.Status.TRANSIENT_ERROR;
		Iterable ids = (Iterable) this.extra;
		TransportContext event = (TransportContext) this.manager;
		BackendResponse.Status code = result.getStatus();
		ScreenContext screen = (ScreenContext) this.helper;
		if (code == transientError) {
			// The store counts one more attempt on each event and drops an event on its tenth
			// failed attempt.
			screen.source.recordFailure(ids);
			// The retry carries the next attempt number, e.g. a task built with attempt 3
			// schedules attempt 4.
			screen.notifier.schedule(event, this.statusCode + 1);
		} else {
			// Every status other than TRANSIENT_ERROR goes through recordSuccess, errors included.
			// Only OK also sets a next-call time.
			EventStore source = screen.source;
			source.recordSuccess(ids);
			if (code == BackendResponse.Status.OK) {
				// On OK the next run is scheduled at clock time plus the server's delay,
				// e.g. 5000 + 30000 = 35000.
				source.recordNextCallTime(event, screen.clock.getTime() + result.getNextRequestWaitMillis());
			}

			// Any event left for the same context means more are waiting, so a fresh publish
			// starts again at attempt 1.
			if (source.hasPendingEventsFor(event)) {
				screen.notifier.schedule(event, 1);
			}
		}

		return null;
	}

	/**
	 * Advances the trip-sync state machine by one response. Each branch ends by sending one
	 * follow-up command, posting a buffer to the command queue, calling sendSyncDone, finishing
	 * the sync, or simply returning to wait for another response.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int fileSize = 0;
		CdtsTripSync sync = (CdtsTripSync) this.manager;
		int current = sync.counter.get();
		// Once sync.counter differs from the value captured at construction, this receiver belongs
		// to an earlier sync. It unregisters itself and ignores the response.
		if (this.statusCode != current) {
			((LocalReceiverManager) this.helper).unregisterFromSystem();
			return;
		}

		String address = intent.getStringExtra("address");
		CDTSResponse response = (CDTSResponse) intent.getParcelableExtra("response");
		// A response has arrived, so the pending command timeout is cancelled before any branch
		// runs.
		sync.mainHandler.removeCallbacks(sync.commandTimeout);
		SystemClock.elapsedRealtime();
		sync.lastCommandTime.get();
		byte status = response.statusCode;
		byte flags = response.responseFlags;
		AtomicInteger retryAttempts = sync.retryAttempts;
		// Status-0 responses carry the retry count in flags, read unsigned, e.g. a flags byte of
		// -1 stores 255. A stored value of 1 later selects CC_BUSY.
		if (status == 0) {
			retryAttempts.set(flags & 0xff);
		}

		AtomicBoolean connected = sync.connected;
		if (connected.get()) {
			// While connected, a status-0 response stops here. The code-0 handling below therefore
			// runs only while connected is false, for example on the response that first sets it.
			if (status == 0) {
				return;
			}

			// Status 9 with zero flags marks the link disconnected and still falls through to the
			// state handling.
			if (status == 9 && flags == 0) {
				connected.set(false);
			}
		} else if (status == 0 && flags == 0) {
			connected.set(true);
		}

		SyncState state = sync.state;
		SyncState infoOnly = SyncState.TripInformationOnly;
		ActionDispatcher actionDispatcher = (ActionDispatcher) this.extra;
		byte[] header = response.reservedHeader;
		TreeMap entriesByStart = sync.entriesByStart;
		AtomicBoolean busy = sync.busy;
		TreeMap pendingEntries = sync.pendingEntries;
		// TripInformation and TripInformationOnly both go to the listing handler at the end of the
		// method; every other state is dispatched here.
		if (state != infoOnly && state != SyncState.TripInformation) {
			if (state == SyncState.TripFileSize) {
				byte code = response.statusCode;
				// Breaking out of this block leads to the totalling that starts the TripFile
				// phase. That happens on code 9 when the device or sync is busy or no entries
				// remain, and when the iterator throws.
				sizesDone: {
					if (code == 0) {
						androidx.media.a_2.j(header, 0, header.length);
						// Block size is flag1 read unsigned times 16, e.g. flag1 0x20 gives 512,
						// and a byte of -128 gives 2048.
						sync.blockSize = (response.flag1 & 0xff) * 16;
						if (!CdtsTripSync.isBusyStatus(response.responseMode) && !busy.get() && sync.entryIterator.hasNext()) {
							Map.Entry entry;
							try {
								// The entry is kept in currentEntry so the code-2 reply can store
								// the size it reports on that entry.
								entry = sync.currentEntry = (Map.Entry) sync.entryIterator.next();
							} catch (NoSuchElementException e) {
								break sizesDone;
							}
							short key = (Short) entry.getKey();
							CDTSCommand command = new CDTSCommand();
							command.commandType = 2;
							command.param1 = key;
							command.param3 = 2;
							sync.sendCommand(command);
							return;
						}

						sync.sendSyncDone();
						return;
					}

					// A code-2 reply carries the current entry's size, which is kept in
					// info.ascent and read as the trip's byte size everywhere below.
					if (code == 2) {
						String.format(Locale.US, "%04x", Short.valueOf(response.shortValue3));
						TripEntry value = (TripEntry) sync.currentEntry.getValue();
						value.info.ascent = response.value4;
						sync.sendSyncDone();
						return;
					}

					if (code != 9) {
						return;
					}

					// More entries remain and nothing is busy, so sendTimeSync starts the next
					// round instead of moving to TripFile.
					if (!CdtsTripSync.isBusyStatus(response.responseMode) && !busy.get() && sync.entryIterator.hasNext()) {
						sync.sendTimeSync();
						return;
					}
				}

				// Sums the bytes still to fetch over pendingEntries. For example, sizes 1000 and
				// 600 with 200 and 0 done give 800 + 600 = 1400, stored in lastIndex.
				int remaining = 0;
				for (Map.Entry entry : (Set<Map.Entry>) pendingEntries.entrySet()) {
					TripEntry value = (TripEntry) entry.getValue();
					CDTSTripInformation info = value.info;
					try {
						new String(info.tripExtra, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					int size = info.ascent;
					// sync.blockSize is used as a divisor on the next line, so a zero block size
					// (flag1 of 0) throws ArithmeticException here.
					int blockSize = sync.blockSize;
					int blocks = (size + blockSize - 1) / blockSize;
					int done = value.count;
					int doneBlocks = done / blockSize;
					remaining += size - done;
					byte[] tripHeader = info.tripHeader;
					androidx.media.a_2.j(tripHeader, 0, tripHeader.length);
				}

				// Resets the counters and restarts iteration over pendingEntries before switching
				// to TripFile with mode 0.
				sync.pendingCount = 0;
				sync.lastIndex = remaining;
				sync.entryIterator = pendingEntries.entrySet().iterator();
				sync.state = SyncState.TripFile;
				sync.mode = 0;
				// macAddress doubles as the key written into settings and trip buffers. A value of
				// 0 means there is none, and the sync is finished instead.
				long tripKey = sync.macAddress;
				if (tripKey != 0L) {
					sync.sendSettings(sync.firstSync, 0, false, true, tripKey);
				} else {
					actionDispatcher.finishSync();
				}
			} else {
				MultiTaskHandler bufferQueue = sync.commandQueue;
				if (state == SyncState.TripFile) {
					// The remaining block and entry counts are refreshed on every TripFile
					// response, before the code is examined.
					sync.blockCount = sync.getRemainingBlocks();
					sync.lastIndex = sync.getRemainingEntries();
					byte code = response.statusCode;
					if (code == 0) {
						SystemClock.elapsedRealtime();
						androidx.media.a_2.j(header, 0, header.length);
						sync.blockSize = (response.flag1 & 0xff) * 16;
						// Cleared first so that an exhausted iterator leaves it null, which ends
						// the round with sendSyncDone below.
						sync.currentEntry = null;
						// The loop repeats only through the continue that skips an entry. Every
						// other path returns, or breaks to the completion tail below.
						while (true) {
							if (sync.entryIterator.hasNext()) {
								Map.Entry entry;
								try {
									entry = (Map.Entry) sync.entryIterator.next();
								} catch (NoSuchElementException e) {
									break;
								}
								TripEntry value = (TripEntry) entry.getValue();
								int done = value.count;
								// small or inactive trips are skipped
								if (value.info.ascent < 16 || !value.active) {
									continue;
								}

								sync.currentEntry = entry;
							}

							if (!CdtsTripSync.isBusyStatus(response.responseMode)) {
								Map.Entry entry = sync.currentEntry;
								if (entry != null) {
									TripEntry value = (TripEntry) entry.getValue();
									// A partly fetched trip (count below size) gets a type-2 info
									// command, and its code-2 reply opens the file and resumes the
									// download.
									if (value.count < value.info.ascent) {
										short key = (Short) sync.currentEntry.getKey();
										CDTSCommand command = new CDTSCommand();
										command.commandType = 2;
										command.param1 = key;
										command.param3 = 2;
										sync.sendCommand(command);
										return;
									}

									// A fully fetched trip on a non-first sync reopens its file
									// and posts a 16-byte buffer holding the key and the trip
									// timestamp. If opening fails, the loop breaks to the
									// completion tail.
									if (!sync.firstSync) {
										long tripKey = sync.macAddress;
										if (tripKey == 0L || !sync.openTripFile(value, tripKey)) {
											break;
										}

										long timestamp = CdtsTripSync.getEntryTimestamp(sync.currentEntry);
										PayloadBuffer payload = bufferQueue.obtainBuffer(sync.tripInfoTaskAlt);
										if (payload != null) {
											ByteBuffer buffer = payload.buffer;
											buffer.putLong(tripKey);
											buffer.putLong(timestamp);
											((Buffer) buffer).position(0);
											bufferQueue.postBuffer(payload);
										}

										return;
									}

									sync.sendSyncDone();
									return;
								}
							}

							sync.sendSyncDone();
							return;
						}
					} else if (code == 2) {
						String.format(Locale.US, "%04x", Short.valueOf(response.shortValue3));
						long tripKey = sync.macAddress;
						if (tripKey != 0L) {
							TripEntry value = (TripEntry) sync.currentEntry.getValue();
							if (sync.openTripFile(value, tripKey)) {
								sync.currentIndex = (Short) sync.currentEntry.getKey();
								// The running CRC (tripCount while a file is fetched, as BufferHandler
								// keeps it) resumes from the one saved in the trip's header.
								sync.tripCount = value.index;
								if (!CdtsTripSync.isBusyStatus(response.responseMode)) {
									// The request resumes at the first incomplete block, e.g. 1536
									// bytes done with 512-byte blocks starts at block 3. A missing
									// key or a failed open skips this and falls to the completion
									// tail.
									sync.sendTripRequest(sync.currentIndex, (short) (value.count / sync.blockSize));
									return;
								}

								sync.sendSyncDone();
								return;
							}
						}
					} else {
						NotificationHelper notifications = (NotificationHelper) this.address;
						// Code 3 announces a data block. Progress is reported, then a 29-byte
						// buffer is posted: first flag (1), block size (2), trip size (4), index
						// (2), block number (2), block length (2), key (8), timestamp (8).
						if (code == 3) {
							if (busy.get()) {
								sync.sendSyncDone();
								return;
							}

							sync.statusCode.get();
							long tripKey = sync.macAddress;
							if (tripKey != 0L) {
								TripEntry value = (TripEntry) sync.currentEntry.getValue();
								long timestamp = CdtsTripSync.getEntryTimestamp(sync.currentEntry);
								notifications.updateNotification(sync.sendInfoFlag, 2, sync.lastIndex, sync.pendingCount);
								CommandDispatcher listener = sync.dispatcher;
								if (listener != null) {
									listener.sendTransferProgress(0, sync.lastIndex, sync.pendingCount, null);
								}

								int first = sync.firstSync ? 1 : 0;
								short blockSize = (short) sync.blockSize;
								int size = value.info.ascent;
								short index = sync.currentIndex;
								short blockNumber = response.shortValue2;
								short blockLength = (short) response.value4;
								PayloadBuffer payload = bufferQueue.obtainBuffer(sync.tripInfoTask);
								if (payload != null) {
									ByteBuffer buffer = payload.buffer;
									buffer.put((byte) first);
									buffer.putShort(blockSize);
									buffer.putInt(size);
									buffer.putShort(index);
									buffer.putShort(blockNumber);
									buffer.putShort(blockLength);
									buffer.putLong(tripKey);
									buffer.putLong(timestamp);
									((Buffer) buffer).position(0);
									bufferQueue.postBuffer(payload);
								}

								return;
							}
						} else {
							// Code 9 ends one file's transfer. The writer and the file are closed
							// before moving to the next entry or to the completion tail.
							if (code != 9) {
								return;
							}

							SystemClock.elapsedRealtime();
							notifications.updateNotification(sync.sendInfoFlag, 2, sync.lastIndex, sync.pendingCount);
							CommandDispatcher listener = sync.dispatcher;
							if (listener != null) {
								listener.sendTransferProgress(0, sync.lastIndex, sync.pendingCount, null);
							}

							sync.fileWriter.close();
							RandomAccessFile tripFile = sync.tripFile;
							if (tripFile != null) {
								try {
									tripFile.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							if (!CdtsTripSync.isBusyStatus(response.responseMode) && sync.entryIterator.hasNext() && !busy.get()) {
								sync.sendTimeSync();
								return;
							}
						}
					}

					// Completion tail, reached when no branch above returned. If not busy and
					// sendAllFlag is set, the sync restarts in TripRemoving with first-sync
					// settings; otherwise it reports an empty result and finishes.
					if (!busy.get()) {
						if (sync.sendAllFlag) {
							sync.resetIterator();
							sync.firstSync = true;
							sync.state = SyncState.TripRemoving;
							long tripKey = sync.macAddress;
							if (tripKey != 0L) {
								sync.sendSettings(true, sync.mode, true, true, tripKey);
							} else {
								actionDispatcher.finishSync();
							}
						} else {
							CommandDispatcher listener = sync.dispatcher;
							if (listener != null) {
								listener.sendFileResult(0, 0, 0L);
							}

							actionDispatcher.finishSync();
						}
					} else {
						CommandDispatcher listener = sync.dispatcher;
						if (listener != null) {
							// A busy stop reports -2 when data is still pending and 1 otherwise,
							// along with the current trip's size and decoded start time, or 0 for
							// each when there is no current entry.
							int result = sync.dataPending.get() ? -2 : 1;
							Map.Entry entry = sync.currentEntry;
							TripEntry value;
							long startTime;
							if (entry != null && (value = (TripEntry) entry.getValue()) != null) {
								startTime = TripUtil.decodeDateTime(value.info.tripHeader, sync.utcCalendar);
							} else {
								startTime = 0L;
							}

							Map.Entry currentEntry = sync.currentEntry;
							if (currentEntry != null) {
								TripEntry currentValue = (TripEntry) currentEntry.getValue();
								if (currentValue != null) {
									fileSize = currentValue.info.ascent;
								}
							}

							listener.sendFileResult(result, fileSize, startTime);
						}

						actionDispatcher.finishSync();
					}
				} else if (state == SyncState.TripRemoving) {
					// handleResponse returning 0 means removal continues, so this receiver waits
					// for further responses.
					if (CdtsTripSync.handleResponse(sync, response) != 0) {
						CommandDispatcher listener = sync.dispatcher;
						if (listener != null) {
							listener.sendFileResult(0, 0, 0L);
						}

						actionDispatcher.finishSync();
						return;
					}
				} else if (state == SyncState.TripSilentRemoving) {
					if (CdtsTripSync.handleResponse(sync, response) != 0) {
						pendingEntries.clear();
						sync.entryIterator = entriesByStart.entrySet().iterator();
						sync.state = infoOnly;
						// Clearing sendAllFlag stops the TripInformationOnly code-9 path from
						// sending the sync back into TripSilentRemoving after this fresh listing.
						sync.sendAllFlag = false;
						if (!sync.sendTimeSync()) {
							actionDispatcher.finishSync();
							return;
						}
					}
				} else {
					AtomicBoolean aborted = sync.abortPending;
					if (state == SyncState.DFU) {
						byte code = response.statusCode;
						if (code == 0) {
							androidx.media.a_2.j(header, 0, header.length);
							// DFU proceeds only when flags are zero, the mode is not final, and no
							// abort is pending. Command 10 then asks the device for its MAC
							// address and version.
							if (response.responseFlags == 0 && !CdtsTripSync.isFinalStatus(response.responseMode) && !aborted.get()) {
								CommandDispatcher listener = sync.dispatcher;
								if (listener != null) {
									DeviceSession session = (DeviceSession) listener.target;
									if (TypeFlags.isMapSupported(session.deviceType)) {
										String sessionAddress = session.address;
										session.service.bleCallback.addServiceAddress(sessionAddress);
									}

									if (TypeFlags.isGps200(session.deviceType)) {
										String sessionAddress = session.address;
										session.service.bleCallback.addServiceAddress(sessionAddress);
									}
								}

								CDTSCommand command = new CDTSCommand();
								command.commandType = 10;
								sync.sendCommand(command);
								return;
							}

							sync.sendSyncDone();
							return;
						}

						if (code == 10) {
							if (response.responseFlags != 0) {
								sync.sendSyncDone();
								return;
							}

							byte[] mac = response.trailerBytes;
							androidx.media.a_2.j(mac, 0, mac.length);
							byte[] version = response.extraBytes;
							androidx.media.a_2.j(version, 0, version.length);
							// The MAC is printed from the last received byte to the first, e.g.
							// bytes 01 02 03 04 05 06 print as 06:05:04:03:02:01.
							String macText = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
									Integer.valueOf(mac[5] & 0xff), Integer.valueOf(mac[4] & 0xff),
									Integer.valueOf(mac[3] & 0xff), Integer.valueOf(mac[2] & 0xff),
									Integer.valueOf(mac[1] & 0xff), Integer.valueOf(mac[0] & 0xff));
							// UTF-8 is always supported on Java, so versionText ends up holding
							// the decoded bytes.
							String versionText = "";
							try {
								versionText = new String(version, "UTF-8");
							} catch (UnsupportedEncodingException e) {}

							// A non-empty dfuPath means a firmware file is waiting. The device
							// details are stored, ackPending is set, and the abort task is queued.
							if (!sync.dfuPath.isEmpty()) {
								if (response.responseFlags == 0) {
									sync.dfuAddress = address;
									sync.dfuMac = macText;
									sync.dfuVersion = versionText;
									sync.ackPending.set(true);
									PayloadBuffer payload = bufferQueue.obtainBuffer(sync.abortTask);
									if (payload != null) {
										bufferQueue.postBuffer(payload);
									}
								} else {
									CommandDispatcher listener = sync.dispatcher;
									if (listener != null) {
										listener.sendFirmwareResult(StatusCode.DFU_COMMAND.id());
									}
								}
							} else {
								CommandDispatcher listener = sync.dispatcher;
								if (listener != null) {
									listener.sendDfuResult(response.responseFlags & 0xff, response.responseMode & 0xff, macText, versionText, address);
								}
							}
						} else {
							if (code != 9) {
								return;
							}

							if (sync.dispatcher != null) {
								// Precedence runs as follows: a final mode gives
								// CC_INVALID_SCREEN, otherwise a retry count of 1 gives CC_BUSY,
								// and anything else gives SESSION.
								int id = (retryAttempts.get() == 1 ? StatusCode.CC_BUSY : StatusCode.SESSION).id();
								int error = CdtsTripSync.isFinalStatus(response.responseMode) ? StatusCode.CC_INVALID_SCREEN.id() : id;
								sync.dispatcher.sendFirmwareResult(error);
							}
						}

						// Reached after the code-10 and code-9 handling; the code-0 paths return
						// before this.
						actionDispatcher.finishSync();
					} else if (state == SyncState.MCU) {
						byte code = response.statusCode;
						// Code 0 starts an MCU upload. It sets the block size and resets the block
						// index, then posts a buffer with the block size and the file name.
						if (code == 0) {
							androidx.media.a_2.j(header, 0, header.length);
							androidx.media.a_2.j(header, 0, header.length);
							sync.blockSize = (response.flag1 & 0xff) * 16;
							sync.mcuBlockIndex = 0;
							if (response.responseFlags != 0 || CdtsTripSync.isFinalStatus(response.responseMode) || aborted.get()) {
								sync.sendSyncDone();
								return;
							}

							String fileName = sync.mcuPath;
							short blockSize = (short) sync.blockSize;
							PayloadBuffer payload = bufferQueue.obtainBuffer(sync.ackTask);
							if (payload != null) {
								ByteBuffer buffer = payload.buffer;
								buffer.putShort(blockSize);
								// Each character of the file name is truncated to its low byte,
								// and a 0 byte terminates the name. If obtainBuffer returns null,
								// nothing is sent for this response.
								for (int i = 0; i < fileName.length(); i++) {
									buffer.put((byte) fileName.charAt(i));
								}
								buffer.put((byte) 0);
								((Buffer) buffer).position(0);
								bufferQueue.postBuffer(payload);
								return;
							}
						} else {
							if (code == 4) {
								if (response.responseFlags == 0 && !CdtsTripSync.isBusyStatus(response.responseMode) && !aborted.get()) {
									short index = sync.mcuBlockIndex;
									int blockSize = sync.blockSize;
									// The length is counted in 16-byte units for block index,
									// using lastStatus as the total byte count. For example, block
									// 512, total 1300 and index 2 give min(512, 276) = 276, and
									// (276 + 15) / 16 = 18. Block sizes up to 4080 give at most
									// 255 units, so the value fits an unsigned byte.
									byte length = (byte) ((Math.min(0xffff & blockSize, sync.lastStatus - (index & 0xffff) * (blockSize & 0xffff)) + 15)
											/ 16);
									CDTSCommand command = new CDTSCommand();
									command.commandType = 5;
									command.param4 = index;
									command.param6 = length;
									sync.sendCommand(command);
									return;
								}

								sync.sendSyncDone();
								return;
							}

							// Code 5 means the device is ready for a block's data. A buffer with
							// the block size and the index is handed to the data task.
							if (code == 5) {
								if (busy.get() || CdtsTripSync.isBusyStatus(response.responseMode) || aborted.get()) {
									sync.sendSyncDone();
									return;
								}

								short blockSize = (short) sync.blockSize;
								short index = sync.mcuBlockIndex;
								PayloadBuffer payload = bufferQueue.obtainBuffer(sync.dataTask);
								if (payload != null) {
									ByteBuffer buffer = payload.buffer;
									buffer.putShort(blockSize);
									buffer.putShort(index);
									((Buffer) buffer).position(0);
									bufferQueue.postBuffer(payload);
									return;
								}
							} else if (code == 6) {
								// Only a zero-flag acknowledgement reports progress and advances
								// the block index; otherwise the same block is requested again
								// below.
								if (response.responseFlags == 0) {
									CommandDispatcher listener = sync.dispatcher;
									if (listener != null) {
										listener.sendTransferProgress(2, sync.blockTotal, sync.mcuBlockIndex, null);
									}

									sync.mcuBlockIndex++;
								}

								if (busy.get() || CdtsTripSync.isBusyStatus(response.responseMode) || aborted.get()) {
									sync.sendSyncDone();
									return;
								}

								short index = sync.mcuBlockIndex;
								// mcuBlockIndex is a short, so this comparison holds only for up
								// to 32767 blocks. Once every block is sent, the timeout task's
								// buffer is queued.
								if (index < sync.blockTotal) {
									int blockSize = sync.blockSize;
									byte length = (byte) ((Math.min(0xffff & blockSize, sync.lastStatus - (index & 0xffff) * (blockSize & 0xffff)) + 15)
											/ 16);
									CDTSCommand command = new CDTSCommand();
									command.commandType = 5;
									command.param4 = index;
									command.param6 = length;
									sync.sendCommand(command);
									return;
								}

								PayloadBuffer payload = bufferQueue.obtainBuffer(sync.timeoutTask);
								if (payload != null) {
									bufferQueue.postBuffer(payload);
									return;
								}
							} else {
								if (code == 7) {
									sync.sendSyncDone();
									return;
								}

								if (code == 9) {
									// Later checks override earlier ones: final mode beats a retry
									// count of 1, which beats busy, which beats an incomplete
									// upload. For example, incomplete with retryAttempts 1 yields
									// CC_BUSY.
									int error = sync.mcuBlockIndex < sync.blockTotal ? StatusCode.MCU_PROCESS.id() : 0;
									if (busy.get()) {
										error = StatusCode.CANCEL.id();
									}

									if (retryAttempts.get() == 1) {
										error = StatusCode.CC_BUSY.id();
									}

									if (CdtsTripSync.isFinalStatus(response.responseMode)) {
										error = StatusCode.CC_INVALID_SCREEN.id();
									}

									CommandDispatcher listener = sync.dispatcher;
									if (listener != null) {
										listener.sendFirmwareResult(error);
										((DeviceSession) listener.target).busy = false;
									}

									// The status receiver is registered with the system before the
									// five-zero characteristic write, so the write's status
									// broadcast has a receiver.
									LocalReceiverManager receivers = new LocalReceiverManager(sync.service, "i");
									sync.state = SyncState.Done;
									receivers.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS", new StatusReceiver(sync, receivers, 20, false));
									receivers.registerWithSystem();
									sync.uploader.writeCharacteristic(sync.deviceAddress, StatusUuids.characteristic4053, new byte[] {0, 0, 0, 0, 0});
									actionDispatcher.finishSync();
									return;
								}
							}
						}
					} else if (state == SyncState.TripSummary) {
						byte code = response.statusCode;
						// Code 0 stores the totals and the trip count and reports the summary.
						// Code 9 finishes the sync; other codes are ignored.
						if (code == 0) {
							androidx.media.a_2.j(header, 0, header.length);
							short tripCount = response.value3;
							int total = sync.sequence = response.value1;
							int free = sync.syncRound = response.value2;
							sync.tripCount = tripCount;
							sync.blockSize = (response.flag1 & 0xff) * 16;
							CommandDispatcher listener = sync.dispatcher;
							if (listener != null) {
								listener.sendFitSummary(total, free, tripCount);
							}

							sync.sendSyncDone();
							return;
						}

						if (code == 9) {
							actionDispatcher.finishSync();
							return;
						}
					}
				}
			}
		} else {
			// Listing states: code 0 reads the summary and then requests entry information one
			// index at a time with command type 1, starting at 0.
			byte code = response.statusCode;
			if (code == 0) {
				androidx.media.a_2.j(header, 0, header.length);
				short tripCount = response.value3;
				int total = sync.sequence = response.value1;
				int free = sync.syncRound = response.value2;
				sync.tripCount = tripCount;
				sync.blockSize = (response.flag1 & 0xff) * 16;
				CommandDispatcher listener = sync.dispatcher;
				if (listener != null) {
					listener.sendFitSummary(total, free, tripCount);
				}

				sync.currentIndex = 0;
				if (sync.tripCount != 0 && !CdtsTripSync.isBusyStatus(response.responseMode)) {
					short index = sync.currentIndex;
					CDTSCommand command = new CDTSCommand();
					command.commandType = 1;
					command.param1 = index;
					// Math.min(1, 255) is 1, so each request asks for exactly one entry.
					command.param2 = (byte) Math.min(1, 255);
					sync.sendCommand(command);
				} else {
					sync.sendSyncDone();
				}
			} else if (code == 1) {
				if (!busy.get()) {
					if (response.responseFlags == 0) {
						// pendingEntries must hold an entry keyed by currentIndex here; otherwise
						// get returns null and reading info throws NullPointerException.
						CDTSTripInformation info = ((TripEntry) pendingEntries.get(sync.currentIndex)).info;
						if (info.ascent == 0) {
							try {
								new String(info.tripExtra, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// Entries reporting size 0 are dropped. The key is boxed as Short to
							// match the TreeMap's Short keys, so it compares with them.
							pendingEntries.remove(Short.valueOf(sync.currentIndex));
						}

						sync.currentIndex++;
					}

					if (sync.currentIndex < sync.tripCount && !CdtsTripSync.isBusyStatus(response.responseMode)) {
						short index = sync.currentIndex;
						CDTSCommand command = new CDTSCommand();
						command.commandType = 1;
						command.param1 = index;
						command.param2 = (byte) Math.min(1, 255);
						sync.sendCommand(command);
					} else {
						sync.sendSyncDone();
					}
				} else {
					// A busy stop discards the pending list and points iteration at all entries
					// ordered by start.
					pendingEntries.clear();
					sync.entryIterator = entriesByStart.entrySet().iterator();
					sync.sendSyncDone();
				}
			} else if (code == 9) {
				if (pendingEntries.size() > 0) {
					for (Map.Entry entry : (Set<Map.Entry>) pendingEntries.entrySet()) {
						CDTSTripInformation info = ((TripEntry) entry.getValue()).info;
						try {
							new String(info.tripExtra, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						byte[] tripHeader = info.tripHeader;
						androidx.media.a_2.j(tripHeader, 0, tripHeader.length);
					}
				}

				if (pendingEntries.size() > 0) {
					int remaining = 0;
					for (Map.Entry entry : (Set<Map.Entry>) pendingEntries.entrySet()) {
						TripEntry value = (TripEntry) entry.getValue();
						int size = value.info.ascent;
						int blockSize = sync.blockSize;
						int blocks = (size + blockSize - 1) / blockSize;
						int done = value.count;
						int doneBlocks = done / blockSize;
						remaining += size - done;
						if (sync.state == SyncState.TripInformation) {
							value.active = true;
						}
					}

					SyncState currentState = sync.state;
					if (currentState == SyncState.TripInformation) {
						sync.entryIterator = pendingEntries.entrySet().iterator();
						sync.pendingCount = 0;
						sync.lastIndex = remaining;
						sync.state = SyncState.TripFile;
						sync.mode = 1;
						long tripKey = sync.macAddress;
						if (tripKey != 0L) {
							sync.sendSettings(sync.firstSync, 0, false, true, tripKey);
						} else {
							actionDispatcher.finishSync();
						}
					} else if (currentState == SyncState.TripInformationOnly) {
						boolean sendAll = sync.sendAllFlag;
						if (sendAll) {
							sync.resetIterator();
							for (Map.Entry entry : (Set<Map.Entry>) sync.sortedEntries.entrySet()) {
								TripEntry value = (TripEntry) entry.getValue();
								CDTSTripInformation info = value.info;
								// Only trips whose downloaded count equals their size stay active,
								// e.g. 4096 of 4096 gives true and 4000 of 4096 gives false.
								value.active = value.count == info.ascent;
							}

							sync.firstSync = true;
							sync.state = SyncState.TripSilentRemoving;
						}

						long tripKey = sync.macAddress;
						if (tripKey != 0L) {
							// With sendAll false, firstSync is sent unchanged and both removal
							// flags are false.
							sync.sendSettings(sync.firstSync, 1, sendAll, sendAll, tripKey);
						} else {
							actionDispatcher.finishSync();
						}
					} else {
						actionDispatcher.finishSync();
					}
				} else {
					// With no trips left, TripInformationOnly still reports an empty list together
					// with the stored totals before the sync finishes.
					if (sync.state == SyncState.TripInformationOnly && sync.dispatcher != null) {
						ArrayList list = new ArrayList<>();
						CommandDispatcher listener = sync.dispatcher;
						int total = sync.sequence;
						int free = sync.syncRound;
						((DeviceSession) listener.target).broadcastFitInfo(list, total, free);
					}

					actionDispatcher.finishSync();
				}
			}
		}
	}
}
