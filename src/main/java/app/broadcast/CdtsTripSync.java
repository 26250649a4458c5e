/*
 * Drives a trip sync session with a cycling computer over BLE. startSync resets the flags and
 * pending entries, points the shared entry cursor at entriesByStart and sends a time sync command;
 * it registers the response receivers only if that write succeeds. Each CDTS response then goes
 * through handleResponse, which moves the cursor to the next entry that qualifies and then
 * requests it, sends trip info through commandQueue or ends the session with a sync done command.
 * openTripFile prepares the header and the .fit file for one entry in the temp folder, and
 * saveTrip later turns that pair into a named trip under /trips or deletes it. Every command write
 * goes through sendCommand, which records the command and arms a timeout on deviceQueue.
 */
package app.broadcast;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.GattManager;
import app.ble.trip.TripCommandTask;
import app.cache.ActionDispatcher;
import app.cache.ChannelSeries;
import app.callback.IndexCallback;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.PayloadBuffer;
import app.handler.TimedHandler;
import app.intent.Utils;
import app.sensor.FileHeader;
import app.task.BlinkTask;
import app.trip.FileHeaderIO;
import app.trip.RideStatsAccumulator;
import app.trip.TripUtil;
import ble.protocol.ConfigUuids;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Protocol handler for CDTS trip information sync.
 * Manages the trip entry iteration, the command/response exchange and saving of received trips.
 */
public final class CdtsTripSync {

	/**
	 * Static, so one flag is shared by all instances in the process.
	 */
	public static final AtomicBoolean sInUse = new AtomicBoolean( false );

	/**
	 * handleResponse compares the response status with 8 and 9, while isBusyStatus and
	 * isFinalStatus compare only the low byte of a value with 2 and 3.
	 */
	private static final int STATUS_BUSY = 2;
	private static final int STATUS_FINISHED = 3;
	private static final int STATUS_ACKNOWLEDGED = 8;
	private static final int STATUS_ERROR = 9;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Carries the payloads built by sendSettings and sendTripInfo; the constructor takes its owner
	 * handler as deviceQueue.
	 */
	public final MultiTaskHandler commandQueue = new MultiTaskHandler( 1 );
	/**
	 * Carries the two-byte control payload built by sendControl.
	 */
	public final MultiTaskHandler responseQueue = new MultiTaskHandler( 1 );

	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread.
	 */
	public final Handler mainHandler = new Handler( Looper.getMainLooper() );

	public LoggerService service;
	public NotificationHelper listener;
	public app.trip.CommandDispatcher dispatcher;
	public GattManager uploader;
	public Object tripData;

	/**
	 * GATT address that sendCommand writes every command to.
	 */
	public String deviceAddress;
	public long macAddress;
	public int mode;

	/** Firmware file for the DFU phase and MCU file for the MCU phase. */
	public String dfuPath;
	public String mcuPath;
	/** The device found in DFU mode: the reported address, its MAC text and version text. */
	public String dfuAddress;
	public String dfuMac;
	public String dfuVersion;
	/** Block count of the MCU file and the block being sent. */
	public short blockTotal;
	public short mcuBlockIndex;
	/** Trip number on the computer that the listing or the file transfer is at. */
	public short currentIndex;
	public String tripKeyB;
	public String tripKeyA;

	public String tripLabel;
	public String pathPrefix;
	public String pathSuffix;
	public int tripCount;
	public int lastIndex;
	public int deviceIndex;
	public long timestampBase;

	public boolean firstSync;
	public boolean hasLastSync;
	public boolean sendAllFlag;
	public boolean sendInfoFlag;

	/** The computer's total trip data size, as its session start reports it (see syncRound). */
	public int sequence;
	/** The CCCS response flag: set when bit 4 of its flag set is on or bit 2 is off. */
	public final AtomicBoolean sequenceFlag = new AtomicBoolean( false );

	public final AtomicBoolean busy = new AtomicBoolean( false );
	public final AtomicBoolean cmdPending = new AtomicBoolean( false );
	public final AtomicBoolean dataPending = new AtomicBoolean( false );
	public final AtomicBoolean ackPending = new AtomicBoolean( false );
	public final AtomicBoolean timeoutPending = new AtomicBoolean( false );
	public final AtomicBoolean abortPending = new AtomicBoolean( false );

