/*
 * Runs command/response sessions with a remote device over Bluetooth LE to list its trip logs,
 * download them block by block into local files, delete them, and send firmware either through the
 * DFU library or as an MCU file. A public call posts a task to secondaryQueue; that task moves to
 * the main looper to set phase and register broadcast listeners, then blocks on responseLock until
 * the Finisher opens it. Each CDTS response broadcast is routed by phase to a handler that sends
 * the next command, and file, checksum and DFU work runs as tasks on commandQueue with arguments
 * packed into a ByteBuffer. The handlers and tasks share trips, tripIterator, currentEntry,
 * blockSize and tripWriter, so the order of responses drives all state changes. sendCommand
 * remembers each command and arms a timeout that resends it unless the transfer was cancelled.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenmeno.cycling.ble.BluetoothLeManager;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.BleUuids;
import com.fenmeno.cycling.constant.Directories;
import com.fenmeno.cycling.constant.Errors;
import com.fenmeno.cycling.constant.Extensions;
import com.fenmeno.cycling.debug.DebugTrace;
import com.fenmeno.cycling.debug.HexDump;
import com.fenmeno.cycling.misc.TripLogFile;
import com.fenmeno.cycling.misc.TripUtils;
import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.FileTransportInfo;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.type.fit.FitCrc;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.FileUtils;
import com.fenmeno.cycling.util.TaskQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class CCFileTransporter {
	static final String LOG_TAG = CCFileTransporter.class.getSimpleName();

	/** DFU中断要求 */
	private static final AtomicBoolean dfuCancelled = new AtomicBoolean(false);

	/** DFUパッケージのパス */
	private String firmwarePath;
	/** MCUファイルのパス */
	private String mcuFilePath;
	/**
	 * Set together from a code-10 response just before dfuStartCallback is posted; dfuFileName
	 * holds the broadcast's "address" extra and is passed on as the ccAddress argument of
	 * onDfuDeviceFound.
	 */
	private String dfuAddress;
	private String dfuDeviceName;
	private String dfuFileName;
	/** 転送するファイルハンドル */
	private RandomAccessFile transferFile;
	private byte blockSizeCode;
	/**
	 * Bytes per block, always the response's block units times 16; for example 8 units gives 128.
	 * The largest value, 255 units, gives 4080 bytes, which fits blockBuffer.
	 */
	private int blockSize;
	/**
	 * Consumed across responses, so each session start advances it to the next trip. It runs over
	 * trips in ascending key order for downloads, over reversedTrips for removals, and is replaced
	 * by resetTripQueue and prepareRemovalQueue.
	 */
	private Iterator<Map.Entry<Short, TripEntry>> tripIterator;
	private int packetIndex;
	private int totalBlocks;
	private int transferredBytes;
	/**
	 * Progress totals: totalBytes is the sum of size minus position over selected trips, and
	 * transferredBytes grows by each block's valid size in fitBlockCallback.
	 */
	private int totalBytes;
	/**
	 * collectAll makes the trip scan reselect trips from saved progress; receiveMode restricts
	 * removal and file saving to fully downloaded trips.
	 */
	private boolean collectAll;
	private boolean receiveMode;
	/** トリップ削除モード */
	private boolean removeMode;
	/**
	 * Passed to the ProgressNotifier on start and on each update; the DFU, MCU and selection paths
	 * clear it.
	 */
	private boolean isInitial;
	private int versionMajor;
	private int versionMinor;
	/**
	 * Number of trips announced at session start; the info loop requests indices 0 up to this
	 * count.
	 */
	private short tripCount;
	/** 処理中のトリップ番号 */
	private short tripIndex;
	/** 処理中のブロック */
	private short blockIndex;
	/** 転送ブロック数 */
	private short blockTotal;
	/** ファイルサイズ */
	private int fileSize;
	/** ファイルのCRC値 */
	private int fileCrc;
	/**
	 * Outcome written by dfuProgressListener: -1 error or 30-second timeout, 0 completed, 1
	 * aborted. The DFU loop retries only while it is negative.
	 */
	private int dfuResult;
	private long startTime;

	/**
	 * May be null; each call site in this class checks it first.
	 */
	TransferCallback listener;
	/** リモートデバイス */
	String deviceAddress;
	/**
	 * Used as the ccAddress part of every trip file name. When it is 0 the download paths return
	 * -1 or finish without sending a trip request.
	 */
	long tripId;
	/**
	 * Trip currently being downloaded or removed; handlers set it to null when iteration finds no
	 * candidate.
	 */
	Map.Entry<Short, TripEntry> currentEntry;
	/**
	 * Notifier kept by startTransfer so that start methods running later on the main looper can
	 * use it.
	 */
	ProgressNotifier callback;

	/** コマンドキュー */
	final TaskQueue commandQueue = new TaskQueue();
	/**
	 * Runs the blocking entry tasks so that they wait on responseLock without holding
	 * commandQueue's thread, which still has to run block tasks and the timeout runnable.
	 */
	final TaskQueue secondaryQueue = new TaskQueue();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** 処理中断 */
	final AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * While set, block tasks sleep in 100 ms steps before handling their block.
	 */
	final AtomicBoolean paused = new AtomicBoolean(false);
	private final AtomicBoolean hasError = new AtomicBoolean(false);
	/**
	 * Set when the DFU task is posted and cleared when the library reports that the DFU process
	 * has started.
	 */
	final AtomicBoolean dfuPending = new AtomicBoolean(false);
	private final AtomicBoolean dfuInProgress = new AtomicBoolean(false);
	/**
	 * Checked before each step of the DFU and MCU sessions; when set, the handler ends the session
	 * instead of continuing.
	 */
	final AtomicBoolean abortRequested = new AtomicBoolean(false);

	/** ファイル読み込みバッファ */
	final byte[] blockBuffer = new byte[4096];
	/** トリップログファイル書き込み */
	private final TripLogFile tripWriter = new TripLogFile();

	private final List<String> pendingNames = new ArrayList<String>();

	private final TreeMap<Short, TripEntry> sortedTrips = new TreeMap<Short, TripEntry>();
	private final TreeMap<Short, TripEntry> trips = new TreeMap<Short, TripEntry>();
	/**
	 * Descending copy of trips, filled by prepareRemovalQueue.
	 */
	private final TreeMap<Short, TripEntry> reversedTrips = new TreeMap<Short, TripEntry>(Collections.reverseOrder());

	/**
	 * Reset to 0 by each sendTripRange and shown in the per-block trace.
	 */
	final AtomicInteger packetCounter = new AtomicInteger();

	/**
	 * Kept so that timeoutRunnable can resend the last command when no response arrives in time.
	 */
	private final AtomicReference<CDTSCommand> lastCommand = new AtomicReference<CDTSCommand>();
	private final AtomicLong lastCommandTime = new AtomicLong();
	private final Calendar calendar = Calendar.getInstance();
	final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	/** 進捗通知はメインルーパーで処理し、完了まで待つ */
	private final ConditionVariable responseLock = new ConditionVariable();
	/**
	 * dfuStartCallback closes it and blocks; dfuProgressListener opens it on completion, abort or
	 * error.
	 */
	final ConditionVariable dfuLock = new ConditionVariable();

	/**
	 * Time of day sent by the last sendTimeSync, reused by sendEndSession.
	 */
	private final byte[] timeBytes = new byte[6];

	/**
	 * Set after a successful session start (code 0, status 0) and cleared by a successful end
	 * (code 9, status 0); while it is set, repeated code-0 responses are ignored.
	 */
	final AtomicBoolean responsePending = new AtomicBoolean(false);
	/**
	 * Status of the latest session-start response; 1 is reported as CC_BUSY when a DFU or MCU
	 * session ends.
	 */
	private final AtomicInteger deviceBusyCode = new AtomicInteger(0);

	/**
	 * トリップログファイルの転送状況を集計
	 */
	private final TaskQueue.Task tripFileCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			// Argument layout, as written by sendTripRequest: collectAll, removeFlag and
			// startSession bytes, then ccAddress as a long.
			output.position(0);
			boolean collectAll = output.get() != 0;
			boolean removeFlag = output.get() != 0;
			boolean startSession = output.get() != 0;
			long ccAddress = output.getLong();
			final ByteBuffer bb = ByteBuffer.allocate(8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			File nextDirectory = getTripDirectory(context);
			FileTransportInfo info = new FileTransportInfo();
			ArrayList<FitInformation> fitInformationList = new ArrayList<FitInformation>();
			// For each known trip, reloads saved progress from its .info file so that selection
			// and progress totals reflect what is already on disk.
			Iterator<Map.Entry<Short, TripEntry>> iterator = trips.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Short, TripEntry> entry = iterator.next();
				TripEntry value = entry.getValue();
				CDTSTripInformation tripInformation = value.information;
				bb.clear();
				// The trip's startTime bytes are read back as a little-endian long. That value
				// becomes timeKey, which names the trip's .info and .data files.
				bb.put(tripInformation.startTime);
				long timeKey = bb.getLong(0);
				value.timeKey = timeKey;
				String tripName = formatTripName(ccAddress, timeKey);
				File tripFilePath = new File(nextDirectory, tripName + Extensions.INFO);
				boolean isOpen = tripWriter.open(tripFilePath);

				// The same info object is reused for every trip, so position and crc are zeroed
				// before each read.
				info.position = 0;
				info.crc = 0;
				tripWriter.read(info);
				new StringBuilder("trip ").append(tripName).append(" pos ").append(info.position).append(" size ")
						.append(info.size).append(" ").append(tripInformation.size).append(" open ").append(isOpen);
				value.position = info.position;
				value.savedCrc = info.crc;
				tripWriter.close();

				// With removeFlag, only fully received trips are selected (position equals size);
				// without it, only unfinished ones are. For example, size 5000 and position 5000
				// selects the trip only when removeFlag is set.
				if (collectAll) {
					value.selected = removeFlag ? info.position == tripInformation.size : info.position < tripInformation.size;
				}

				FitInformation fitInformation = new FitInformation();
				fitInformation.tripNumber = tripInformation.number;
				long timestamp = TripUtils.toTimestamp(tripInformation.startTime, utcCalendar);
				fitInformation.timestamp = timestamp;
				fitInformation.dateNumber = Long.parseLong(TripUtils.formatDate(utcCalendar, timestamp, '\0', false));
				fitInformation.size = tripInformation.size;
				fitInformation.position = info.position;
				fitInformationList.add(fitInformation);
			}
			// When startSession is set, a new session starts after the scan; if the command cannot
			// be written, the ERROR broadcast makes the Finisher end the phase.
			if (startSession) {
				if (!sendTimeSync()) {
					Intent intent = new Intent("ACTION_CC_FILE_TRANSPORTER_ERROR");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			} else {
				// Without a new session, the EXIT broadcast ends the phase and the gathered list
				// is handed to the listener.
				Intent intent = new Intent("ACTION_CC_FILE_TRANSPORTER_EXIT");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				if (listener != null) {
					listener.onTripsReady(fitInformationList, versionMajor, versionMinor);
				}
			}
		}
	};

	/**
	 * トリップログファイルの1ブロックを書き込む
	 */
	private final TaskQueue.Task fitBlockCallback = new TaskQueue.Task() {
		/** ブロック情報 */
		private final FileTransportInfo info = new FileTransportInfo();

		@Override
		public final void run(ByteBuffer arguments) {
			// A change in connectionSequence means another connection began, so a waiting task
			// returns without touching the file.
			int connectionId = connectionSequence.get();
			while (paused.get() && !cancelled.get()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (connectionId != connectionSequence.get())
					return;
			}
			arguments.position(0);
			// Skips the collectAll byte; the layout follows the request built for response code 3:
			// dataSize, fileSize, trip number, block index, checksum, ccAddress, timeKey.
			arguments.get();
			int dataSize = arguments.getShort() & 0xFFFF;
			int fileSize = arguments.getInt();
			short tripBlock = arguments.getShort();
			int blockIndex = arguments.getShort() & 0xFFFF;
			short blockSum = arguments.getShort();
			long ccAddress = arguments.getLong();
			long timeKey = arguments.getLong();

			// 有効データサイズ（ファイル末尾対応）
			int validSize = clampCount(dataSize, computeRemainingBytes(blockIndex, dataSize, fileSize));

			// チェックサム
			short sum = 0;
			for (int i = 0; i < validSize; i++) {
				sum += blockBuffer[i] & 0xFF;
			}
			// Only the low byte of the byte sum is compared; on a mismatch the same block is
			// requested again, and nothing is written or counted.
			if ((sum & 0xFF) != (blockSum & 0xFF)) {
				// 同じブロックを再要求
				sendTripRange(tripBlock, (short) blockIndex);
				return;
			}

			// The CRC runs over the whole file in order, starting from savedCrc when a transfer
			// resumes, so blocks must arrive in sequence.
			fileCrc = FitCrc.calculate(blockBuffer, validSize, fileCrc);
			int fileOffset = blockIndex * dataSize;
			try {
				transferFile.seek(fileOffset);
				transferFile.write(blockBuffer, 0, validSize);
			} catch (IOException e) {
				// A write failure marks an error and cancels, which later gives onBlockProgress a
				// result of -2 once the session ends.
				hasError.set(true);
				cancelled.set(true);
				sendEndSession();
				return;
			}

			info.position = fileOffset + validSize;
			info.crc = fileCrc;
			++packetIndex;
			transferredBytes += validSize;

			// Mid-file progress is saved after every block. Because only the final block is short,
			// a saved position below the end always falls on a block boundary and a resume
			// restarts exactly there.
			if (info.position < fileSize) {
				// トリップログ書き込み
				tripWriter.write(info);
				tripWriter.flush();
				// 次のブロックを転送
				sendTripRange(tripBlock, (short) (blockIndex + 1));
				return;
			}

			new StringBuilder("fit crc ").append(String.format(Locale.US, "%04x", fileCrc));

			boolean succeeded = false;
			// A running CRC of 0 after the last block counts as success. Any other value resets
			// the saved position and CRC to 0, so the next attempt starts from the beginning.
			if (fileCrc != 0) {
				info.position = 0;
				info.crc = 0;
				hasError.set(true);
				cancelled.set(true);
			} else {
				succeeded = true;
			}
			tripWriter.write(info);
			tripWriter.flush();

			if (succeeded) {
				// Reloads the header fields from the .info file so that writeTripFiles builds the
				// trip from them.
				tripWriter.read(info);
				writeTripFiles(CCFileTransporter.this, ccAddress, timeKey, true, true, false, info, calendar);
				if (listener != null) {
					listener.onFinished();
				}
			}
			sendEndSession();
		}
	};

	/**
	 * 受信済みトリップログの保存
	 */
	private final TaskQueue.Task infoCallback = new TaskQueue.Task() {
		/** ブロック情報 */
		private final FileTransportInfo info = new FileTransportInfo();

		@Override
		public final void run(ByteBuffer output) {
			// Arguments are ccAddress then timeKey. Runs for a trip whose saved position already
			// reached its size, after prepareTripFile opened its .info file.
			output.position(0);
			long ccAddress = output.getLong();
			long timeKey = output.getLong();

			tripWriter.read(info);
			// Only a trip whose stored CRC is 0, meaning a verified download, is saved; in either
			// case the session then ends.
			if (info.crc == 0) {
				writeTripFiles(CCFileTransporter.this, ccAddress, timeKey, true, true, false, info, calendar);
				if (listener != null) {
					listener.onFinished();
				}
			}

			sendEndSession();
		}
	};

	/**
	 * 送信ファイルを開いて転送開始を要求
	 */
	private final TaskQueue.Task fileNameCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// Layout from sendFileNameCommand: block size as an unsigned short, then a
			// zero-terminated UTF-8 path from offset 2.
			final int blockSize = 0xFFFF & output.getShort();
			final String filePath = readCString(output, 2);

			boolean isZip = filePath.toLowerCase().endsWith(".zip");
			File file = new File(filePath);
			int fileSize;
			// A missing or unopenable file gives size 0, and a start request for 0 bytes and 0
			// blocks is still sent.
			if (file.exists()) {
				fileSize = (int) file.length();
				try {
					transferFile = new RandomAccessFile(file, "r");
				} catch (FileNotFoundException e) {
					fileSize = 0;
				}
			} else {
				fileSize = 0;
			}
			CCFileTransporter.this.fileSize = fileSize;
			// Rounds up, for example (1000 + 127) / 128 = 8 blocks; blockSize comes from the
			// session's block units and has to be nonzero here.
			blockTotal = (short) ((fileSize + blockSize - 1) / blockSize);
			// Type 3 marks a .zip file and 0 any other file.
			sendTripStartRequest(fileSize, (byte) (isZip ? 3 : 0), blockTotal);
		}
	};

	/** 1ブロック送信処理 */
	private final TaskQueue.Task mcuBlockCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			int connectionId = connectionSequence.get();
			while (paused.get() && !cancelled.get()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (connectionId != connectionSequence.get())
					return;
			}
			output.position(0);
			// Arguments are the block size and the block index, each an unsigned short.
			int dataSize = output.getShort() & 0xFFFF;
			int blockIndex = 0xFFFF & output.getShort();
			int offset = blockIndex * dataSize;
			// Zeroing first pads a short final read with zeros, both in the packets and in the
			// checksum.
			Arrays.fill(blockBuffer, (byte) 0);
			int readSize = 0;
			try {
				transferFile.seek(offset);
				readSize = transferFile.read(blockBuffer, 0, dataSize);
			} catch (IOException e) {
			}
			new StringBuilder("offset ").append(offset).append(" block ").append(dataSize).append(" size ").append(readSize);
			// When nothing is read, no command is sent, so the response timeout resends the
			// previous block request.
			if (readSize > 0) {
				// 1パケットに16バイトずつ
				int packetCount = (readSize + 15) / 16;
				byte sum = 0;
				// The byte sum covers the full dataSize; the zero padding adds nothing to it.
				for (int i = 0; i < dataSize; i++) {
					sum += blockBuffer[i];
				}
				Object[] packets = new Object[packetCount];
				byte block1 = (byte) (blockIndex & 0xff);
				byte block2 = (byte) (blockIndex >> 8 & 0xff);
				for (int i = 0; i < packetCount; i++) {
					// Each 20-byte packet holds the block index and the packet index as
					// little-endian shorts, followed by 16 data bytes.
					final byte[] packet = new byte[20];
					packet[0] = block1;
					packet[1] = block2;
					packet[2] = (byte) (i & 0xff);
					packet[3] = (byte) (i >> 8 & 0xff);
					System.arraycopy(blockBuffer, i * 16, packet, 4, 16);
					packets[i] = packet;
				}
				bleManager.writePackets(deviceAddress, BleUuids.FenmeNo.Cdts.DATA, packets);
				// The packets are written before code 6 announces the block and its sum.
				sendBlockCommand((short) blockIndex, sum);
			}
		}
	};

	/** チェックサム送信処理 */
	private final TaskQueue.Task mcuChecksumCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			// Computes one CRC over the whole file from offset 0, reading 4096-byte chunks, then
			// closes the file; if the rewind fails, a CRC of 0 is sent.
			int mcuCrc = 0;
			int sum;
			try {
				transferFile.seek(0L);
				sum = 0;
				mcuCrc = 0;
			} catch (IOException e) {
				sum = 0;
				String.format(Locale.US, "crc 0x%04x sum 0x%04x", mcuCrc, sum & 0xFFFF);
				sendChecksumCommand((short) mcuCrc);
				return;
			}
			try {
				while (true) {
					Arrays.fill(blockBuffer, (byte) 0);
					int readSize = transferFile.read(blockBuffer);
					if (readSize <= 0)
						break;
					mcuCrc = FitCrc.calculate(blockBuffer, readSize, mcuCrc);
					for (int i = 0; i < readSize; i++) {
						sum += blockBuffer[i] & 0xFF;
					}
				}
				transferFile.close();
			} catch (IOException e) {
			}
			String.format(Locale.US, "crc 0x%04x sum 0x%04x", mcuCrc, sum & 0xFFFF);
			// Code 7 carries the low 16 bits of the CRC.
			sendChecksumCommand((short) mcuCrc);
		}
	};

	/** DFU実行 */
	private final TaskQueue.Task dfuStartCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer arguments) {
			// Clears any earlier cancel request so that only one made during this run is reported.
			dfuCancelled.set(false);
			new StringBuilder("start DFU ").append(dfuAddress).append(" ").append(dfuDeviceName);
			DebugTrace.mark();
			int dfuCount = 0;
			while (true) {
				DebugTrace.mark();
				// Each round first tells the listener about the target device, then waits up to 30
				// seconds for dfuLock. The first timeout still goes on to attempt DFU; a timeout
				// after a failed attempt gives up with -1.
				dfuLock.close();
				if (listener != null) {
					listener.onDfuDeviceFound(0, 0, dfuAddress, dfuDeviceName, dfuFileName);
				}
				if (!dfuLock.block(30000L)) {
					if (dfuCount > 0) {
						dfuResult = -1;
						break;
					}
					DebugTrace.mark();
				} else {
					try {
						// After dfuLock opens, waits 5 seconds before starting the DFU service.
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (cancelled.get()) {
					DebugTrace.mark();
					break;
				}

				// The lock is closed again before starting so that only a completion, abort or
				// error callback from this attempt releases the wait below.
				dfuLock.close();
				startDfu(context, firmwarePath, dfuAddress, dfuDeviceName, dfuProgressListener);
				DebugTrace.mark();
				dfuLock.block();
				DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
				new StringBuilder("DFU status ").append(dfuResult);
				DebugTrace.mark();
				// Completed (0) or aborted (1) ends the loop; an error (-1) counts a failed
				// attempt and tries again.
				if (dfuResult >= 0) {
					break;
				}
				dfuCount++;
			}

			boolean aborted = dfuCancelled.get();
			// Success needs result 0 and no cancel from either flag; an abort without a cancel is
			// reported as DFU_PROCESS.
			if (!aborted && dfuResult == 0 && !cancelled.get()) {
				DebugTrace.mark();
				if (listener != null) {
					listener.onStatus(0);
				}
				if (listener != null)
					listener.onProgressMessage(2, -1, 0, "MCU");
			} else if (listener != null) {
				int code = Errors.FirmwareUpdate.DFU_PROCESS.code;
				if (aborted || cancelled.get())
					code = Errors.FirmwareUpdate.CANCEL.code;
				listener.onStatus(code);
			}
		}
	};

	/** トリップログの保存と次のトリップの選択 */
	private final TaskQueue.Task tripNextCallback = new TaskQueue.Task() {
		final FileTransportInfo info = new FileTransportInfo();

		@Override
		public final void run(ByteBuffer output) {
			// Layout from sendTransportTrip: collectAll, receiveMode, removal and status bytes,
			// then ccAddress and timeKey.
			output.position(0);
			boolean collectAll = output.get() != 0;
			boolean receiveMode = output.get() != 0;
			boolean removal = output.get() != 0;
			int status = output.get() & 0xFF;
			long ccAddress = output.getLong();
			long timeKey = output.getLong();

			while (true) {
				// Status 0 means the device accepted the last step, so the files of the trip named
				// by timeKey are saved or deleted. They are kept only in receive mode without
				// removal, and a new file name is forced unless collectAll.
				if (status == 0) {
					boolean received = removal ? false : receiveMode;
					writeTripFiles(CCFileTransporter.this, ccAddress, timeKey, !collectAll, received, true, info, calendar);
				}

				currentEntry = null;
				while (tripIterator.hasNext()) {
					Map.Entry<Short, TripEntry> entry;
					try {
						entry = tripIterator.next();
					} catch (NoSuchElementException e) {
						return;
					}
					final TripEntry trip = entry.getValue();
					// The next candidate must be selected and, in receive mode, fully downloaded.
					if (trip.selected && (!receiveMode || trip.position == trip.information.size)) {
						currentEntry = entry;
						break;
					}
				}
				if (currentEntry == null) {
					// セッション切断
					sendEndSession();
					if (listener != null) {
						listener.onFinished();
					}
					return;
				}
				// In removal mode, each trip costs one device command (code 8), so the loop stops
				// here; otherwise it moves straight on to the next trip's files.
				if (removal) {
					// 次のトリップログを削除
					break;
				}
				timeKey = getTripOffset(currentEntry);
			}
			sendTripRemove(currentEntry.getKey());
		}
	};

	/** トリップ情報のみ取得 */
	private final TaskQueue.Task removeInitCallback = new TaskQueue.Task() {
		boolean removal;
		boolean initial;
		final Runnable starter = new Runnable() {
			@Override
			public final void run() {
				// Starts an info-only listing (phase TripInformationOnly) with no download.
				startTripInformation(CCFileTransporter.this, false, false, removal, initial, callback);
			}
		};

		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// Arguments are the removal and initial flags, kept in fields for the starter runnable
			// to read on the main thread.
			boolean removeMode = output.get() != 0;
			boolean isInitial = output.get() != 0;
			removal = removeMode;
			initial = isInitial;
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(starter);
			// Holds this queue's thread until the Finisher opens responseLock, so the next queued
			// request waits for the whole phase.
			responseLock.block();
		}
	};

	/** トリップ情報の取得とすべての受信 */
	private final TaskQueue.Task infoInitCallback = new TaskQueue.Task() {
		boolean removal;
		boolean initial;
		final Runnable starter = new Runnable() {
			@Override
			public final void run() {
				// Starts a listing that then downloads every trip (phase TripInformation).
				startTripInformation(CCFileTransporter.this, true, true, removal, initial, callback);
			}
		};

		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			boolean removeMode = output.get() != 0;
			boolean isInitial = output.get() != 0;
			removal = removeMode;
			initial = isInitial;
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(starter);
			responseLock.block();
		}
	};

	/**
	 * トリップログファイル選択
	 */
	final TaskQueue.Task tripSelectCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// Layout: receive and removal bytes, an unsigned count, then that many trip numbers as
			// shorts.
			final boolean receive = output.get() != 0;
			final boolean removal = output.get() != 0;
			final int length = output.getShort() & 0xFFFF;
			final List<Short> list = new ArrayList<Short>();
			for (int i = 0; i < length; i++) {
				list.add(output.getShort());
			}
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					applyTripSelection(CCFileTransporter.this, list, receive, removal, callback);
				}
			});
			responseLock.block();
		}
	};

	final TaskQueue.Task tripRemoveCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// The arguments are not read; this task only runs showTripSummary on the main looper
			// and waits for it to finish.
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					showTripSummary(callback);
				}
			});
			responseLock.block();
		}
	};

	final TaskQueue.Task tripSummaryCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// A zero-terminated path at offset 0, used as the DFU package.
			final String fileName = readCString(output, 0);
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					startDfuPhase(CCFileTransporter.this, fileName, callback);
				}
			});
			responseLock.block();
		}
	};

	final TaskQueue.Task mcuCallback = new TaskQueue.Task() {
		@Override
		public final void run(ByteBuffer output) {
			output.position(0);
			// A zero-terminated path at offset 0, used as the MCU file.
			final String fileName = readCString(output, 0);
			responseLock.close();
			// メインスレッドで開始
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					startMcuPhase(CCFileTransporter.this, fileName, callback);
				}
			});
			responseLock.block();
		}
	};

	/** 応答待ちタイムアウト */
	final Runnable timeoutRunnable = new Runnable() {
		@Override
		public final void run() {
			// Runs on commandQueue's handler 120 seconds after a code 0 or 2 command and 10
			// seconds after any other. When cancelled it ends the phase through the ERROR
			// broadcast; otherwise it resends the last command, which arms a new timeout.
			if (cancelled.get()) {
				handler.removeCallbacks(this);
				// 中断
				Intent intent = new Intent("ACTION_CC_FILE_TRANSPORTER_ERROR");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} else {
				// リトライ
				CDTSCommand command = lastCommand.get();
				if (command != null) {
					sendCommand(command);
				}
			}
		}
	};

	/** DFU進捗状況 */
	private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public final void onDeviceConnected(final String deviceAddress) {
			DebugTrace.mark();
			if (listener != null)
				listener.onProgressMessage(1, -1, 0, "Connected " + deviceAddress);
		}

		@Override
		public final void onDeviceConnecting(final String deviceAddress) {
			DebugTrace.mark();
			if (listener != null)
				listener.onProgressMessage(1, -1, 0, "Connecting " + deviceAddress);
		}

		@Override
		public final void onDfuAborted(final String deviceAddress) {
			// Each of the three terminal callbacks records a result and opens dfuLock to release
			// dfuStartCallback.
			dfuResult = 1;
			dfuLock.open();
		}

		@Override
		public final void onDfuCompleted(final String deviceAddress) {
			dfuResult = 0;
			dfuLock.open();
		}

		@Override
		public final void onDfuProcessStarted(final String deviceAddress) {
			DebugTrace.mark();
			dfuInProgress.set(true);
			dfuPending.set(false);
			if (listener != null)
				listener.onProgressMessage(1, -1, 0, "DFU Started " + deviceAddress);
		}

		@Override
		public final void onDfuProcessStarting(final String deviceAddress) {
			DebugTrace.mark();
			if (listener != null)
				listener.onProgressMessage(1, -1, 0, "DFU Starting " + deviceAddress);
		}

		@Override
		public final void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			DebugTrace.mark();
			dfuResult = -1;
			dfuLock.open();
		}

		@Override
		public final void onProgressChanged(final String deviceAddress, final int percent, final float speed,
				final float avgSpeed, final int currentPart, final int partsTotal) {
			DebugTrace.mark();
			// Progress messages of kind 1 belong to DFU; here the total is 100 and done is the
			// percentage.
			if (listener != null)
				listener.onProgressMessage(1, 100, percent, null);
		}
	};

	/** コンテキスト */
	Context context;
	/** BluetoothLeマネージャ */
	BluetoothLeManager bleManager;
	/** 接続のシーケンス */
	private final AtomicInteger connectionSequence;
	Handler handler;
	/**
	 * Chooses which response handler runs; set by the start methods, advanced by the handlers, and
	 * set to Done by the Finisher.
	 */
	Phase phase;

	public CCFileTransporter(Context context, BluetoothLeManager bleManager, AtomicInteger loginId) {
		this.context = context;
		this.bleManager = bleManager;
		this.connectionSequence = loginId;

		commandQueue.start();
		// Timeouts are posted to commandQueue's handler, so they run on that queue's thread.
		handler = commandQueue.handler;
		secondaryQueue.start();
		phase = Phase.Ready;
	}

	/**
	 * Selects exactly the trips already downloaded in full, so a later removal pass deletes only
	 * those.
	 */
	private void markSelectedTrips() {
		for (Map.Entry<Short, TripEntry> entry : reversedTrips.entrySet()) {
			TripEntry value = entry.getValue();
			CDTSTripInformation tripInformation = value.information;
			value.selected = value.position == tripInformation.size;
		}
	}

	/**
	 * 使われていないファイル名末尾文字を探す
	 * @param names 名前
	 * @param lastCharIndex 末尾文字の位置
	 * @return ファイル名末尾文字
	 */
	private static char findUnusedChar(String[] names, int lastCharIndex) {
		// Returns the first letter from 'A' to 'Z', then from 'a' to 'z', that no name has at
		// lastCharIndex, or 'A' when all 52 are taken. For example, names ending in 'A' and 'B'
		// there give 'C'. Every name must be longer than lastCharIndex.
		boolean used;
		for (char c = 'A'; c <= 'Z'; c++) {
			used = false;
			for (String name : names) {
				if (name.charAt(lastCharIndex) == c) {
					used = true;
					break;
				}
			}
			if (!used)
				return c;
		}
		for (char c = 'a'; c <= 'z'; ) {
			used = false;
			for (String name : names) {
				if (name.charAt(lastCharIndex) == c) {
					used = true;
					break;
				}
			}
			if (used)
				c++;
			else
				return c;
		}
		return 'A';
	}

	/**
	 * Smaller of the two values; for example 128 and 104 give 104.
	 */
	static int clampCount(int dataSize, int remainingBytes) {
		return remainingBytes >= dataSize ? dataSize : remainingBytes;
	}

	/**
	 * トリップ情報取得レスポンス
	 * @param response CDTS応答
	 * @return 0でない場合はセッション終了
	 */
	private int onCollectTripInfoResponse(CDTSResponse response) {
		// Session start: records the version, the trip count and the block size, then asks for
		// trip 0, or ends the session when there are no trips or the state is a retry.
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(collectTripInfo) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			versionMajor = response.majorVersion;
			versionMinor = response.minorVersion;
			tripCount = response.tripCount;
			blockSize = (response.blockUnits & 0xFF) * 16;

			if (listener != null) {
				listener.onProgress(versionMajor, versionMinor, tripCount);
			}

			tripIndex = 0;
			if (tripCount != 0 && !isRetryResponse(response.state)) {
				sendTripInfoRequest(tripIndex);
			} else {
				sendEndSession();
			}
		} else if (response.code == 1) {
			// A status of 0 advances to the next index; any other status asks again for the same
			// index.
			if (!cancelled.get()) {
				new StringBuilder("Tripリスト取得 ").append(response.status);
				if (response.status == 0) {
					// Looks up the entry that CDTS_TRIP_INFORMATION broadcasts merged under this
					// trip number; trips with size 0 are dropped from the map.
					TripEntry trip = trips.get(tripIndex);
					// サイズ0のトリップは除外
					if (trip.information.size == 0) {
						try {
							new String(trip.information.name, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						trips.remove(Short.valueOf(tripIndex));
					}
					tripIndex++;
				}
				if (tripIndex < tripCount && !isRetryResponse(response.state)) {
					sendTripInfoRequest(tripIndex);
				} else {
					sendEndSession();
				}
			} else {
				resetTripQueue();
				sendEndSession();
			}
		} else if (response.code == 9) {
			if (trips.size() > 0) {
				for (Map.Entry<Short, TripEntry> entry : trips.entrySet()) {
					short key = entry.getKey().shortValue();
					CDTSTripInformation tripInformation = entry.getValue().information;
					String name;
					try {
						name = new String(tripInformation.name, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						name = null;
					}
					new StringBuilder("trip num ").append(key).append(" ")
							.append(HexDump.toHex(tripInformation.startTime)).append(" ").append(name).append(" ")
							.append(tripInformation.size);
				}
			}
			// Code 9 is the end of the session, so 1 tells the dispatcher to act on the collected
			// list.
			return 1;
		}
		return 0;
	}

	/**
	 * トリップログ転送レスポンス
	 * @param response CDTS応答
	 * @return 0でない場合は転送終了、負の場合は失敗
	 */
	private int onReceiveTripResponse(CDTSResponse response, ProgressNotifier notifier) {
		if (response.code == 0) {
			// Session start for one trip: picks the next selected trip of at least 16 bytes and
			// records the start time for the duration trace.
			startTime = SystemClock.elapsedRealtime();
			new StringBuilder("CDTSセッション開始(receiveTrip) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			blockSize = (response.blockUnits & 0xFF) * 16;

			currentEntry = null;
			while (tripIterator.hasNext()) {
				Map.Entry<Short, TripEntry> entry;
				try {
					entry = tripIterator.next();
				} catch (NoSuchElementException e) {
					return -1;
				}
				TripEntry value = entry.getValue();
				new StringBuilder("pos ").append(value.position).append(" size ").append(value.information.size);

				if (!isShortTrip(value) && value.selected) {
					currentEntry = entry;
					break;
				}
			}

			if (!isRetryResponse(response.state) && currentEntry != null) {
				final TripEntry value = currentEntry.getValue();
				// An unfinished trip is requested with code 2; a finished one, outside collectAll,
				// only has its files saved through infoCallback; otherwise the session ends.
				if (value.position < value.information.size) {
					sendTripStart(currentEntry.getKey().shortValue());
				} else if (!collectAll) {
					long tripId = this.tripId;
					// A tripId of 0 returns -1, which the dispatcher handles like the end of the
					// transfer.
					if (tripId == 0L)
						return -1;
					if (!prepareTripFile(value, tripId)) {
						return -1;
					}
					long tripOffset = getTripOffset(currentEntry);
					TaskQueue.Request request = commandQueue.obtain(infoCallback);
					if (request != null) {
						final ByteBuffer bb = request.arguments;
						bb.putLong(tripId);
						bb.putLong(tripOffset);
						bb.position(0);
						commandQueue.post(request);
					}
				} else {
					sendEndSession();
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 2) {
			new StringBuilder("Trip取得（開始） ").append(response.status).append(" size ").append(response.fileSize)
					.append("(").append(response.blockCount).append(") crc ")
					.append(String.format(Locale.US, "%04x", response.crc));
			long tripId = this.tripId;
			if (tripId == 0L)
				return -1;

			TripEntry value = currentEntry.getValue();
			// Opens the trip's .info and .data files; failure to open .data returns -1.
			if (!prepareTripFile(value, tripId)) {
				return -1;
			}
			tripIndex = currentEntry.getKey().shortValue();
			// Resumes the running CRC where the saved progress left it.
			fileCrc = value.savedCrc;

			if (!isRetryResponse(response.state)) {
				// Resumes at the block holding the saved position, for example position 1024 with
				// blockSize 128 asks for block 8.
				sendTripRange(tripIndex, (short) (value.position / blockSize));
			} else {
				sendEndSession();
			}
		} else if (response.code == 3) {
			if (!cancelled.get()) {
				new StringBuilder("Trip取得（１ブロック） ").append(response.status).append(" block ")
						.append(response.blockNumber).append(" packet count ").append(packetCounter.get());
				long tripId = this.tripId;
				if (tripId == 0L)
					return -1;

				TripEntry value = currentEntry.getValue();
				long tripOffset = getTripOffset(currentEntry);
				reportProgress(notifier);

				// Hands the received block to fitBlockCallback; field order here has to match what
				// it reads.
				TaskQueue.Request request = commandQueue.obtain(fitBlockCallback);
				if (request != null) {
					final ByteBuffer bb = request.arguments;
					bb.put((byte) (collectAll ? 1 : 0));
					bb.putShort((short) blockSize);
					bb.putInt(value.information.size);
					bb.putShort(tripIndex);
					bb.putShort(response.blockNumber);
					bb.putShort((short) response.checksum);
					bb.putLong(tripId);
					bb.putLong(tripOffset);
					bb.position(0);
					commandQueue.post(request);
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 9) {
			long time = SystemClock.elapsedRealtime() - startTime;
			new StringBuilder("１トリップ転送時間 ").append(time / 1000.0);
			reportProgress(notifier);

			// Closes the per-trip files before the next session reopens them for another trip.
			tripWriter.close();

			if (transferFile != null) {
				try {
					transferFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns 1 to finish after a retry state, when no trips remain or after a cancel;
			// otherwise starts a new session for the next trip.
			if (isRetryResponse(response.state) || !tripIterator.hasNext()) {
				return 1;
			}
			if (cancelled.get()) {
				return 1;
			}
			// 次のトリップへ
			sendTimeSync();
		}
		return 0;
	}

	/**
	 * DFU実行レスポンス
	 * @param response CDTS応答
	 * @return 0でない場合はセッション終了
	 */
	private int onExecuteDfuResponse(CDTSResponse response, String address) {
		int result = 0;
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(executeDFU) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			// Proceeds with code 10 only for status 0, a processable screen state and no abort
			// request.
			if (response.status == 0 && !isFinalStatus(response.state) && !abortRequested.get()) {
				CDTSCommand command = new CDTSCommand();
				command.code = 10;
				sendCommand(command);
			} else {
				sendEndSession();
			}
		} else if (response.code == 10) {
			if (response.status != 0) {
				sendEndSession();
			} else {
				new StringBuilder("DFU ").append(response.status).append(" address ")
						.append(HexDump.toHex(response.address));
				new StringBuilder("name ").append(HexDump.toHex(response.name));
				byte[] macAddress = response.address;
				// The address bytes arrive least significant first, so they are written in
				// reverse; bytes 11 22 33 44 55 66 give "66:55:44:33:22:11".
				String dfuDeviceAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
						macAddress[5] & 0xFF, macAddress[4] & 0xFF, macAddress[3] & 0xFF, macAddress[2] & 0xFF,
						macAddress[1] & 0xFF, macAddress[0] & 0xFF);
				String name = "";
				try {
					name = new String(response.name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				new StringBuilder().append(dfuDeviceAddress).append(" ").append(name);
				// With a firmware package set, DFU starts on commandQueue; without one, the
				// listener only learns the device address and name.
				if (!firmwarePath.isEmpty()) {
					new StringBuilder().append(firmwarePath);
					if (response.status == 0) {
						dfuFileName = address;
						dfuAddress = dfuDeviceAddress;
						dfuDeviceName = name;
						dfuPending.set(true);
						TaskQueue.Request request = commandQueue.obtain(dfuStartCallback);
						if (request != null) {
							commandQueue.post(request);
						}
					} else if (listener != null) {
						listener.onStatus(Errors.FirmwareUpdate.DFU_COMMAND.code);
					}
				} else if (listener != null) {
					listener.onDfuDeviceFound(response.status & 0xff, response.state & 0xff, dfuDeviceAddress, name, address);
				}
				// Returning 1 finishes the phase at once while the DFU task goes on in the
				// background.
				result = 1;
			}
		} else if (response.code == 9) {
			if (listener != null) {
				// Busy gives CC_BUSY, otherwise SESSION; a state from isFinalStatus overrides both
				// with CC_INVALID_SCREEN.
				int code = deviceBusyCode.get() == 1 ? Errors.FirmwareUpdate.CC_BUSY.code : Errors.FirmwareUpdate.SESSION.code;
				if (isFinalStatus(response.state))
					code = Errors.FirmwareUpdate.CC_INVALID_SCREEN.code;
				listener.onStatus(code);
			}
			result = 1;
		}
		return result;
	}

	/**
	 * トリップの展開ログファイルサイズを取得
	 */
	static int getTripLength(Map.Entry<Short, TripEntry> entry) {
		// Returns 0 for a null entry or value.
		if (entry != null) {
			TripEntry info = entry.getValue();
			if (info != null) {
				return info.information.size;
			}
		}
		return 0;
	}

	/**
	 * トリップの開始日時を取得
	 */
	static long getTripTimestamp(Map.Entry<Short, TripEntry> entry, Calendar calendar) {
		// Returns 0 for a null entry or value; otherwise converts the startTime bytes with the
		// given calendar.
		if (entry != null) {
			TripEntry info = entry.getValue();
			if (info != null) {
				return TripUtils.toTimestamp(info.information.startTime, calendar);
			}
		}
		return 0L;
	}

	public static DfuServiceController startDfu(Context context, String filePath, String address, String deviceName,
			DfuProgressListener listener) {
		// Registers the listener before starting; dfuStartCallback unregisters it once the attempt
		// ends.
		DfuServiceListenerHelper.registerProgressListener(context, listener);
		DfuServiceInitiator initiator = new DfuServiceInitiator(address).setDeviceName(deviceName).setKeepBond(false)
				.setForceDfu(false).setForeground(false).setDisableNotification(true)
				.setPacketsReceiptNotificationsEnabled(false).setPacketsReceiptNotificationsValue(12)
				.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		// The package is given by file path only, with no content URI.
		initiator.setZip(null, filePath);
		return initiator.start(context, DfuService.class);
	}

	public static void cancelDfu() {
		// Only sets the shared flag, which dfuStartCallback reads after its loop to report CANCEL.
		dfuCancelled.set(true);
	}

	private void sendTransportTrip(byte status, long pos) {
		new StringBuilder("TransportTrip ").append(removeMode);
		boolean collectAll = this.collectAll;
		boolean receiveMode = this.receiveMode;
		boolean removal = removeMode;
		long tripId = this.tripId;

		TaskQueue.Request request = commandQueue.obtain(tripNextCallback);
		if (request != null) {
			final ByteBuffer bb = request.arguments;
			// Field order has to match what tripNextCallback reads: three flags, the status,
			// tripId, then the trip's timeKey.
			bb.put((byte) (collectAll ? 1 : 0));
			bb.put((byte) (receiveMode ? 1 : 0));
			bb.put((byte) (removal ? 1 : 0));
			bb.put(status);
			bb.putLong(tripId);
			bb.putLong(pos);
			bb.position(0);
			commandQueue.post(request);
		}
	}

	/**
	 * 受信したトリップログファイルを保存・削除する
	 * @param ccAddress CCのアドレス値
	 * @param timeKey トリップの開始日時キー
	 * @param createAlways 同じ日時のファイルがあっても作成する
	 * @param save 保存する
	 * @param readInfo 情報ファイルを読み込む
	 * @param info ブロック情報
	 * @param calendar カレンダー
	 */
	private static void writeTripFiles(CCFileTransporter transporter, long ccAddress, long timeKey,
			boolean createAlways, boolean save, boolean readInfo, FileTransportInfo info, Calendar calendar) {
		// Both trip files live in the transfer directory and share a name derived from ccAddress
		// and timeKey.
		String tripName = formatTripName(ccAddress, timeKey);
		File nextDirectory = getTripDirectory(transporter.context);
		File target = new File(nextDirectory, tripName + Extensions.INFO);
		File pending = new File(nextDirectory, tripName + Extensions.DATA);
		boolean delete = true;
		if (save) {
			if (readInfo) {
				transporter.tripWriter.open(target);
				transporter.tripWriter.read(info);
				transporter.tripWriter.close();
			}
			// The final name starts with a base derived from the trip's timestamp plus one suffix
			// letter, so trips recorded at the same time get distinct files.
			long timestamp = TripUtils.parseTripName(tripName, transporter.utcCalendar);
			File tripsDirectory = new File(transporter.context.getFilesDir().getPath() + Directories.TRIPS);
			final String baseFileName = TripUtils.formatFileBaseName(transporter.utcCalendar, timestamp);
			// 記録日時が一致するファイル名を取得
			String[] names = tripsDirectory.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(baseFileName);
				}
			});
			if (names == null)
				names = new String[0];
			// An existing file with the same base is enough to skip saving unless createAlways is
			// set; in that case the transfer files stay in place.
			if (names.length == 0 || createAlways) {
				// 重複しないファイル名を決定
				char unused = findUnusedChar(names, baseFileName.length());
				String fileName = baseFileName + unused;
				File targetFile = new File(tripsDirectory, fileName + Extensions.DATA);
				// A target that already exists is left untouched and the .data file is not moved.
				if (!targetFile.exists()) {
					TripV3 trip = TripUtils.loadTrip(transporter.context, pending, info, timestamp, calendar);
					trip.mCCAddressValue = ccAddress;
					trip.mLastChar = unused;
					TripUtils.saveTrip(transporter.context, trip, fileName);
					FileUtils.move(pending, targetFile);
				}
			}
			delete = false;
		}

		// Only reached when save is false; both transfer files of the trip are removed.
		if (delete) {
			target.delete();
			pending.delete();
		}
	}

	private void showTripSummary(ProgressNotifier notifier) {
		final BroadcastWaiter waiter = new BroadcastWaiter(context, LOG_TAG);
		resetFlags();
		phase = Phase.TripSummary;
		// Listeners are registered only when the session-start command was written.
		if (sendTimeSync()) {
			registerReceivers(waiter, notifier);
		}
	}

	static void mergeTripInformation(CCFileTransporter transporter, CDTSTripInformation rawTripInformation) {
		// トリップが存在しない場合
		if (!transporter.trips.containsKey(rawTripInformation.number)) {
			TripEntry info = new TripEntry();
			CDTSTripInformation tripInformation = info.information;
			tripInformation.number = rawTripInformation.number;
			tripInformation.section = rawTripInformation.kind;
			transporter.trips.put(rawTripInformation.number, info);
		}
		CDTSTripInformation tripInformation = transporter.trips.get(rawTripInformation.number).information;

		byte section = rawTripInformation.section;

		// Each section fills a different group of fields; section 7 carries the size that
		// downloads depend on. Unknown sections change nothing.
		if (section == 0) {
			System.arraycopy(rawTripInformation.startTime, 0, tripInformation.startTime, 0, tripInformation.startTime.length);
			System.arraycopy(rawTripInformation.endTime, 0, tripInformation.endTime, 0, tripInformation.endTime.length);
		} else if (section == 1) {
			tripInformation.distance = rawTripInformation.distance;
			tripInformation.elapsedTime = rawTripInformation.elapsedTime;
			tripInformation.movingTime = rawTripInformation.movingTime;
		} else if (section == 2) {
			tripInformation.calories = rawTripInformation.calories;
		} else if (section == 3) {
			tripInformation.averageSpeed = rawTripInformation.averageSpeed;
		} else if (section == 4) {
			tripInformation.maxSpeed = rawTripInformation.maxSpeed;
			tripInformation.averageCadence = rawTripInformation.averageCadence;
		} else if (section == 5) {
			System.arraycopy(rawTripInformation.name, 0, tripInformation.name, 0, tripInformation.name.length);
		} else if (section == 6) {
			tripInformation.totalDistance = rawTripInformation.totalDistance;
		} else if (section == 7) {
			tripInformation.size = rawTripInformation.size;
		}
	}

	static void startDfuPhase(CCFileTransporter transporter, String filePath, ProgressNotifier notifier) {
		final BroadcastWaiter waiter = new BroadcastWaiter(transporter.context, LOG_TAG);
		transporter.isInitial = false;
		if (transporter.listener != null)
			transporter.listener.onBusyChanged(true);
		// Clears cancel, pause and error left over from an earlier phase.
		transporter.resetFlags();
		notifier.start(1, transporter.isInitial);
		transporter.firmwarePath = filePath;
		transporter.phase = Phase.DFU;
		if (transporter.sendTimeSync()) {
			transporter.registerReceivers(waiter, notifier);
		}
	}

	static void applyTripSelection(CCFileTransporter transporter, List<Short> list, boolean receive, boolean removal,
			ProgressNotifier notifier) {
		final BroadcastWaiter waiter = new BroadcastWaiter(transporter.context, LOG_TAG);
		transporter.isInitial = false;
		transporter.resetFlags();
		notifier.start(2, transporter.isInitial);
		// A trip is selected only when its number is in the list, so trips not listed are
		// deselected.
		for (Map.Entry<Short, TripEntry> entry : transporter.trips.entrySet()) {
			entry.getValue().selected = list.contains(entry.getKey());
		}
		transporter.collectAll = false;
		transporter.receiveMode = receive;
		transporter.removeMode = removal;
		// Receiving walks trips in ascending order and resets the progress totals; otherwise
		// removal walks them in descending order.
		if (receive) {
			transporter.tripIterator = transporter.trips.entrySet().iterator();
			transporter.packetIndex = 0;
			transporter.transferredBytes = 0;
			transporter.totalBlocks = transporter.countTripBlocks();
			transporter.totalBytes = transporter.countTripBytes();
			transporter.phase = Phase.TripFile;
		} else {
			transporter.prepareRemovalQueue();
			transporter.phase = Phase.TripRemoving;
		}
		// The trip scan reloads saved progress and then starts the session.
		if (transporter.tripId != 0L) {
			transporter.sendTripRequest(transporter.collectAll, false, true, transporter.tripId);
		}
		transporter.registerReceivers(waiter, notifier);
		// With no tripId the EXIT broadcast finishes the phase right after the listeners are
		// registered.
		if (transporter.tripId == 0L) {
			LocalBroadcastManager.getInstance(transporter.context).sendBroadcast(new Intent("ACTION_CC_FILE_TRANSPORTER_EXIT"));
		}
	}

	static void startTripInformation(CCFileTransporter transporter, boolean collectAll, boolean receive,
			boolean removal, boolean initial, ProgressNotifier notifier) {
		transporter.collectAll = collectAll;
		// Set to true whatever receive says; receive only chooses the phase.
		transporter.receiveMode = true;
		transporter.removeMode = removal;
		transporter.isInitial = initial;
		BroadcastWaiter waiter = new BroadcastWaiter(transporter.context, LOG_TAG);

		transporter.resetFlags();
		notifier.start(2, transporter.isInitial);
		transporter.resetTripQueue();

		transporter.phase = receive ? Phase.TripInformation : Phase.TripInformationOnly;
		// Listeners are registered before the session starts so that the ERROR broadcast sent on a
		// failed write reaches the Finisher.
		transporter.registerReceivers(waiter, notifier);
		if (!transporter.sendTimeSync()) {
			LocalBroadcastManager.getInstance(transporter.context).sendBroadcast(new Intent("ACTION_CC_FILE_TRANSPORTER_ERROR"));
		}
	}

	private void reportProgress(ProgressNotifier notifier) {
		// Kind 0 progress messages carry bytes downloaded out of the total.
		notifier.update(2, isInitial, totalBytes, transferredBytes);
		if (listener != null)
			listener.onProgressMessage(0, totalBytes, transferredBytes, null);
	}

	/** CDTS応答の受信登録 */
	private void registerReceivers(final BroadcastWaiter waiter, final ProgressNotifier notifier) {
		/**
		 * 終了処理
		 */
		final class Finisher {
			/**
			 * Ends the phase: cancels any pending timeout, unregisters the listeners and opens
			 * responseLock so that the blocked entry task returns.
			 */
			final void finish() {
				phase = Phase.Done;
				if (listener != null)
					listener.onBusyChanged(false);
				notifier.finish();
				waiter.unregister();
				handler.removeCallbacks(timeoutRunnable);
				if (listener != null)
					listener.onComplete();
				responseLock.open();
			}
		}
		final Finisher finisher = new Finisher();

		waiter.add(Actions.CDTS_RESPONSE, new BroadcastWaiter.Listener() {
			// Captured once at registration; a response from a later connection unregisters these
			// listeners without running the Finisher.
			final int connectionId = connectionSequence.get();

			@Override
			public final void onReceive(Context context, Intent intent) {
				if (connectionId != connectionSequence.get()) {
					waiter.unregister();
					return;
				}
				final String address = intent.getStringExtra("address");
				final CDTSResponse response = (CDTSResponse) intent.getParcelableExtra("response");
				// A response arrived, so the pending timeout for the last command is cancelled.
				handler.removeCallbacks(timeoutRunnable);
				SystemClock.elapsedRealtime();
				lastCommandTime.get();
				byte code = response.code;
				byte status = response.status;

				if (code == 0) {
					deviceBusyCode.set(status & 0xFF);
				}
				// After a successful start, duplicate start responses are dropped until a
				// successful end arrives.
				if (responsePending.get()) {
					if (code == 0) {
						return;
					}
					if (code == 9 && status == 0) {
						responsePending.set(false);
					}
				} else if (code == 0 && status == 0) {
					responsePending.set(true);
				}

				if (phase != Phase.TripInformationOnly && phase != Phase.TripInformation) {
					if (phase == Phase.TripFileSize) {
						if (onCollectTripSizeResponse(response) != 0) {
							// ブロック数・サイズ加算
							int totalBytes = 0;
							int totalBlocks = 0;
							for (Map.Entry<Short, TripEntry> entry : trips.entrySet()) {
								short key = entry.getKey().shortValue();
								TripEntry value = entry.getValue();
								CDTSTripInformation tripInformation = value.information;
								String name;
								try {
									name = new String(tripInformation.name, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									name = null;
								}
								// Counts only blocks from the saved position to the end. For
								// example size 1000, position 256, blockSize 128 gives 8 - 2 = 6
								// blocks and 744 bytes.
								totalBlocks = (tripInformation.size + blockSize - 1) / blockSize
										- value.position / blockSize + totalBlocks;
								totalBytes = tripInformation.size - value.position + totalBytes;
								new StringBuilder("trip num ").append(key).append(" ")
										.append(HexDump.toHex(tripInformation.startTime)).append(" ")
										.append(tripInformation.size).append(" ").append(name);
							}
							packetIndex = 0;
							CCFileTransporter.this.totalBlocks = totalBlocks;
							transferredBytes = 0;
							CCFileTransporter.this.totalBytes = totalBytes;
							tripIterator = trips.entrySet().iterator();

							// トリップログ取得
							phase = Phase.TripFile;

							if (tripId != 0L) {
								sendTripRequest(collectAll, false, true, tripId);
							} else {
								finisher.finish();
							}
						}
					} else if (phase == Phase.TripFile) {
						// ブロック数再計算
						totalBlocks = countTripBlocks();
						totalBytes = countTripBytes();
						if (onReceiveTripResponse(response, notifier) != 0) {
							if (!cancelled.get()) {
								new StringBuilder("転送終了 removal ").append(removeMode);
								// After downloads, removal reselects the fully received trips and
								// the trip scan runs again with removeFlag set before deleting
								// them.
								if (removeMode) {
									// トリップ削除
									prepareRemovalQueue();
									markSelectedTrips();
									collectAll = true;
									phase = Phase.TripRemoving;

									if (tripId != 0L) {
										sendTripRequest(collectAll, true, true, tripId);
									} else {
										finisher.finish();
									}
								} else {
									if (listener != null)
										listener.onBlockProgress(0, 0L, 0);
									finisher.finish();
								}
							} else {
								// Result -2 marks a write or CRC failure and 1 a plain cancel,
								// each with the date and size of the current trip.
								if (listener != null)
									listener.onBlockProgress(hasError.get() ? -2 : 1,
											getTripTimestamp(currentEntry, utcCalendar), getTripLength(currentEntry));
								finisher.finish();
							}
						}
					} else if (phase == Phase.TripRemoving) {
						if (onRemoveTripResponse(response) != 0) {
							if (listener != null)
								listener.onBlockProgress(0, 0L, 0);
							finisher.finish();
						}
					} else if (phase == Phase.TripSilentRemoving) {
						if (onRemoveTripResponse(response) != 0) {
							// After a silent removal, the listing starts again in info-only mode
							// so that the reported list reflects the deletions.
							resetTripQueue();
							phase = Phase.TripInformationOnly;
							removeMode = false;
							if (!sendTimeSync()) {
								finisher.finish();
							}
						}
					} else if (phase == Phase.DFU) {
						if (onExecuteDfuResponse(response, address) != 0) {
							finisher.finish();
						}
					} else if (phase == Phase.MCU) {
						if (handleMcuResponse(response) != 0) {
							finisher.finish();
						}
					} else if (phase == Phase.TripSummary && handleSummaryResponse(response) != 0) {
						finisher.finish();
					}
				} else if (onCollectTripInfoResponse(response) != 0) {
					if (trips.size() > 0) {
						int totalBlocks = 0;
						int totalBytes = 0;
						for (Map.Entry<Short, TripEntry> entry : trips.entrySet()) {
							TripEntry value = entry.getValue();
							CDTSTripInformation tripInformation = value.information;
							// Same totals as in the size phase; in TripInformation every trip is
							// also selected for download.
							totalBlocks += (tripInformation.size + blockSize - 1) / blockSize - value.position / blockSize;
							totalBytes += tripInformation.size - value.position;
							// すべて受信
							if (phase == Phase.TripInformation) {
								value.selected = true;
							}
						}
						if (phase == Phase.TripInformation) {
							tripIterator = trips.entrySet().iterator();
							packetIndex = 0;
							CCFileTransporter.this.totalBlocks = totalBlocks;
							transferredBytes = 0;
							CCFileTransporter.this.totalBytes = totalBytes;

							// トリップログ取得
							phase = Phase.TripFile;

							if (tripId != 0L) {
								sendTripRequest(collectAll, false, true, tripId);
							} else {
								finisher.finish();
							}
						} else if (phase == Phase.TripInformationOnly) {
							// Info-only with removal deletes downloaded trips silently first.
							// Without removal, the scan runs with startSession false, which sends
							// EXIT and reports the list through onTripsReady.
							boolean modified = removeMode;
							if (modified) {
								prepareRemovalQueue();
								markSelectedTrips();
								collectAll = true;
								phase = Phase.TripSilentRemoving;
							}

							if (tripId != 0L) {
								sendTripRequest(collectAll, modified, modified, tripId);
							} else {
								finisher.finish();
							}
						} else {
							finisher.finish();
						}
					} else {
						// An empty device still reports an empty list in info-only mode.
						if (phase == Phase.TripInformationOnly && listener != null) {
							ArrayList<FitInformation> list = new ArrayList<FitInformation>();
							listener.onTripsReady(list, versionMajor, versionMinor);
						}
						finisher.finish();
					}
				}
			}
		});

		waiter.add(Actions.CDTS_TRIP_INFORMATION, new BroadcastWaiter.Listener() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				final CDTSTripInformation rawTripInformation = (CDTSTripInformation) intent.getParcelableExtra("tripInformation");
				// Trip information sections arrive before the matching code-1 response and are
				// merged under their trip number.
				mergeTripInformation(CCFileTransporter.this, rawTripInformation);
			}
		});

		waiter.add("ACTION_CC_FILE_TRANSPORTER_EXIT", new BroadcastWaiter.Listener() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// EXIT, ERROR and a receiver teardown all end the phase the same way.
				finisher.finish();
			}
		});
		waiter.add("ACTION_CC_FILE_TRANSPORTER_ERROR", new BroadcastWaiter.Listener() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				finisher.finish();
			}
		});
		waiter.add("ACTION_LOCAL_BROADCAST_RECEIVER_DESTROY", new BroadcastWaiter.Listener() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				finisher.finish();
			}
		});
		waiter.register();
	}

	private void sendFileNameCommand(String name, short blockSize) {
		TaskQueue.Request request = commandQueue.obtain(fileNameCallback);
		if (request != null) {
			final ByteBuffer bb = request.arguments;
			// The block size comes first, so fileNameCallback reads the name from offset 2.
			bb.putShort(blockSize);
			// The name is stored as UTF-8 bytes, and a zero byte ends it, as readCString
			// expects.
			bb.put(name.getBytes(Charset.forName("UTF-8")));
			bb.put((byte) 0);
			bb.position(0);
			commandQueue.post(request);
		}
	}

	/**
	 * トリップログファイルの状況集計を要求
	 * @param collectAll 選択状態を再設定する
	 * @param removeFlag 受信済みのトリップを選択する
	 * @param startSession 集計後にセッションを開始する
	 * @param tripId 識別値
	 */
	private void sendTripRequest(boolean collectAll, boolean removeFlag, boolean startSession, long tripId) {
		TaskQueue.Request request = commandQueue.obtain(tripFileCallback);
		if (request != null) {
			final ByteBuffer bb = request.arguments;
			// Field order has to match what tripFileCallback reads.
			bb.put((byte) (collectAll ? 1 : 0));
			bb.put((byte) (removeFlag ? 1 : 0));
			bb.put((byte) (startSession ? 1 : 0));
			bb.putLong(tripId);
			bb.position(0);
			commandQueue.post(request);
		}
	}

	/**
	 * リトライ応答かを判定
	 */
	private static boolean isRetryResponse(int hint) {
		// Handlers end the session when this is true instead of sending the next command.
		return (hint & 0xFF) == 2;
	}

	/**
	 * Trips below 16 bytes are never downloaded, and removal deletes them whether or not they are
	 * selected.
	 */
	private static boolean isShortTrip(TripEntry value) {
		return value.information.size < 16;
	}

	private boolean prepareTripFile(TripEntry value, long tripId) {
		boolean result = false;
		File nextDirectory = getTripDirectory(context);
		// Files are named from tripId and the timeKey set by the trip scan, so the scan must have
		// run first.
		String tripName = formatTripName(tripId, value.timeKey);
		File tripFile = new File(nextDirectory, tripName + Extensions.INFO);
		tripWriter.open(tripFile);

		FileTransportInfo info = new FileTransportInfo();
		CDTSTripInformation tripInformation = value.information;
		info.kind = tripInformation.kind;
		info.distance = tripInformation.distance;
		info.elapsedTime = tripInformation.elapsedTime;
		info.movingTime = tripInformation.movingTime;
		info.calories = tripInformation.calories;
		info.averageSpeed = tripInformation.averageSpeed;
		info.maxSpeed = tripInformation.maxSpeed;
		info.averageCadence = tripInformation.averageCadence;
		// Copies only as many name bytes as the shorter of the two arrays holds.
		System.arraycopy(tripInformation.name, 0, info.name, 0, Math.min(tripInformation.name.length, info.name.length));
		info.totalDistance = tripInformation.totalDistance;
		info.size = tripInformation.size;

		// ヘッダーを組み立てる
		TripLogFile writer = tripWriter;
		writer.header.rewind();
		writer.header.putInt(4805702);
		writer.header.put(info.kind);
		writer.header.putInt(info.distance);
		writer.header.putInt(info.elapsedTime);
		writer.header.putInt(info.movingTime);
		writer.header.putInt(info.calories);
		writer.header.putShort(info.averageSpeed);
		writer.header.putShort(info.maxSpeed);
		writer.header.putShort(info.averageCadence);
		writer.header.put(info.name);
		writer.header.putInt(info.totalDistance);
		writer.header.putInt(info.size);
		// mark() records where the position and CRC fields begin, the part of the header that
		// changes during a transfer.
		writer.header.mark();
		writer.header.putInt(info.position);
		writer.header.putShort((short) info.crc);

		File filePath = new File(nextDirectory, tripName + Extensions.DATA);
		transferFile = null;
		try {
			// "rwd" makes each content write go synchronously to storage; true is returned only
			// when this .data file opens.
			transferFile = new RandomAccessFile(filePath, "rwd");
			result = true;
		} catch (FileNotFoundException e) {
		}
		return result;
	}

	private boolean sendTripStartRequest(int size, byte tripType, short blockTotal) {
		CDTSCommand command = new CDTSCommand();
		// Code 4 announces the outgoing file with its size, type and block count.
		command.code = 4;
		command.type = tripType;
		command.size = size;
		command.blockTotal = blockTotal;
		return sendCommand(command);
	}

	private boolean sendBlockCommand(short blockIndex, byte blockSum) {
		CDTSCommand command = new CDTSCommand();
		// Code 6 closes a block with its index and byte sum.
		command.code = 6;
		command.blockIndex = blockIndex;
		command.checksum = blockSum;
		return sendCommand(command);
	}

	/**
	 * CDTSコマンド送信
	 * @param command コマンドオブジェクト
	 * @return 送信できた場合はtrue
	 */
	private boolean sendCommand(CDTSCommand command) {
		// Recorded before writing so that a timeout can resend even a command whose write was
		// accepted.
		lastCommand.set(command);
		lastCommandTime.set(SystemClock.elapsedRealtime());
		boolean result = bleManager.writeCommand(deviceAddress, BleUuids.FenmeNo.Cdts.COMMAND, command);
		// A timeout is armed only when the write was accepted; a rejected write leaves the session
		// waiting for an outside end.
		if (result) {
			// 応答待ち設定
			long timeout = command.code == 0 || command.code == 2 ? 120000L : 10000L;
			handler.postDelayed(timeoutRunnable, timeout);
		}
		return result;
	}

	private boolean sendTripInfoRequest(short tripIndex) {
		CDTSCommand command = new CDTSCommand();
		command.code = 1;
		command.tripNumber = tripIndex;
		// Always asks for exactly one trip's information.
		command.count = (byte) Math.min(1, 255);
		return sendCommand(command);
	}

	private boolean sendBlockRequest(short blockIndex, byte blockCount) {
		CDTSCommand command = new CDTSCommand();
		// Code 5 asks the device to accept a block of the given number of 16-byte packets.
		command.code = 5;
		command.blockIndex = blockIndex;
		command.blockCount = blockCount;
		return sendCommand(command);
	}

	private boolean sendTripRange(short tripIndex, short blockIndex) {
		packetCounter.set(0);

		CDTSCommand command = new CDTSCommand();
		// Code 3 requests one block of the given trip.
		command.code = 3;
		command.tripNumber = tripIndex;
		command.blockIndex = blockIndex;
		return sendCommand(command);
	}

	private static byte computeBlockCount(int blockSize, int remainingBytes) {
		// Packets needed for the next block. For example blockSize 128 with 40 bytes left gives
		// (40 + 15) / 16 = 3.
		return (byte) ((Math.min(blockSize & 0xFFFF, remainingBytes) + 15) / 16);
	}

	private static int computeRemainingBytes(int blockIndex, int dataSize, int fileSize) {
		// Both values are treated as unsigned shorts; for example block 7 of 128 bytes in a
		// 1000-byte file leaves 104.
		return fileSize - (blockIndex & 0xFFFF) * (dataSize & 0xFFFF);
	}

	/**
	 * トリップサイズ取得レスポンス
	 * @param response CDTS応答
	 * @return 0でない場合はセッション終了
	 */
	private int onCollectTripSizeResponse(CDTSResponse response) {
		int result = 1;
		// Session start: requests the next trip with code 2 so that its size and file details can
		// be read.
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(collectTripSize) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			blockSize = (response.blockUnits & 0xFF) * 16;

			if (!isRetryResponse(response.state) && !cancelled.get() && tripIterator.hasNext()) {
				result = -1;
				try {
					currentEntry = tripIterator.next();
				} catch (NoSuchElementException e) {
					return result;
				}
				sendTripStart(currentEntry.getKey().shortValue());
			} else {
				sendEndSession();
			}
		} else if (response.code == 2) {
			new StringBuilder("Trip取得（開始） ").append(response.status).append(" size ").append(response.fileSize)
					.append("(").append(response.blockCount).append(") crc ")
					.append(String.format(Locale.US, "%04x", response.crc));
			// Copies the device's file details and replaces the trip size with the reported file
			// size.
			TripEntry value = currentEntry.getValue();
			value.fileType = response.fileType;
			value.fileId = response.fileId;
			value.blockCount = response.blockCount;
			value.crc = response.crc;
			value.information.size = response.fileSize;
			sendEndSession();
		} else if (response.code == 9) {
			// Returns 1 after a retry state, a cancel or the last trip; otherwise starts a new
			// session for the next one.
			if (isRetryResponse(response.state) || cancelled.get() || !tripIterator.hasNext()) {
				return result;
			}
			// 次のトリップへ
			sendTimeSync();
		}
		return 0;
	}

	private static File getTripDirectory(Context context) {
		File filesDir = context.getFilesDir();
		return new File(filesDir.getPath() + Directories.TRANSFER);
	}

	private static String formatTripName(long ccAddress, long timeKey) {
		// Twelve hex digits of ccAddress followed by sixteen of timeKey; 0x1a and 0x2b give
		// "00000000001a000000000000002b".
		return String.format(Locale.US, "%012x%016x", ccAddress, timeKey);
	}

	/**
	 * バッファ内の0終端文字列を取得
	 * @param arguments バッファ
	 * @param offset 開始位置
	 * @return 文字列
	 */
	private static String readCString(ByteBuffer arguments, int offset) {
		// Scans from offset to the first zero byte, which must come before the buffer's limit,
		// then decodes those bytes as UTF-8 from the backing array.
		int length = 0;
		while (arguments.get(offset + length) != 0) {
			length++;
		}
		String result = "";
		try {
			result = new String(arguments.array(), offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	static void startMcuPhase(CCFileTransporter transporter, String filePath, ProgressNotifier notifier) {
		final BroadcastWaiter waiter = new BroadcastWaiter(transporter.context, LOG_TAG);
		transporter.isInitial = false;
		if (transporter.listener != null)
			transporter.listener.onBusyChanged(true);
		transporter.resetFlags();
		notifier.start(1, transporter.isInitial);
		transporter.mcuFilePath = filePath;
		transporter.phase = Phase.MCU;
		DebugTrace.mark();
		if (transporter.sendTimeSync()) {
			transporter.registerReceivers(waiter, notifier);
		}
	}

	/**
	 * 画面の状態が処理できないものかを判定
	 */
	private static boolean isFinalStatus(int status) {
		// The state byte is read as unsigned, so 255 means 0xFF.
		int statusBit = status & 0xFF;
		return statusBit == 2 || statusBit == 3 || statusBit == 255;
	}

	private boolean sendChecksumCommand(short checksum) {
		CDTSCommand command = new CDTSCommand();
		command.code = 7;
		// Code 7 sends the whole-file CRC after the last block.
		command.crc = checksum;
		return sendCommand(command);
	}

	private boolean sendTripStart(short tripIndex) {
		CDTSCommand command = new CDTSCommand();
		command.code = 2;
		command.tripNumber = tripIndex;
		// Code 2 starts a transfer of the given trip with type 2.
		command.type = 2;
		return sendCommand(command);
	}

	/**
	 * トリップ削除レスポンス
	 * @param response CDTS応答
	 * @return 0でない場合はセッション終了
	 */
	private int onRemoveTripResponse(CDTSResponse response) {
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(removeTrip) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			new StringBuilder("receive ").append(receiveMode).append(" remove ").append(removeMode);
			currentEntry = null;
			while (tripIterator.hasNext()) {
				Map.Entry<Short, TripEntry> entry;
				try {
					entry = tripIterator.next();
				} catch (NoSuchElementException e) {
					return -1;
				}
				TripEntry value = entry.getValue();
				new StringBuilder("check ").append(value.selected).append(" pos ").append(value.position)
						.append(" size ").append(value.information.size);
				// Short trips are always taken; other trips need a selection and, in receive mode,
				// a complete download.
				if (isShortTrip(value) || value.selected && (!receiveMode || value.position == value.information.size)) {
					currentEntry = entry;
					break;
				}
			}

			if (!isRetryResponse(response.state) && currentEntry != null) {
				// In removal mode the trip is deleted first (code 8); otherwise only its files are
				// processed, through tripNextCallback.
				if (removeMode) {
					sendTripRemove(currentEntry.getKey().shortValue());
				} else {
					long tripOffset = getTripOffset(currentEntry);
					sendTransportTrip(response.status, tripOffset);
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 8) {
			if (!cancelled.get()) {
				new StringBuilder("Trip削除 ").append(response.status);
				long tripOffset = getTripOffset(currentEntry);
				// The delete status goes to tripNextCallback, which saves or deletes the files and
				// chooses the next trip.
				if (!isRetryResponse(response.state)) {
					sendTransportTrip(response.status, tripOffset);
				} else {
					sendEndSession();
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 9) {
			return 1;
		}
		return 0;
	}

	private boolean sendTripRemove(short tripIndex) {
		CDTSCommand command = new CDTSCommand();
		// Code 8 deletes the given trip on the device.
		command.code = 8;
		command.tripNumber = tripIndex;
		return sendCommand(command);
	}

	/** MCUファイル転送レスポンス */
	private int handleMcuResponse(CDTSResponse response) {
		int result = 0;
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(sendMCUFile) ").append(HexDump.toHex(response.time));
			new StringBuilder("CDTS session ").append(HexDump.toHex(response.time));
			DebugTrace.mark();
			// Session start resets the block index and sends the file name; fileNameCallback then
			// opens the file and sends code 4.
			blockSizeCode = response.blockUnits;
			blockSize = (blockSizeCode & 0xFF) * 16;
			blockIndex = 0;
			if (response.status == 0 && !isFinalStatus(response.state) && !abortRequested.get()) {
				sendFileNameCommand(mcuFilePath, (short) blockSize);
			} else {
				sendEndSession();
			}
		} else if (response.code == 4) {
			new StringBuilder("MCU転送（開始） ").append(response.status);
			new StringBuilder("CDTS download ").append(response.status);
			DebugTrace.mark();
			if (response.status == 0 && !isRetryResponse(response.state) && !abortRequested.get()) {
				// Each block request asks for just enough packets to cover the bytes left, so the
				// last block can be shorter.
				int blockRemaining = computeRemainingBytes(blockIndex, blockSize, fileSize);
				sendBlockRequest(blockIndex, computeBlockCount(blockSize, blockRemaining));
			} else {
				sendEndSession();
			}
		} else if (response.code == 5) {
			new StringBuilder("MCU転送（１ブロック開始） ").append(response.status);
			if (!cancelled.get() && !isRetryResponse(response.state) && !abortRequested.get()) {
				short size = (short) blockSize;
				short index = blockIndex;
				TaskQueue.Request request = commandQueue.obtain(mcuBlockCallback);
				if (request != null) {
					final ByteBuffer bb = request.arguments;
					bb.putShort(size);
					bb.putShort(index);
					bb.position(0);
					commandQueue.post(request);
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 6) {
			new StringBuilder("MCU転送（１ブロック終了） ").append(response.status);
			// Only an accepted block advances the index; any other status asks for the same block
			// again.
			if (response.status == 0) {
				if (listener != null) {
					listener.onProgressMessage(2, blockTotal, blockIndex, null);
				}
				blockIndex++;
			}
			if (!cancelled.get() && !isRetryResponse(response.state) && !abortRequested.get()) {
				// When the index reaches blockTotal, the checksum is computed on commandQueue
				// instead of requesting a block.
				if (blockIndex < blockTotal) {
					int blockRemaining = computeRemainingBytes(blockIndex, blockSize, fileSize);
					sendBlockRequest(blockIndex, computeBlockCount(blockSize, blockRemaining));
				} else {
					// チェックサム計算
					TaskQueue.Request request = commandQueue.obtain(mcuChecksumCallback);
					if (request != null) {
						commandQueue.post(request);
					}
				}
			} else {
				sendEndSession();
			}
		} else if (response.code == 7) {
			new StringBuilder("MCU転送（終了） ").append(response.status);
			new StringBuilder("request calculating checksum ").append(response.status);
			DebugTrace.mark();
			sendEndSession();
		} else if (response.code == 9) {
			// Later checks override earlier ones: an incomplete transfer gives MCU_PROCESS, then a
			// cancel, a busy device and a final screen state in turn; a complete run keeps 0.
			if (blockIndex < blockTotal)
				result = Errors.FirmwareUpdate.MCU_PROCESS.code;
			if (cancelled.get())
				result = Errors.FirmwareUpdate.CANCEL.code;
			if (deviceBusyCode.get() == 1)
				result = Errors.FirmwareUpdate.CC_BUSY.code;
			if (isFinalStatus(response.state))
				result = Errors.FirmwareUpdate.CC_INVALID_SCREEN.code;
			new StringBuilder("CDTS finish session ").append(response.status).append(" result ").append(result);
			DebugTrace.mark();
			if (listener != null) {
				listener.onMcuResult(result);
			}

			final BroadcastWaiter waiter = new BroadcastWaiter(context, LOG_TAG);
			phase = Phase.Done;
			// The busy state clears only after the device confirms the write to the MODE
			// characteristic, which is registered before the write is sent.
			waiter.add(Actions.CDTS_CONTROL_WRITTEN, new BroadcastWaiter.Listener() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (listener != null) {
						listener.onBusyChanged(false);
					}
					waiter.unregister();
				}
			});
			waiter.register();
			bleManager.writeBytes(deviceAddress, BleUuids.FenmeNo.Control.MODE, new byte[]{0, 0, 0, 0, 0});
			// Returning 1 also runs the Finisher, after the listener has received the MCU result.
			result = 1;
		}
		return result;
	}

	/**
	 * Returns the trip's timeKey, or 0 for a null entry or value.
	 */
	private static long getTripOffset(Map.Entry<Short, TripEntry> entry) {
		if (entry != null) {
			TripEntry value = entry.getValue();
			if (value != null) {
				return value.timeKey;
			}
		}
		return 0L;
	}

	private void resetFlags() {
		cancelled.set(false);
		paused.set(false);
		hasError.set(false);
	}

	/** サマリー取得レスポンス */
	private int handleSummaryResponse(CDTSResponse response) {
		// Only reads the version and trip count, then ends the session at once.
		if (response.code == 0) {
			new StringBuilder("CDTSセッション開始(requestSummary) ").append(HexDump.toHex(response.time))
					.append(" trip ").append(response.tripCount);
			versionMajor = response.majorVersion;
			versionMinor = response.minorVersion;
			tripCount = response.tripCount;
			blockSize = (response.blockUnits & 0xFF) * 16;

			if (listener != null) {
				listener.onProgress(versionMajor, versionMinor, tripCount);
			}
			sendEndSession();
		} else if (response.code == 9) {
			return 1;
		}
		return 0;
	}

	private void resetTripQueue() {
		trips.clear();
		// Phases that walk trips later assign a fresh iterator over trips.
		tripIterator = sortedTrips.entrySet().iterator();
	}

	/** 削除は番号の大きい順に行う */
	private void prepareRemovalQueue() {
		reversedTrips.clear();
		tripIterator = sortedTrips.entrySet().iterator();
		// Copies the entries in descending key order; keys 1, 2, 3 are walked as 3, 2, 1.
		reversedTrips.putAll(trips);
		tripIterator = reversedTrips.entrySet().iterator();
	}

	private int countTripBlocks() {
		int totalBlocks = 0;
		for (Map.Entry<Short, TripEntry> entry : trips.entrySet()) {
			TripEntry value = entry.getValue();
			CDTSTripInformation tripInformation = value.information;
			if (value.selected) {
				// Selected trips only; for example size 1000, position 0, blockSize 128 adds 8
				// blocks.
				totalBlocks += (tripInformation.size + blockSize - 1) / blockSize - value.position / blockSize;
			}
		}
		return totalBlocks;
	}

	private int countTripBytes() {
		int totalBytes = 0;
		for (Map.Entry<Short, TripEntry> entry : trips.entrySet()) {
			TripEntry value = entry.getValue();
			CDTSTripInformation tripInformation = value.information;
			if (value.selected) {
				totalBytes += tripInformation.size - value.position;
			}
		}
		return totalBytes;
	}

	/**
	 * セッション開始（時刻同期）コマンド
	 */
	private boolean sendTimeSync() {
		CDTSCommand command = new CDTSCommand();
		command.code = 0;
		// Sends the UTC time of day: 3725 seconds past midnight gives hour 1, minute 2, second 5,
		// stored as hour, minute, second.
		long time = System.currentTimeMillis() / 1000L;
		long second = time % 60L;
		timeBytes[2] = (byte) second;
		time /= 60L;
		long minute = time % 60L;
		timeBytes[1] = (byte) minute;
		time /= 60L;
		long hour = time % 24L;
		timeBytes[0] = (byte) hour;
		timeBytes[3] = (byte) 1;
		timeBytes[4] = (byte) 2;
		timeBytes[5] = (byte) 3;
		System.arraycopy(timeBytes, 0, command.time, 0, 6);
		return sendCommand(command);
	}

	/** セッション終了要求 */
	private boolean sendEndSession() {
		CDTSCommand command = new CDTSCommand();
		command.code = 9;
		// Repeats the time bytes of the last session start.
		System.arraycopy(timeBytes, 0, command.time, 0, 6);
		return sendCommand(command);
	}

	public final void setPaused(boolean paused) {
		// Block tasks check this in 100 ms steps before handling each block.
		this.paused.set(paused);
	}

	public final void startTransfer(boolean receiveAll, boolean removal, boolean initial, ProgressNotifier callback) {
		this.callback = callback;
		TaskQueue queue = secondaryQueue;
		// receiveAll lists and downloads every trip; otherwise only the list is fetched, with
		// removal as requested.
		TaskQueue.Request request = queue.obtain(receiveAll ? infoInitCallback : removeInitCallback);
		if (request != null) {
			ByteBuffer bb = request.arguments;
			bb.put((byte) (removal ? 1 : 0));
			bb.put((byte) (initial ? 1 : 0));
			queue.post(request);
		}
	}

	public final void cancel() {
		// Also clears pause so that a waiting block task returns to its cancel check at once.
		cancelled.set(true);
		setPaused(false);
	}

	/**
	 * Progress messages use kind 0 for trip bytes, 1 for DFU and 2 for MCU blocks; onBlockProgress
	 * gets 0 when done, 1 when cancelled and -2 on a failure.
	 */
	public interface TransferCallback {
		void onComplete();

		void onStatus(int status);

		void onProgress(int versionMajor, int versionMinor, int tripCount);

		void onProgressMessage(int phase, int total, int done, String message);

		void onDfuDeviceFound(int status, int state, String address, String name, String ccAddress);

		void onBlockProgress(int result, long date, int size);

		void onTripsReady(ArrayList<FitInformation> list, int versionMajor, int versionMinor);

		void onBusyChanged(boolean busy);

		void onFinished();

		void onMcuResult(int result);
	}

	/**
	 * 送信動作フェーズ
	 */
	enum Phase {
		/**
		 * Ready is set by the constructor and Done by the Finisher or at the end of an MCU
		 * session.
		 */
		Ready,
		Done,
		TripSummary,
		TripInformationOnly,
		TripInformation,
		TripFileSize,
		TripFile,
		TripRemoving,
		TripSilentRemoving,
		DFU,
		MCU
	}

	/**
	 * トリップリスト項目
	 */
	private static final class TripEntry {
		/** 選択された */
		boolean selected;
		/**
		 * fileId, fileType, blockCount and crc are filled only by onCollectTripSizeResponse.
		 */
		int fileId;
		byte fileType;
		short blockCount;
		/** CRC値 */
		short crc;
		/** ファイル名に使う開始日時 */
		long timeKey;
		/** 転送位置(バイト) */
		int position;
		/** 転送済みデータのCRC値 */
		int savedCrc;
		/** トリップ情報 */
		final CDTSTripInformation information = new CDTSTripInformation();
	}
}
