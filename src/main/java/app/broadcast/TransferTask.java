/*
 * Serves requests in a trip-sync and firmware-update exchange over shared CdtsTripSync state, with
 * the behaviour picked by the mode fixed at construction. writeTo decodes a request buffer: modes
 * 0 to 3 hand work to the main thread and wait on openedCondition, and mode 5 reconciles pending
 * trips with their cached header files. Modes 6, 7 and 8 open, stream and checksum one file
 * through tripFile, so 6 has to run before 7 and 8. Every other mode runs the DFU retry loop that
 * DfuProgressHandler drives. onReceive merges trip-information broadcasts into pendingEntries.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.calendar.Crc16;
import app.core2.BufferWriter;
import app.core2.ReceiverCallback;
import app.cycling.callback.TaskRunner;
import app.task.BlinkTask;
import app.trip.CommandDispatcher;
import app.trip.FileHeaderIO;
import app.trip.TripUtil;

import com.fenmeno.cycling.service.DfuService;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.FitInformation;

import ble.protocol.ConfigUuids;
import ble.protocol.StatusCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public final class TransferTask implements BufferWriter, ReceiverCallback {
	public final int mode;
	public final CdtsTripSync controller;

	public TransferTask(CdtsTripSync controller, int mode) {
		this.mode = mode;
		this.controller = controller;
	}

	@Override public void writeTo(ByteBuffer buffer) {
		CdtsTripSync c = controller;
		switch (mode) {
		// Layout: two flag bytes, an unsigned 16-bit count, then that many 16-bit trip ids; a
		// count of 3 needs 4 + 6 = 10 bytes.
		case 0: {
			buffer.position(0);
			boolean flag1 = buffer.get() != 0;
			boolean flag2 = buffer.get() != 0;
			int count = buffer.getShort() & 0xFFFF;
			ArrayList<Short> ids = new ArrayList<>();
			for (int i = 0; i < count; i++)
				ids.add(Short.valueOf(buffer.getShort()));
			// Closing before the post means any open that happens after the post releases the
			// block below; closing afterwards could wipe out an open the main thread had already
			// made.
			c.openedCondition.close();
			c.mainHandler.post(new TripFinalizeTask(this, ids, flag1, flag2));
			c.openedCondition.block();
			return;
		}
		case 1: {
			buffer.position(0);
			c.openedCondition.close();
			c.mainHandler.post(new BlinkTask(this, 14));
			c.openedCondition.block();
			return;
		}
		case 2: {
			buffer.position(0);
			// The path is a C string read from offset 0; mode 6 reads its path from offset 2,
			// after the block size.
			String path = CdtsTripSync.readCString(buffer, 0);
			c.openedCondition.close();
			c.mainHandler.post(new TaskRunner(this, path, 6));
			c.openedCondition.block();
			return;
		}
		case 3: {
			buffer.position(0);
			String path = CdtsTripSync.readCString(buffer, 0);
			c.openedCondition.close();
			c.mainHandler.post(new TaskRunner(this, path, 7));
			c.openedCondition.block();
			return;
		}
		case 5: {
			buffer.position(0);
			// Layout: four flag bytes (evaluate, action, exactMatch, continueSync), then an 8-byte
			// local time read in the buffer's own byte order.
			int evaluate = buffer.get() != 0 ? 1 : 0;
			byte action = buffer.get();
			int exactMatch = buffer.get() != 0 ? 1 : 0;
			int continueSync = buffer.get() != 0 ? 1 : 0;
			long localTime = buffer.getLong();
			// Holds the first eight bytes of each trip header so they decode as a little-endian
			// timestamp.
			ByteBuffer scratch = ByteBuffer.allocate(8);
			scratch.order(ByteOrder.LITTLE_ENDIAN);
			File cacheDir = CdtsTripSync.tempDirectory(c.service);
			byte[] guidBytes = new byte[16];
			ArrayList<FitInformation> fitInfos = new ArrayList<>();
			// keeps the last header's flags when a file has no valid header
			byte flags = 0;

			// TreeMap iteration visits trips in ascending id order, so fitInfos follows that
			// order.
			for (Map.Entry<Short, TripEntry> entry : c.pendingEntries.entrySet()) {
				TripEntry tripEntry = entry.getValue();
				CDTSTripInformation info = tripEntry.info;
				scratch.clear();
				// tripHeader must fit in the 8-byte scratch buffer, otherwise put throws
				// BufferOverflowException.
				scratch.put(info.tripHeader);
				long timestamp = scratch.getLong(0);
				String tripKey = CdtsTripSync.formatTripKey(localTime, timestamp);
				tripEntry.timestamp = timestamp;
				// Each trip's cached file in the temp directory is named from the key built from
				// the local time and the trip's timestamp, plus .fti.
				File fitFile = new File(cacheDir, tripKey.concat(".fti"));
				FileHeaderIO fileIO = c.fileWriter;
				fileIO.open(fitFile);
				ByteBuffer hdr = fileIO.headerBuffer;
				hdr.position(0);
				int duration = 0;
				int distance = 0;
				// Only a header that starts with the expected marker is parsed; otherwise duration
				// and distance stay 0. Duration sits at byte 51 (marker 4, flags 1, four ints 16,
				// three shorts 6, GUID 16, two ints 8), and distance is read unsigned at byte 55.
				if (hdr.getInt() == 4805702) {
					flags = hdr.get();
					hdr.getInt(); hdr.getInt(); hdr.getInt(); hdr.getInt();
					hdr.getShort(); hdr.getShort(); hdr.getShort();
					hdr.get(guidBytes);
					hdr.getInt(); hdr.getInt();
					hdr.mark();
					duration = hdr.getInt();
					distance = hdr.getShort() & 0xFFFF;
				}
				tripEntry.flagged = (flags & 0x80) != 0;
				tripEntry.count = duration;
				tripEntry.index = distance;
				fileIO.close();
				// Action 1 makes a trip active when duration is below ascent, or, with exactMatch,
				// when the two are equal and flags bit 7 is set. Action 2 re-checks only trips
				// that are already active, so it can turn one off but never on. Any other action
				// sets active from the plain comparison. Example: ascent 500 and duration 300 give
				// isSmaller true, so action 1 without exactMatch activates the trip.
				if (evaluate != 0) {
					boolean isExact = duration == info.ascent;
					boolean isSmaller = duration < info.ascent;
					if (action == 1) {
						boolean activate = isSmaller;
						if (exactMatch != 0)
							activate = isExact && tripEntry.flagged;
						tripEntry.active = activate;
					} else if (action == 2) {
						if (tripEntry.active)
							tripEntry.active = exactMatch != 0 ? isExact : isSmaller;
					} else {
						tripEntry.active = exactMatch != 0 ? isExact : isSmaller;
					}
				}
				FitInformation fitInfo = new FitInformation();
				fitInfo.index = info.tripStatus;
				fitInfo.dateTime = TripUtil.decodeDateTime(info.tripHeader, c.utcCalendar);
				// startTime is the formatted date-time parsed back as a decimal number, so
				// parseLong throws NumberFormatException unless the formatter output is all
				// digits.
				fitInfo.startTime = Long.parseLong(TripUtil.formatTimestampWithSuffix(c.utcCalendar, fitInfo.dateTime, '\0', false));
				fitInfo.fileSize = info.ascent;
				fitInfo.receivedSize = duration;
				fitInfos.add(fitInfo);
			}

			// With continueSync, a time sync is requested and an error broadcast goes out when
			// sendTimeSync returns false. Otherwise the exit broadcast goes out and the fit list
			// is handed to the dispatcher's target, which must be a DeviceSession.
			if (continueSync != 0) {
				if (!c.sendTimeSync()) {
					Intent errIntent = new Intent("ACTION_CC_FILE_TRANSPORTER_ERROR");
					AndroidCompatHelper.getLocalBroadcaster(c.service).sendBroadcast(errIntent);
				}
			} else {
				Intent exitIntent = new Intent("ACTION_CC_FILE_TRANSPORTER_EXIT");
				AndroidCompatHelper.getLocalBroadcaster(c.service).sendBroadcast(exitIntent);
				CommandDispatcher disp = c.dispatcher;
				if (disp != null)
					((DeviceSession) disp.target).broadcastFitInfo(fitInfos, c.sequence, c.syncRound);
			}
			return;
		}
		case 6: {
			buffer.position(0);
			// Layout: unsigned 16-bit block size, then the file path as a C string from offset 2.
			int blockSize = buffer.getShort() & 0xFFFF;
			String tripPath = CdtsTripSync.readCString(buffer, 2);
			boolean isZip = tripPath.toLowerCase().endsWith(".zip");
			File tripFile = new File(tripPath);
			int tripSize = 0;
			// A missing file leaves tripSize at 0, so the command announces an empty transfer with
			// zero blocks.
			if (tripFile.exists()) {
				tripSize = (int) tripFile.length();
				try {
					c.tripFile = new RandomAccessFile(tripFile, "r");
				} catch (FileNotFoundException e) {
					// ignore
				}
			}
			c.lastStatus = tripSize;
			// Ceiling division: a 1000-byte file with 256-byte blocks gives (1000 + 255) / 256 = 4
			// blocks, the last holding 232 bytes. The short cast wraps any count above 32767.
			int totalBlocks = (tripSize + blockSize - 1) / blockSize;
			c.blockTotal = (short) totalBlocks;
			CDTSCommand cmd = new CDTSCommand();
			cmd.commandType = 4;
			// param3 marks zip archives, which are matched by a case-insensitive .zip suffix.
			cmd.param3 = (byte) (isZip ? 3 : 0);
			cmd.param9 = tripSize;
			cmd.param10 = (short) totalBlocks;
			c.sendCommand(cmd);
			return;
		}
		case 7: {
			// Polls in 100 ms steps while a command is pending and busy is clear; if counter
			// changes meanwhile, the block is dropped without sending anything.
			int tokenSnapshot = c.counter.get();
			while (c.cmdPending.get() && !c.busy.get()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (tokenSnapshot != c.counter.get())
					return;
			}
			buffer.position(0);
			int chunkSize = buffer.getShort() & 0xFFFF;
			int blockIndex = buffer.getShort() & 0xFFFF;
			// Blocks are fixed-size slices of tripFile: block 3 with 256-byte chunks starts at
			// byte 768.
			int offset = blockIndex * chunkSize;
			byte[] chunk = c.readBuffer;
			// Zero-filling first pads a short final block, so its last packet and the checksum see
			// zeros beyond the bytes actually read.
			Arrays.fill(chunk, (byte) 0);
			int bytesRead = 0;
			try {
				c.tripFile.seek(offset);
				bytesRead = c.tripFile.read(chunk, 0, chunkSize);
			} catch (IOException e) {
				// bytesRead stays 0
			}
			if (bytesRead > 0) {
				// One 20-byte packet carries each 16 data bytes, rounded up: 100 bytes read give
				// (100 + 15) / 16 = 7 packets, the last holding 4 data bytes and 12 zeros.
				int packetCount = (bytesRead + 15) / 16;
				byte sum = 0;
				// The checksum is a wrapping signed byte sum over the whole chunkSize; the zero
				// padding adds nothing to it.
				for (int i = 0; i < chunkSize; i++)
					sum += chunk[i];
				Object[] packets = new Object[packetCount];
				byte lo = (byte) (blockIndex & 0xFF);
				byte hi = (byte) ((blockIndex >> 8) & 0xFF);
				for (int i = 0; i < packetCount; i++) {
					// Each packet starts with the block index and then the packet index, both
					// little-endian 16-bit, followed by 16 data bytes.
					byte[] pkt = new byte[20];
					pkt[0] = lo;
					pkt[1] = hi;
					pkt[2] = (byte) (i & 0xFF);
					pkt[3] = (byte) ((i >> 8) & 0xFF);
					System.arraycopy(chunk, i * 16, pkt, 4, 16);
					packets[i] = pkt;
				}
				// Packets are written without response or waiting, and command 6 then reports the
				// block index and its checksum.
				c.uploader.writeMultipleNoResponseNoWait(c.deviceAddress, ConfigUuids.characteristic4035, packets);
				CDTSCommand cmd = new CDTSCommand();
				cmd.commandType = 6;
				cmd.param4 = (short) blockIndex;
				cmd.param7 = sum;
				c.sendCommand(cmd);
			}
			return;
		}
		case 8: {
			// Rereads the whole file from the start in readBuffer-sized pieces, running
			// Crc16.update and an unsigned byte sum over only the bytes read. Only the CRC, cut to
			// 16 bits, goes into command 7.
			int crc = 0;
			int byteSum = 0;
			try {
				RandomAccessFile raf = c.tripFile;
				byte[] chunk = c.readBuffer;
				raf.seek(0L);
				for (;;) {
					Arrays.fill(chunk, (byte) 0);
					int read = c.tripFile.read(chunk);
					if (read <= 0)
						break;
					crc = Crc16.update(chunk, read, crc);
					for (int j = 0; j < read; j++)
						byteSum += chunk[j] & 0xFF;
				}
				// Closing here ends the file's use, so another transfer needs a fresh mode 6
				// before modes 7 and 8.
				c.tripFile.close();
			} catch (IOException e) {
				// crc and sum keep the values reached so far
			}
			LoggerService svc = c.service;
			String.format(Locale.US, "crc 0x%04x sum 0x%04x", crc, byteSum & 0xFFFF);
			CDTSCommand cmd = new CDTSCommand();
			cmd.commandType = 7;
			cmd.param8 = (short) crc;
			c.sendCommand(cmd);
			return;
		}
		default:
			break;
		}
		// remaining modes: firmware update over DFU
		CdtsTripSync.sInUse.set(false);
		LoggerService svc = c.service;
		int retryCount = 0;
		AtomicBoolean busyFlag;
		// Each round closes closedCondition, reports to the dispatcher and waits up to 30 s.
		// block(30000) returns true when the condition was opened in time, and that case waits 5 s
		// more before updating. A timeout before the first attempt goes ahead anyway, while a
		// timeout after an attempt records -1 and stops.
		for (;;) {
			c.closedCondition.close();
			CommandDispatcher disp = c.dispatcher;
			if (disp != null)
				disp.sendDfuResult(0, 0, c.dfuMac, c.dfuVersion, c.dfuAddress);
			boolean timedOut = c.closedCondition.block(30000L);
			busyFlag = c.busy;
			if (timedOut) {
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (retryCount > 0) {
				c.lastTripCount = -1;
				break;
			}
			// A set busy flag stops the loop before an update starts.
			if (busyFlag.get())
				break;
			// Closed again so the unbounded block below waits for a later open, such as one from
			// DfuProgressHandler's terminal callbacks.
			c.closedCondition.close();
			LoggerService logSvc = c.service;
			String path = c.dfuPath;
			String addr = c.dfuMac;
			String name = c.dfuVersion;
			DfuProgressHandler progressHandler = c.responseHandler;
			// The listener is registered before start so no early callback is missed, and it is
			// removed after each attempt.
			DfuServiceListenerHelper.registerProgressListener(logSvc, progressHandler);
			DfuServiceInitiator initiator = new DfuServiceInitiator(addr)
				.setDeviceName(name)
				.setKeepBond(false)
				.setForceDfu(false)
				.setForeground(false)
				.setDisableNotification(true)
				.setPacketsReceiptNotificationsEnabled(false)
				.setPacketsReceiptNotificationsValue(12)
				.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
			initiator.setZip(null, path);
			initiator.start(logSvc, DfuService.class);
			c.closedCondition.block();
			DfuServiceListenerHelper.unregisterProgressListener(c.service, progressHandler);
			retryCount++;
			// Completed (0) and aborted (1) end the loop; an error (-1) starts another round.
			if (c.lastTripCount >= 0)
				break;
		}
		boolean inUse = CdtsTripSync.sInUse.get();
		// Success needs sInUse still clear, lastTripCount 0 and busy clear; it sends calibration
		// code 0 and a stage-2 progress labelled MCU. Otherwise CANCEL is reported when sInUse or
		// busy is set, and DFU_PROCESS for any other outcome.
		if (!inUse && c.lastTripCount == 0 && !busyFlag.get()) {
			CommandDispatcher disp = c.dispatcher;
			if (disp != null)
				disp.handleCalibration(0);
			if (c.dispatcher != null)
				c.dispatcher.sendTransferProgress(2, -1, 0, "MCU");
		} else if (c.dispatcher != null) {
			int code = StatusCode.DFU_PROCESS.id();
			if (inUse || busyFlag.get())
				code = StatusCode.CANCEL.id();
			c.dispatcher.handleCalibration(code);
		}
	}

	/**
	 * Merges one broadcast trip fragment into pendingEntries, keyed by tripStatus. The first
	 * fragment for an id creates the entry and copies tripFlag1 into its tripFlag2. The
	 * broadcast's tripFlag2, 0 to 7, then picks which fields are copied, and any other tag changes
	 * nothing. Array copies use the stored arrays' lengths, so the broadcast arrays must be at
	 * least that long.
	 */
	@Override public void onReceive(Context context, Intent intent) {
		CDTSTripInformation received = (CDTSTripInformation) intent.getParcelableExtra("tripInformation");
		TreeMap<Short, TripEntry> tree = controller.pendingEntries;
		if (!tree.containsKey(received.tripStatus)) {
			TripEntry newEntry = new TripEntry();
			short tripId = received.tripStatus;
			CDTSTripInformation entryInfo = newEntry.info;
			entryInfo.tripStatus = tripId;
			entryInfo.tripFlag2 = received.tripFlag1;
			tree.put(received.tripStatus, newEntry);
		}
		CDTSTripInformation existing = tree.get(received.tripStatus).info;
		byte tag = received.tripFlag2;
		if (tag == 0) {
			byte[] hdrDest = existing.tripHeader;
			System.arraycopy(received.tripHeader, 0, hdrDest, 0, hdrDest.length);
			byte[] dataDest = existing.tripData;
			System.arraycopy(received.tripData, 0, dataDest, 0, dataDest.length);
		} else if (tag == 1) {
			existing.distance = received.distance;
			existing.time = received.time;
			existing.averageSpeed = received.averageSpeed;
		} else if (tag == 2) {
			existing.maxSpeed = received.maxSpeed;
		} else if (tag == 3) {
			existing.shortValue1 = received.shortValue1;
		} else if (tag == 4) {
			existing.shortValue2 = received.shortValue2;
			existing.shortValue3 = received.shortValue3;
		} else if (tag == 5) {
			byte[] dest = existing.tripExtra;
			System.arraycopy(received.tripExtra, 0, dest, 0, dest.length);
		} else if (tag == 6) {
			existing.calories = received.calories;
		} else if (tag == 7) {
			existing.ascent = received.ascent;
		}
	}
}