	/** The computer's free space, reported beside the total in sequence. */
	public int syncRound;
	public int blockCount;
	public int blockSize;
	public int pendingCount;
	/**
	 * Source of the entry cursor set by startSync; handleResponse casts each key to Short and each
	 * value to TripEntry, so only those types may be stored here.
	 */
	public final TreeMap entriesByStart = new TreeMap();
	/**
	 * Entries of the current session keyed by trip number; startSync clears them,
	 * getRemainingBlocks and getRemainingEntries sum them, and resetIterator copies them.
	 */
	public final TreeMap<Short, TripEntry> pendingEntries = new TreeMap<>();
	/**
	 * Reverse key order, so resetIterator walks the pending entries from the highest trip number
	 * down.
	 */
	public final TreeMap sortedEntries = new TreeMap( Collections.reverseOrder() );
	/**
	 * Shared cursor that handleResponse consumes, so an entry it skips is not seen again until
	 * startSync or resetIterator builds a new one.
	 */
	public Iterator entryIterator;
	/**
	 * Entry that the last response selected; null after handleResponse finds no match, which
	 * getEntryTimestamp turns into 0.
	 */
	public Map.Entry currentEntry;
	public final AtomicInteger statusCode = new AtomicInteger();
	/**
	 * Both are set by sendCommand just before each write, whether or not the write succeeds.
	 */
	public final AtomicReference lastCommand = new AtomicReference();
	public final AtomicLong lastCommandTime = new AtomicLong();
	public int lastStatus;

	public final Calendar localCalendar = Calendar.getInstance();
	/**
	 * Reused by saveTrip to read the start fields of a trip key as UTC time.
	 */
	public final Calendar utcCalendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
	public final byte[] readBuffer = new byte[BUFFER_SIZE];
	public RandomAccessFile tripFile;
	/**
	 * Shared by saveTrip and openTripFile; openTripFile leaves it open on the .fti file.
	 */
	public final FileHeaderIO fileWriter = new FileHeaderIO();

	public final ConditionVariable openedCondition = new ConditionVariable();
	public final ConditionVariable closedCondition = new ConditionVariable();

	/**
	 * Hour, minute and second written by sendTimeSync, followed by three fixed bytes; sendSyncDone
	 * sends the same six bytes back.
	 */
	public final byte[] deviceTime = new byte[6];

	public short speedSetting;
	public short cadenceSetting;
	public short heartRateSetting;
	public short powerSetting;

	public final AtomicBoolean connected = new AtomicBoolean( false );
	public final AtomicInteger retryAttempts = new AtomicInteger( 0 );
	public int lastTripCount;
	public final AtomicInteger counter;
	/**
	 * The owner handler of commandQueue, on which sendCommand posts commandTimeout.
	 */
	public final TimedHandler deviceQueue;
	public SyncState state;

	/**
	 * Obtained by sendSettings for its payload on commandQueue.
	 */
	public final TransferTask timeSyncTask;

	public final BufferHandler tripInfoTask;

	public final BufferHandler tripInfoTaskAlt;

	public final TransferTask ackTask;

	public final TransferTask dataTask;

	public final TransferTask timeoutTask;

	public final TransferTask abortTask;

	/**
	 * Obtained by sendTripInfo for its payload on commandQueue.
	 */
	public final BufferHandler settingsTask;

	/**
	 * sendControl picks receiverExit when exit is true and receiverError otherwise.
	 */
	public final IndexCallback receiverExit;

	public final IndexCallback receiverError;

	public final TransferTask startTask;

	public final TransferTask stopTask;

	public final TransferTask resetTask;

	public final TransferTask finishTask;

	/**
	 * Posted on deviceQueue after each successful sendCommand, with a delay of 10 or 120 seconds.
	 */
	public final BlinkTask commandTimeout;

	public final DfuProgressHandler responseHandler;

	/**
	 * Twelve lowercase hex digits of the first value followed by sixteen of the second, 28
	 * characters in all; for example 0xA1B2 and 1 give 00000000a1b2 followed by fifteen zeros and
	 * a 1. A negative value prints as its two's complement digits, and saveTrip reads the second
	 * value from index 12.
	 */
	public static String formatTripKey( long service, long uploader ) {
		return String.format( Locale.US, "%012x%016x", service, uploader );
	}

	/**
	 * Returns 1 for status 9, -1 if the cursor throws while advancing, and 0 otherwise; any
	 * nonzero status other than 8 or 9 is ignored.
	 */
	public static int handleResponse( CdtsTripSync inst, CDTSResponse response ) {
		byte status = response.statusCode;
		if ( status != 0 ) {
			if ( status == STATUS_ACKNOWLEDGED ) {
				// An acknowledgement while busy ends the session; otherwise trip info for the
				// current entry is sent, unless the low byte of the response mode is 2.
				if ( inst.busy.get() )
					inst.sendSyncDone();
				else {
					long ts = getEntryTimestamp( inst.currentEntry );
					if ( !isBusyStatus( response.responseMode ) )
						inst.sendTripInfo( response.responseFlags, ts );
					else
						inst.sendSyncDone();
				}
			} else if ( status != STATUS_ERROR ) {
				;
			} else
				return 1;
			return 0;
		} else {
			androidx.media.a_2.j( response.reservedHeader, 0, response.reservedHeader.length );
			// Cleared first so that an exhausted cursor leaves no entry selected and control falls
			// through to sendSyncDone.
			inst.currentEntry = null;
			Map.Entry next;
			while ( inst.entryIterator.hasNext() ) {
				try {
					next = (Map.Entry)inst.entryIterator.next();
				} catch ( NoSuchElementException e ) {
					return -1;
				}

				TripEntry entry = (TripEntry)next.getValue();
				boolean active = entry.active;
				int total = entry.info.ascent;
				// && binds tighter than ||, so an entry qualifies when its total is below 16, or
				// when it is active and either hasLastSync is false or its count has reached the
				// total; an active entry with total 100, count 40 and hasLastSync true is skipped.
				if ( total < 16 || active && ( !inst.hasLastSync || entry.count == total ) ) {
					inst.currentEntry = next;
					break;
				}
			}

			// A match is used only when the low byte of the response mode is not 2; otherwise, or
			// when nothing matched, the session ends at sendSyncDone.
			if ( !isBusyStatus( response.responseMode ) && inst.currentEntry != null ) {
				// With sendAllFlag set, command type 8 carries the entry's trip number, so the key
				// must be a Short.
				if ( inst.sendAllFlag ) {
					short shortValue = (Short)inst.currentEntry.getKey();
					CDTSCommand command = new CDTSCommand();
					command.commandType = 8;
					command.param1 = shortValue;
					inst.sendCommand( command );
				} else {
					long ts = getEntryTimestamp( inst.currentEntry );
					inst.sendTripInfo( response.responseFlags, ts );
				}
				return 0;
			}

			inst.sendSyncDone();
		}
		return 0;
	}

	/**
	 * Only the low byte is compared, so 0x102 also counts as busy.
	 */
	public static boolean isBusyStatus( int status ) {
		return ( status & 0xFF ) == STATUS_BUSY;
	}

	/**
	 * Returns 0 for a null entry or a null value.
	 */
	public static long getEntryTimestamp( Map.Entry entry ) {
		if ( entry != null ) {
			TripEntry e = (TripEntry)entry.getValue();
			if ( e != null )
				return e.timestamp;
		}
		return 0L;
	}

	/**
	 * True for a low byte of 2, 3 or 0xFF; a status of -1 masks to 0xFF and counts as final.
	 */
	public static boolean isFinalStatus( int status ) {
		int masked = status & 0xFF;
		return masked == STATUS_BUSY || masked == STATUS_FINISHED || masked == 0xFF;
	}

	/**
	 * Touches /trips only when sendInfo is true; startSync then rewrites the .fti header first,
	 * and a trip is saved only when the filter finds no existing file for that start time or when
	 * sendAll is true. With sendInfo false, both temp files are deleted.
	 */
	public static void saveTrip( CdtsTripSync inst, long service, long uploader, boolean sendAll, boolean sendInfo, boolean startSync, FileHeader header, Calendar calendar ) {
		String key = formatTripKey( service, uploader );
		File tempDir = tempDirectory( inst.service );
		File fti = new File( tempDir, key + ".fti" );
		File fit = new File( tempDir, key + ".fit" );
		if ( sendInfo ) {
			if ( startSync ) {
				inst.fileWriter.open( fti );
				inst.fileWriter.readHeader( header );
				inst.fileWriter.close();
			}

			// the trip start date is hex encoded in the key after the 12 address digits
			byte[] bytes = new byte[8];
			// Each byte comes from the pair of hex digits at index 12 + 2i, so the pair "0c" gives
			// 12; a character outside 0-9, A-F and a-f counts as 0.
			for ( int i = 0; i < 8; i++ ) {
				int base = 12 + i * 2;
				byte[] buf = new byte[2];
				for ( int j = 0; j < 2; j++ ) {
					char c = key.charAt( base + j );
					if ( c >= 48 && c <= 57 )
						buf[j] = (byte)( c - 48 );
					else if ( c >= 65 && c <= 70 )
						buf[j] = (byte)( c - 65 + 10 );
					else if ( c >= 97 && c <= 102 )
						buf[j] = (byte)( c - 97 + 10 );
				}
				bytes[i] = (byte)( buf[0] << 4 | buf[1] );
			}

			// Byte 0 counts years from 2000, and byte 1 is a 1-based month turned into Calendar's
			// 0-based month, so a month byte of 12 becomes 11.
			int year = 2000 + ( bytes[0] & 0xFF );
			int month = ( bytes[1] & 0xFF ) - 1;
			int day = bytes[2] & 0xFF;
			int hour = bytes[3] & 0xFF;
			int minute = bytes[4] & 0xFF;
			int second = bytes[5] & 0xFF;

			Calendar utc = inst.utcCalendar;
			// Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
			// MINUTE and SECOND, set here in UTC.
			utc.set( 1, year );
			utc.set( 2, month );
			utc.set( 5, day );
			utc.set( 11, hour );
			utc.set( 12, minute );
			utc.set( 13, second );
			long localMillis = utc.getTimeInMillis();
			LoggerService svc = inst.service;
			File tripsDir = new File( Utils.appendFilePath( svc.getFilesDir(), new StringBuilder(), "/trips" ) );
			// Setting the millis back and reading the fields again gives normalized values,
			// because a default Calendar is lenient; a minute byte of 60, for example, rolls into
			// the next hour.
			utc.setTimeInMillis( localMillis );
			String tripNameBase = TripUtil.formatTimestamp( utc.get( 1 ), utc.get( 2 ) + 1, utc.get( 5 ), utc.get( 11 ), utc.get( 12 ), utc.get( 13 ) );

			// list returns null for a missing or unreadable directory, which is treated as no
			// existing trips.
			String[] existing = tripsDir.list( new PrefixFileFilter( tripNameBase, 0 ) );
			if ( existing == null )
				existing = new String[0];

			// An existing file for this start time blocks the save unless sendAll is true.
			boolean canSave = existing.length == 0 ? true : sendAll;

			for ( String file : existing ) {
			}

			if ( canSave ) {
				// pick the first suffix letter not used by an existing trip: A-Z, then a-z
				int suffixChar = 65;
				// Each existing name is checked at the character just after the base name.
				int idx = tripNameBase.length();
				// For example, with existing suffixes A and B the loop stops at C (67).
				for ( ; suffixChar <= 90; suffixChar++ ) {
					boolean used = false;
					int val = suffixChar;
					for ( String e : existing ) {
						if ( e.charAt( idx ) == val ) {
							used = true;
							break;
						}
					}
					if ( !used )
						break;
				}

				// The loop ends at 91 only when A through Z are all taken.
				if ( suffixChar > 90 ) {
					suffixChar = 97;
					while ( suffixChar <= 122 ) {
						boolean used = false;
						int val = suffixChar;
						for ( String ex : existing ) {
							if ( ex.charAt( idx ) == val ) {
								used = true;
								break;
							}
						}
						if ( !used )
							break;
						suffixChar++;
					}

					// every letter is taken: fall back to 'A'
					if ( suffixChar > 122 )
						suffixChar = 65;
				}

				tripNameBase = tripNameBase + (char)suffixChar;
				File target = new File( tripsDir, Utils.concat2( tripNameBase, ".fit" ) );
				// If a .fit already exists under the chosen name, the save is skipped and nothing
				// is overwritten.
				if ( !target.exists() ) {
					LoggerService loggerService = inst.service;
					int devIdx = inst.deviceIndex;
					RideStatsAccumulator stats = new RideStatsAccumulator();
					try {
						FileInputStream fis = new FileInputStream( fit );
						BufferedInputStream bis = new BufferedInputStream( fis );
						// A read failure is swallowed, so the trip is still saved with whatever
						// the accumulator gathered.
						TripUtil.parseFitRecords( bis, stats );
						bis.close();
						fis.close();
					} catch ( IOException ex ) {
					}

					TripV3 trip = new TripV3();
					trip.mFlags = 0;
					boolean imperial = ( header.unitFlags & 1 ) != 0;
					// Base flag 256, plus one bit for each sensor found, plus the device index in
					// the top byte; cadence and heart rate on device 1 give 0x01000B00.
					trip.mFlags = 256;
					trip.mFlags |= stats.hasCadence ? 512 : 0;
					trip.mFlags |= stats.hasHeartRate ? 2048 : 0;
					trip.mFlags |= stats.hasPower ? 4096 : 0;
					trip.mFlags |= stats.hasCalorie ? 16384 : 0;
					trip.mFlags |= devIdx << 24;
					trip.mStartTime = localMillis;
					// Duration and elapsed time arrive in seconds and are stored in milliseconds.
					trip.mEndTime = localMillis + (long)header.duration * 1000L;
					trip.mElapsedTime = (long)header.elapsedTime * 1000L;
					calendar.setTimeInMillis( localMillis );
					// The name uses the start's hour of day in the caller's calendar, not in the
					// UTC one.
					trip.mName = TripUtil.getRideTimeLabel( loggerService, calendar.get( 11 ) );
					// Distance arrives in hundredths, and imperial values are converted from
					// miles; 2550 gives 25500 m, or about 41038 m when imperial.
					double distKm = (double)header.distance / 100.0;
					if ( imperial )
						distKm *= (double)1.609344F;
					trip.mDistance = (float)( distKm * 1000.0 );
					// Speeds arrive in tenths and end in m/s: 252 gives 25.2 km/h, which is 7.0
					// m/s.
					double avgSpeedKmh = (double)header.averageSpeed / 10.0;
					double maxSpeedKmh = (double)header.maxSpeed / 10.0;
					if ( imperial ) {
						avgSpeedKmh *= (double)1.609344F;
						maxSpeedKmh *= (double)1.609344F;
					}

					trip.mSpeedAvr = (float)( avgSpeedKmh * 1000.0 / 3600.0 );
					trip.mSpeedMax = (float)( maxSpeedKmh * 1000.0 / 3600.0 );
					trip.mCadenceAvr = stats.hasCadence ? stats.cadence.average : 0;
					trip.mCadenceMax = stats.hasCadence ? stats.cadence.max : 0;
					trip.mHeartRateAvr = stats.hasHeartRate ? stats.heartRate.average : 0;
					trip.mHeartRateMax = stats.hasHeartRate ? stats.heartRate.max : 0;
					trip.mPowerAvr = stats.hasPower ? stats.power.average : 0;
					trip.mPowerMax = stats.hasPower ? stats.power.max : 0;
					trip.mAltitude = header.altitude;
					trip.mCalorie = 0.0F;
					trip.mSummary = false;
					trip.mCCAddressValue = service;
					trip.mLastChar = (char)suffixChar;
					// The trip record is saved before the temp .fit is copied to the target name.
					TripUtil.saveTrip( inst.service, trip, tripNameBase );
					AndroidCompatHelper.copyFile( fit, target );
				}
			}
		} else {
			fti.delete();
			fit.delete();
		}
	}

	public static File tempDirectory( LoggerService service ) {
		return new File( Utils.appendFilePath( service.getFilesDir(), new StringBuilder(), "/temp" ) );
	}

	/**
	 * Needs a zero byte at or after offset within the limit, or get throws
	 * IndexOutOfBoundsException; offset indexes the backing array directly, and UTF-8 is a
	 * required charset, so the catch is not reached in practice.
	 */
	public static String readCString( ByteBuffer buffer, int offset ) {
		int len = 0;
		while ( buffer.get( offset + len ) != 0 )
			len++;

		try {
			return new String( buffer.array(), offset, len, "UTF-8" );
		} catch ( UnsupportedEncodingException ex ) {
			return "";
		}
	}

	/**
	 * For each active pending entry, adds the blocks the total needs minus the blocks already
	 * complete; a total of 10000 with blockSize 4096 and count 4096 gives 3 - 1 = 2. blockSize
	 * must be nonzero whenever an entry is active.
	 */
	public final int getRemainingBlocks() {
		int total = 0;
		for ( Map.Entry entry : this.pendingEntries.entrySet() ) {
			TripEntry value = (TripEntry)entry.getValue();
			CDTSTripInformation info = value.info;
			if ( value.active ) {
				int size = info.ascent;
				int blockSize = this.blockSize;
				total = ( size + blockSize - 1 ) / blockSize - value.count / blockSize + total;
			}
		}
		return total;
	}

	/**
	 * Adds total minus count for each active entry; the same entry gives 10000 - 4096 = 5904.
	 */
	public final int getRemainingEntries() {
		int total = 0;
		for ( Map.Entry entry : this.pendingEntries.entrySet() ) {
			TripEntry value = (TripEntry)entry.getValue();
			CDTSTripInformation info = value.info;
			if ( value.active )
				total = info.ascent - value.count + total;
		}
		return total;
	}

	/**
	 * The flags do not follow the parameter names: firstSync takes sendAll, sendAllFlag takes
	 * startSync and sendInfoFlag takes forceUpdate, while hasLastSync is always set to true.
	 * Receivers are registered only if the time sync write succeeds.
	 */
	public static void startSync( CdtsTripSync inst, boolean sendAll, boolean sendInfo, boolean startSync, boolean forceUpdate, NotificationHelper listener ) {
		inst.firstSync = sendAll;
		inst.hasLastSync = true;
		inst.sendAllFlag = startSync;
		inst.sendInfoFlag = forceUpdate;
		LocalReceiverManager receiverManager = new LocalReceiverManager( inst.service, "i" );
		// The busy and pending flags and the pending entries are cleared before a new cursor is
		// taken from entriesByStart.
		inst.resetFlags();
		listener.startNotification( 2, inst.sendInfoFlag );
		inst.pendingEntries.clear();
		inst.entryIterator = inst.entriesByStart.entrySet().iterator();
		inst.state = sendInfo ? SyncState.TripInformation : SyncState.TripInformationOnly;
		if ( inst.sendTimeSync() )
			inst.registerReceivers( receiverManager, listener );
	}

	/**
	 * The first cursor is replaced at once; the one that remains walks a copy of pendingEntries in
	 * descending key order, so later changes to pendingEntries do not reach it.
	 */
	public final void resetIterator() {
		this.sortedEntries.clear();
		this.entryIterator = this.entriesByStart.entrySet().iterator();
		this.sortedEntries.putAll( this.pendingEntries );
		this.entryIterator = this.sortedEntries.entrySet().iterator();
	}

	/**
	 * Opens the .fti writer and fills its header buffer from the entry, then opens the .fit for
	 * the data; returns false, with tripFile null, when the .fit cannot be opened.
	 */
	public final boolean openTripFile( TripEntry entry, long service ) {
		File dir = tempDirectory( this.service );
		String baseName = formatTripKey( service, entry.timestamp );
		File fti = new File( dir, baseName + ".fti" );
		FileHeaderIO writer = this.fileWriter;
		writer.open( fti );
		byte[] extra = new byte[16];
		CDTSTripInformation info = entry.info;
		byte flags = info.tripFlag1;
		int distance = info.distance;
		int duration = info.time;
		int avgSpeed = info.averageSpeed;
		int maxSpeed = info.maxSpeed;
		short shortValue1 = info.shortValue1;
		short shortValue2 = info.shortValue2;
		short shortValue3 = info.shortValue3;
		// tripExtra is cut at 16 bytes, and a shorter array leaves the remaining bytes zero.
		System.arraycopy( info.tripExtra, 0, extra, 0, Math.min( info.tripExtra.length, 16 ) );
		int calories = info.calories;
		int ascent = info.ascent;
		ByteBuffer buf = writer.headerBuffer;
		buf.rewind();
		// Layout: an int, a flag byte, four ints, three shorts, 16 extra bytes and two ints, 51
		// bytes in all.
		buf.putInt( 4805702 );
		buf.put( flags );
		buf.putInt( distance );
		buf.putInt( duration );
		buf.putInt( avgSpeed );
		buf.putInt( maxSpeed );
		buf.putShort( shortValue1 );
		buf.putShort( shortValue2 );
		buf.putShort( shortValue3 );
		buf.put( extra );
		buf.putInt( calories );
		buf.putInt( ascent );
		// The mark is at byte 51, before the six placeholder bytes, so reset() on the buffer
		// returns to them.
		buf.mark();
		buf.putInt( 0 );
		buf.putShort( (short)0 );
		File fit = new File( dir, baseName + ".fit" );
		this.tripFile = null;
		try {
			// Mode rwd writes every content change to storage synchronously.
			this.tripFile = new RandomAccessFile( fit, "rwd" );
			return true;
		} catch ( FileNotFoundException e ) {
			return false;
		}
	}

	/**
	 * All five actions share one dispatcher; the shutdown receivers differ only by index: 0 for
	 * exit, 1 for error and 2 for the destroy broadcast. registerWithSystem runs only after every
	 * receiver is registered.
	 */
	public final void registerReceivers( LocalReceiverManager receiverManager, NotificationHelper listener ) {
		ActionDispatcher dispatcher = new ActionDispatcher( this, listener, receiverManager, 14, false );
		receiverManager.register( "ACTION_CC_CDTS_RESPONSE", new TripCommandTask( this, receiverManager, listener, dispatcher ) );
		receiverManager.register( "ACTION_CC_CDTS_TRIP_INFORMATION", new TransferTask( this, 4 ) );
		receiverManager.register( "ACTION_CC_FILE_TRANSPORTER_EXIT", new ShutdownReceiver( dispatcher, 0 ) );
		receiverManager.register( "ACTION_CC_FILE_TRANSPORTER_ERROR", new ShutdownReceiver( dispatcher, 1 ) );
		receiverManager.register( "ACTION_LOCAL_BROADCAST_RECEIVER_DESTROY", new ShutdownReceiver( dispatcher, 2 ) );
		receiverManager.registerWithSystem();
	}

	/**
	 * Stores the listener, then posts two bytes on responseQueue, error and then reset; the
	 * message is dropped when no buffer is available.
	 */
	public final void sendControl( boolean exit, boolean error, boolean reset, NotificationHelper listener ) {
		this.listener = listener;
		IndexCallback task = exit ? this.receiverExit : this.receiverError;
		MultiTaskHandler queue = this.responseQueue;
		PayloadBuffer pb = queue.obtainBuffer( task );
		if ( pb != null ) {
			ByteBuffer buf = pb.buffer;
			buf.put( (byte)( error ? 1 : 0 ) );
			buf.put( (byte)( reset ? 1 : 0 ) );
			queue.postBuffer( pb );
		}
	}

	/**
	 * A 12-byte payload: the four flag and mode bytes, then the long; position is reset to 0
	 * before posting.
	 */
	public final void sendSettings( boolean enabled, int mode, boolean flag1, boolean flag2, long service ) {
		MultiTaskHandler queue = this.commandQueue;
		PayloadBuffer pb = queue.obtainBuffer( this.timeSyncTask );
		if ( pb != null ) {
			ByteBuffer buf = pb.buffer;
			buf.put( (byte)( enabled ? 1 : 0 ) );
			buf.put( (byte)mode );
			buf.put( (byte)( flag1 ? 1 : 0 ) );
			buf.put( (byte)( flag2 ? 1 : 0 ) );
			buf.putLong( service );
			pb.buffer.position( 0 );
			queue.postBuffer( pb );
		}
	}

	/**
	 * A 20-byte payload: firstSync, hasLastSync, sendAllFlag, the status byte, timestampBase and
	 * the given long, which handleResponse passes as an entry timestamp. Dropped when no buffer is
	 * available.
	 */
	public final void sendTripInfo( byte status, long service ) {
		int sendAll = this.sendAllFlag ? 1 : 0;
		int firstSync = this.firstSync ? 1 : 0;
		int hasLastSync = this.hasLastSync ? 1 : 0;
		long base = this.timestampBase;
		MultiTaskHandler queue = this.commandQueue;
		PayloadBuffer pb = queue.obtainBuffer( this.settingsTask );
		if ( pb != null ) {
			ByteBuffer buf = pb.buffer;
			buf.put( (byte)firstSync );
			buf.put( (byte)hasLastSync );
			buf.put( (byte)sendAll );
			buf.put( status );
			buf.putLong( base );
			buf.putLong( service );
			pb.buffer.position( 0 );
			queue.postBuffer( pb );
		}
	}

	/**
	 * Clears statusCode before sending command type 3 with the trip number and the count.
	 */
	public final boolean sendTripRequest( short index, short count ) {
		this.statusCode.set( 0 );
		CDTSCommand cmd = new CDTSCommand();
		cmd.commandType = 3;
		cmd.param1 = index;
		cmd.param4 = count;
		return this.sendCommand( cmd );
	}

	/**
	 * The command and time are recorded even when the write fails, but the timeout is posted only
	 * on success.
	 */
	public final boolean sendCommand( CDTSCommand command ) {
		this.lastCommand.set( command );
		this.lastCommandTime.set( SystemClock.elapsedRealtime() );
		boolean result = this.uploader.writeCharacteristic( this.deviceAddress, ConfigUuids.TRIP_CONTROL_POINT_UUID, command );
		if ( result ) {
			byte type = command.commandType;
			// Types 0 and 2 wait 120000 ms and all others 10000 ms, so the time sync (type 0) gets
			// two minutes.
			long delay = type != 0 && type != 2 ? 10000L : 120000L;
			this.deviceQueue.postDelayed( this.commandTimeout, delay );
		}
		return result;
	}

	/**
	 * Echoes the six bytes from the last sendTimeSync; before any time sync they are all zero.
	 */
	public final boolean sendSyncDone() {
		CDTSCommand cmd = new CDTSCommand();
		cmd.commandType = 9;
		byte[] payload = cmd.payload;
		System.arraycopy( this.deviceTime, 0, payload, 0, 6 );
		return this.sendCommand( cmd );
	}

	public final boolean sendTimeSync() {
		CDTSCommand cmd = new CDTSCommand();
		cmd.commandType = 0;
		// Epoch seconds reduce to the UTC time of day: 3725 s gives second 5, minute 2 and hour 1,
		// stored as hour, minute, second.
		long seconds = System.currentTimeMillis() / 1000L;
		byte sec = (byte)(int)( seconds % 60L );
		this.deviceTime[2] = sec;
		seconds /= 60L;
		byte min = (byte)(int)( seconds % 60L );
		this.deviceTime[1] = min;
		seconds /= 60L;
		byte hour = (byte)(int)( seconds % 24L );
		this.deviceTime[0] = hour;
		this.deviceTime[3] = 1;
		this.deviceTime[4] = 2;
		this.deviceTime[5] = 3;
		System.arraycopy( this.deviceTime, 0, cmd.payload, 0, 6 );
		return this.sendCommand( cmd );
	}

	/**
	 * ackPending, timeoutPending and abortPending keep their values.
	 */
	public final void resetFlags() {
		this.busy.set( false );
		this.cmdPending.set( false );
		this.dataPending.set( false );
	}

	/**
	 * Each task object receives this instance before service and uploader are set.
	 */
	public CdtsTripSync( LoggerService service, GattManager model, AtomicInteger counter ) {
		new ArrayList();
		this.timeSyncTask = new TransferTask( this, 5 );
		this.tripInfoTask = new BufferHandler( this, 0 );
		this.tripInfoTaskAlt = new BufferHandler( this, 1 );
		this.ackTask = new TransferTask( this, 6 );
		this.dataTask = new TransferTask( this, 7 );
		this.timeoutTask = new TransferTask( this, 8 );
		this.abortTask = new TransferTask( this, 9 );
		this.settingsTask = new BufferHandler( this, 2 );
		this.receiverExit = new IndexCallback( this, 3 );
		this.receiverError = new IndexCallback( this, 2 );
		this.startTask = new TransferTask( this, 0 );
		this.stopTask = new TransferTask( this, 1 );
		this.resetTask = new TransferTask( this, 2 );
		this.finishTask = new TransferTask( this, 3 );
		this.commandTimeout = new BlinkTask( this, 15 );
		this.responseHandler = new DfuProgressHandler( this );
		this.service = service;
		this.uploader = model;
		this.counter = counter;
		// initHandler must run before owner is read, since deviceQueue is that owner cast to
		// TimedHandler.
		this.commandQueue.initHandler();
		this.deviceQueue = (TimedHandler)this.commandQueue.owner;
		this.responseQueue.initHandler();
		this.state = SyncState.Ready;
	}
}
