/*
 * Builds a FIT binary file from a recorded trip and writes it to a caller-supplied stream.
 * scanTrip reads every record of a trip file once through RecordReader. It collects sample count,
 * start and end times, the altitude range and the gaps between samples, and stamps lap times. It
 * then replaces most totals with the Appendix values and hands the TripStats to writeTrip.
 * exportSummary instead deserializes one TripV3 object and calls writeTrip in Summary mode, which
 * writes no records. writeTrip reads the shared static layouts array and, in the two cycling
 * modes, reads the trip file a second time to emit one record per counted sample.
 */
package app.calendar;

import app.broadcast.AndroidCompatHelper;
import app.cache.ActionDispatcher;
import app.cycling.callback.FitHeaderPacket;
import app.cycling.core.AccountQuery;
import app.record.RecordReader;
import app.sensor.PacketSnapshot;
import app.trip.TripUtil;

import android.location.Location;

import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds only static members; callers use scanTrip or exportSummary, which both end in writeTrip.
 */
public abstract class TripExporter
{
	/**
	 * writeTrip reads these by index: 0 file id, 1 activity, 2 session, 3 lap, 4 record. The first
	 * constructor argument is the FIT message number (0, 34, 18, 19, 20). Setters address a field
	 * by its position in the payload array, and the setter width follows the type code: 0, 1 and 2
	 * use set with a byte, 4 with a short, and 5, 6 and 12 with an int. Field 253 is the FIT
	 * timestamp and sits at position 0 wherever it appears.
	 */
	public static final DateViewFactory[] layouts = new DateViewFactory[5];
	
	/**
	 * Runs at class load, so layouts is filled before any export. In every entry the second
	 * DateViewFactory argument equals its array index. Each payload array's length must match the
	 * positions writeTrip sets: 5 for file id, 6 for activity, 25 for session, 16 for lap and 9
	 * for record.
	 */
	static
	{
		// 0
		AccountQuery[] payloads = new AccountQuery[] {
			new AccountQuery(0, 0, 1),
			new AccountQuery(1, 4, 1),
			new AccountQuery(2, 4, 1),
			new AccountQuery(3, 12, 1),
			new AccountQuery(4, 6, 1),
		};

		// The file id layout has no field 253, so position 0 is field 0; position 4 (field 4, type
		// 6) later receives the export time.
		layouts[0] = new DateViewFactory(0, 0, payloads);
		
		// 1
		payloads = new AccountQuery[] {
			new AccountQuery(253, 6, 1),
			new AccountQuery(1, 4, 1),
			new AccountQuery(2, 0, 1),
			new AccountQuery(3, 0, 1),
			new AccountQuery(4, 0, 1),
			new AccountQuery(5, 6, 1),
		};
			
		layouts[1] = new DateViewFactory(34, 1, payloads);
			
		// 2
		payloads = new AccountQuery[] {
			new AccountQuery(253, 6, 1),
			new AccountQuery(0, 0, 1),
			new AccountQuery(1, 0, 1),
			new AccountQuery(2, 6, 1),
			new AccountQuery(5, 0, 1),
			new AccountQuery(7, 6, 1),
			new AccountQuery(8, 6, 1),
			new AccountQuery(9, 6, 1),
            new AccountQuery(11, 4, 1),
			new AccountQuery(14, 4, 1),
			new AccountQuery(15, 4, 1),
			new AccountQuery(16, 2, 1),
			new AccountQuery(17, 2, 1),
			new AccountQuery(18, 2, 1),
			new AccountQuery(19, 2, 1),
			new AccountQuery(20, 4, 1),
			new AccountQuery(21, 4, 1),
			new AccountQuery(22, 4, 1),
			new AccountQuery(25, 4, 1),
			new AccountQuery(26, 4, 1),
			new AccountQuery(50, 4, 1),
            new AccountQuery(58, 1, 1),
			new AccountQuery(65, 6, 1),
			new AccountQuery(69, 6, 1),
			new AccountQuery(71, 4, 1),
		};

		// Position n in writeTrip is the nth entry here: for example position 5 is field 7,
		// positions 21 to 23 are fields 58, 65 and 69, and position 24 is field 71.
		layouts[2] = new DateViewFactory(18, 2, payloads);
		
		// 3
		payloads = new AccountQuery[] {
			new AccountQuery(253, 6, 1),
			new AccountQuery(0, 0, 1),
			new AccountQuery(1, 0, 1),
			new AccountQuery(2, 6, 1),
			new AccountQuery(7, 6, 1000),
			new AccountQuery(8, 6, 1000),
			new AccountQuery(9, 6, 100),
            new AccountQuery(13, 4, 1000),
			new AccountQuery(14, 4, 1000),
			new AccountQuery(15, 2, 1),
			new AccountQuery(16, 2, 1),
			new AccountQuery(17, 2, 1),
			new AccountQuery(18, 2, 1),
			new AccountQuery(19, 4, 1),
			new AccountQuery(20, 4, 1),
			new AccountQuery(24, 0, 1),
		};

		// Only fields 7, 8, 9, 13 and 14 carry a third argument other than 1, but writeTrip sets
		// all of them to zero.
		layouts[3] = new DateViewFactory(19, 3, payloads);
		
		// 4
		payloads = new AccountQuery[] {
			new AccountQuery(253, 6, 1),
			new AccountQuery(0, 5, 1),
			new AccountQuery(1, 5, 1),
			new AccountQuery(2, 4, 1),
			new AccountQuery(3, 2, 1),
			new AccountQuery(4, 2, 1),
			new AccountQuery(5, 6, 1),
			new AccountQuery(6, 4, 1),
	        new AccountQuery(7, 4, 1),
		};

        // Positions 1 and 2 (fields 0 and 1, type 5) hold latitude and longitude as ints.
        layouts[4] = new DateViewFactory(20, 4, payloads);
	}
	
	/**
	 * Returns 0 when the trip file can't be opened; otherwise returns stats.startTime after
	 * writeTrip has written the FIT data to file. When recordFile is non-null the reader also gets
	 * a buffered output over it.
	 */
	public static long scanTrip(String tripName, ArrayList laps, FileOutputStream file, FileOutputStream recordFile, Appendix appendix)
	{
		// Zero means no earlier sample, so the first sample keeps the default gap of one second.
		long prevTime = 0;

		final File tripFile = new File(tripName);
		final int fileType = TripUtil.readFileType(tripFile);
		
		FileInputStream inputFile = null;
		try
		{
			inputFile = new FileInputStream(tripFile);
		}
		catch (IOException e)
		{
			return 0;
		}

		RecordReader reader = new RecordReader();
		
		reader.bufferedOutput = null;
		reader.flags = 0;
		reader.input = new BufferedInputStream(inputFile);
		reader.output = recordFile;
		
		if (recordFile != null)
			reader.bufferedOutput = new BufferedOutputStream(recordFile);
		
		reader.fileType = fileType;
		
		Location previousCoord = new Location("");
		Location currentCoord = new Location("");

		TripStats stats = new TripStats();
		// Opposite extremes, so the first sample sets both maxAltitude and minAltitude.
		stats.maxAltitude = -Double.MAX_VALUE;
		stats.minAltitude = Double.MAX_VALUE;

		// Elapsed time and descent come straight from the appendix; distance restarts at 0 and
		// sums each sample's distance.
		stats.elapsed = appendix.elapsedTime;
		stats.descent = appendix.descent;
		stats.distance = 0;

		// i is the index of the next unmatched lap; _1s, _2s and _5s count gaps of exactly 1, 2
		// and 5 whole seconds.
		int i = 0;
		int _1s = 0;
		int _2s = 0;
		int _5s = 0;

		for (;;)
		{
			PacketSnapshot info = reader.next();

			if (info == null)
				break;

			reader.fill(null, 0);

			// Ascent needs a previous altitude, so the first sample only sets lastAltitude.
			if (stats.sampleCount > 0)
			{
				currentCoord.setLatitude(info.latitude);
				currentCoord.setLongitude(info.longitude);

				double altitudeDiff = info.altitude - stats.lastAltitude;

				if (altitudeDiff > 0)
					stats.ascent += altitudeDiff;
			}
			
			float prevDistance = stats.distance;
			stats.distance += info.distance;
			float currentDistance = stats.distance;
			
			Lap currentLap = null;

			// Laps are matched in list order, at most one per sample. A lap matches when its
			// speedMax lies in (prevDistance, currentDistance]; for example prev 990, current 1010
			// and speedMax 1000 match, and i advances.
			if (laps.size() != i)
			{
				currentLap = (Lap) laps.get(i);

				if (currentLap.speedMax > prevDistance && currentLap.speedMax <= currentDistance)
				{
					i++;
				}
				else
				{
					currentLap = null;
				}
			}

			if (currentLap != null)
			{
				currentLap.elapsedTime = info.time;
			}

			stats.speedMax = Math.max(stats.speedMax, info.speed);
			stats.cadenceMax = Math.max(stats.cadenceMax, info.cadence);
			stats.heartRateMax = Math.max(stats.heartRateMax, info.heartRate);
			stats.powerMax = Math.max(stats.powerMax, info.power);
			
			stats.maxAltitude = Math.max(stats.maxAltitude, info.altitude);
			stats.minAltitude = Math.min(stats.minAltitude, info.altitude);

			if (stats.sampleCount == 0)
				stats.startTime = info.time;

			stats.endTime = info.time;
			
			long diff = 1000;
			
			if (prevTime > 0)
			{
				// Both times are rounded to the nearest whole second before subtracting: prevTime
				// 10400 becomes 10000 and endTime 12300 becomes 12000, giving 2000, so _2s is
				// counted.
				diff = (stats.endTime + 500) / 1000 * 1000 - (prevTime + 500) / 1000 * 1000;
			}

			stats.sampleCount++;
			
			diff /= 1000;

			// A gap of 3 seconds or of 0 seconds counts toward no bucket.
			if (diff > 0)
			{
				int elapsed = (int) diff;

				if (elapsed == 1)
					_1s++;
				else
				if (elapsed == 2)
					_2s++;
				else
				if (elapsed == 5)
					_5s++;
			}

			previousCoord.setLatitude(info.latitude);
			previousCoord.setLongitude(info.longitude);
			
			stats.lastAltitude = info.altitude;
			
			prevTime = info.time;
		}

		reader.flush();
		reader.close();
		
		try
		{
			inputFile.close();
		}
		catch (Exception ignored)
		{
			// Nothing to do.
		}
		
		// Keeps the summed sample distance before the appendix values overwrite the totals;
		// writeTrip compares the two.
		stats.computedDistance = stats.distance;
		stats.distance = appendix.distance;
		stats.speedMax = appendix.speedMax;
		stats.speedAverage = appendix.speedAvr;
		stats.cadenceMax = appendix.cadenceMax;
		stats.cadenceAverage = appendix.cadenceAvr;
		stats.heartRateMax = appendix.heartRateMax;
		stats.heartRateAverage = appendix.heartRateAvr;
		stats.powerMax = appendix.powerMax;
		stats.powerAverage = appendix.powerAvr;
		stats.ascent = appendix.altitude;
		stats.subType = appendix.subType;
		
		// Trend is the most frequent gap among 1, 2 and 5 seconds. Ties favour 1 over 2, 2 over 5
		// and 1 over 5. For example _1s=3, _2s=10 and _5s=4 give trend 2.
		if (_1s < _2s)
		{
			if (_2s >= _5s)
			{
				stats.trend = 2;
			}
			else
			{
				stats.trend = 5;
			}
		}
		else
		{
			if (_1s >= _5s)
			{
				stats.trend = 1;
			}
			else
			{
				stats.trend = 5;
			}
		}
			
		// Appendix flag bit 0x20 selects CC_Cycling instead of Cycling.
		writeTrip(tripName, laps, file, ((appendix.flags & 0x20) != 0) ? ViewMode.CC_Cycling : ViewMode.Cycling, stats);

		return stats.startTime;
	}
	
	/**
	 * Opening or reading errors end the call without writing anything. The stored object is not
	 * checked for being a TripV3 before the cast; a ClassCastException lands in the generic catch.
	 */
	public static void exportSummary(String tripName, FileOutputStream file, int subType)
	{
		FileInputStream inputFile = null;
		ObjectInputStream objectFile = null;
		
		try
		{
			inputFile = new FileInputStream(new File(tripName));
			objectFile = new ObjectInputStream(inputFile);
		}
		catch (IOException ignored)
		{
			AndroidCompatHelper.closeQuietly(inputFile);
			return;
		}
		
		TripV3 trip = null;
		
		try
		{
			trip = (TripV3) objectFile.readObject();	
		}
		catch (EOFException ee)
		{
			trip = null;
			ee.printStackTrace();
		}
		catch (Exception e)
		{
			trip = null;
			e.printStackTrace();
		}
		
		try
		{
			objectFile.close();
			inputFile.close();
		}
		catch (Exception ignored)
		{
			// Nothing to do.
		}
		
		if (trip == null)
			return;
			
		TripStats stats = new TripStats();
		
		stats.elapsed = trip.mElapsedTime;
		stats.distance = trip.mDistance;
		// Summary mode writes no records, so sampleCount only needs to be non-zero and does not
		// affect fileLength.
		stats.sampleCount = 1;
		stats.startTime = trip.mStartTime;
		stats.endTime = trip.mEndTime;
		stats.speedAverage = trip.mSpeedAvr;
		stats.speedMax = trip.mSpeedMax;
		stats.cadenceAverage = trip.mCadenceAvr;
		stats.cadenceMax = trip.mCadenceMax;
		stats.heartRateAverage = trip.mHeartRateAvr;
		stats.heartRateMax = trip.mHeartRateMax;
		stats.powerMax = trip.mPowerMax;
		stats.powerAverage = trip.mPowerAvr;
		stats.maxAltitude = 0;
		stats.minAltitude = 0;
		stats.descent = 0;
		stats.subType = subType;
		stats.computedDistance = stats.distance;
		
		writeTrip(tripName, null, file, ViewMode.Summary, stats);
	}
	
	/**
	 * In Summary mode the record definition and record data are both left out. On success, closing
	 * outputFile also closes the caller's file stream.
	 */
	public static void writeTrip(String fileName, ArrayList laps, FileOutputStream file, ViewMode viewMode, TripStats stats)
	{
		float delta = 0;
		float distance = 0;
		
		// If the summed sample distance is closer to distance/trend than to distance, record
		// distances are scaled by trend and capped at distance. For example distance 10000,
		// computedDistance 5100 and trend 2 give delta 4900 and deltaAvr 100, so delta becomes 2
		// and the cap is 10000.
		if (stats.trend > 1)
		{
			delta = Math.abs(stats.distance - stats.computedDistance);
			float deltaAvr = Math.abs(stats.distance / stats.trend - stats.computedDistance);

			if (delta > deltaAvr)
			{
				delta = (float)stats.trend;
				distance = stats.distance;
			}
			else
			{
				delta = 1;
			}
		}
		else
		{
			delta = 1;
		}
		
		boolean bSummary = (viewMode == ViewMode.Summary);

		OutputStream binaryFile = new BufferedOutputStream(file);
		DataOutputStream outputFile = new DataOutputStream(binaryFile);
		
		int lapCount = 0;
		
		if (laps != null)
			lapCount = laps.size();
		
		try
		{
			DateViewFactory fileIdLayout = layouts[0];
			// Each layout adds totalSize once and totalLength once per message; records add
			// totalLength once per counted sample. The total goes into the header, so it must
			// match what the later steps write.
			int fileLength = fileIdLayout.totalSize() + fileIdLayout.totalLength();
			
			DateViewFactory activityLayout = layouts[1];
			fileLength += activityLayout.totalSize();

			DateViewFactory sessionLayout = layouts[2];
			fileLength += sessionLayout.totalSize();
			
			DateViewFactory lapLayout = layouts[3];
			fileLength += lapLayout.totalSize();

			DateViewFactory recordLayout = layouts[4];
			
			if (!bSummary)
				fileLength += recordLayout.totalSize();

			fileLength += activityLayout.totalLength();
			fileLength += sessionLayout.totalLength();
			fileLength += lapLayout.totalLength();
			
			if (!bSummary)
				fileLength += recordLayout.totalLength() * stats.sampleCount;

			FitHeaderPacket header = new FitHeaderPacket(8);
			
			header.value = fileLength;

			byte[] headerData = header.buildFitHeader();
			outputFile.write(headerData);

			// The running CRC starts at 0 over the first 14 header bytes and then covers every
			// message written after them.
			int crc = Crc16.update(headerData, 14, 0x00);

			// FIT epoch: 1989-12-31 00:00:00 UTC
			Calendar _c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			_c.set(Calendar.YEAR, 1989);
			_c.set(Calendar.MONTH, 11);
			_c.set(Calendar.DATE, 31);
			_c.set(Calendar.HOUR_OF_DAY, 0);
			_c.set(Calendar.MINUTE, 0);
			_c.set(Calendar.SECOND, 0);
			_c.set(Calendar.MILLISECOND, 0);
			long nTimeDiff = _c.getTimeInMillis();

			// Same wall-clock date in the device's default zone, so subtracting it from startTime
			// gives the local rather than UTC count of seconds.
			Calendar _l = Calendar.getInstance();
			_l.set(Calendar.YEAR, 1989);
			_l.set(Calendar.MONTH, 11);
			_l.set(Calendar.DATE, 31);
			_l.set(Calendar.HOUR_OF_DAY, 0);
			_l.set(Calendar.MINUTE, 0);
			_l.set(Calendar.SECOND, 0);
			_l.set(Calendar.MILLISECOND, 0);
			long nLocalTimeDiff = _l.getTimeInMillis();
			
			long nCurrentTime = System.currentTimeMillis();
			
			byte[] layout01 = fileIdLayout.encodeMetadata();
			
			outputFile.write(layout01);

			crc = Crc16.update(layout01, layout01.length, crc);

			ActionDispatcher pack01 = new ActionDispatcher(fileIdLayout);
			
			pack01.set(0, (byte)(bSummary ? 20 : 4));
			pack01.set(1, (short)68);
			
			// _2 stays 0 for a subType the chosen mode doesn't list; for example CC_Cycling with
			// subType 3 writes 0, while Summary with subType 3 writes 43.
			int _2 = 0;
			
			if (viewMode == ViewMode.Cycling)
			{
				_2 = 33;
			}
			else
			if (viewMode == ViewMode.CC_Cycling)
			{
				switch(stats.subType)
				{
					case 0:
						_2 = 34;
						break;
						
					case 1:
						_2 = 38;
						break;
						
					case 2:
						_2 = 40;
						break;
				}
			}
			else
			if (viewMode == ViewMode.Summary)
			{
				switch(stats.subType)
				{
					case 0:
						_2 = 30;
						break;
						
					case 1:
						_2 = 37;
						break;
						
					case 2:
						_2 = 39;
						break;
						
					case 3:
						_2 = 43;
						break;
				}
			}
				
			pack01.set(2, (short)(_2));
			pack01.set(3, 0x00);
			// The export moment, in whole seconds since the UTC epoch above.
			pack01.set(4, (int)((nCurrentTime - nTimeDiff) / 1000));

			byte[] buffer = pack01.encode();
			outputFile.write(buffer);

			crc = Crc16.update(buffer, buffer.length, crc);

			byte[] layout02 = activityLayout.encodeMetadata();
			outputFile.write(layout02);

			crc = Crc16.update(layout02, layout02.length, crc);

			byte[] layout03 = sessionLayout.encodeMetadata();
			outputFile.write(layout03);

			crc = Crc16.update(layout03, layout03.length, crc);

			byte[] layout04 = lapLayout.encodeMetadata();
			outputFile.write(layout04);

			crc = Crc16.update(layout04, layout04.length, crc);
			
			byte[] layout05 = null;
			
			if (!bSummary)
			{
				layout05 = recordLayout.encodeMetadata();
				outputFile.write(layout05);

				crc = Crc16.update(layout05, layout05.length, crc);
			}

			ActionDispatcher pack02 = new ActionDispatcher(activityLayout);
			
			// Positions 0 and 5 both encode startTime, once from the UTC epoch and once from the
			// local one.
			pack02.set(0, (int)((stats.startTime - nTimeDiff) / 1000));
			pack02.set(1, (short)1);
			pack02.set(2, (byte)0);
			pack02.set(3, (byte)26);
			pack02.set(4, (byte)1);
			pack02.set(5, (int)((stats.startTime - nLocalTimeDiff) / 1000));

			byte[] layout22 = pack02.encode();
			outputFile.write(layout22);

			crc = Crc16.update(layout22, layout22.length, crc);

			AccountQuery[] sessionFields = (AccountQuery[]) sessionLayout.buffer;

			ActionDispatcher pack03 = new ActionDispatcher(sessionLayout);
			
			pack03.set(0, (int)((stats.startTime - nTimeDiff) / 1000));
			pack03.set(1, (byte)8);
			pack03.set(2, (byte)1);
			pack03.set(3, (int)((stats.startTime - nTimeDiff) / 1000));
			pack03.set(4, (byte)2);
			// Position 5 holds the raw millisecond span between first and last sample, while
			// position 6 holds the appendix elapsed time.
			pack03.set(5, (int)(stats.endTime - stats.startTime));
			pack03.set(6, (int)stats.elapsed);
			pack03.set(7, (int)(stats.distance * 100));
			pack03.set(8, (short)stats.descent);
			pack03.set(9, (short)(stats.speedAverage * 1000));
			pack03.set(10, (short)(stats.speedMax * 1000));
			pack03.set(11, (byte)stats.heartRateAverage);
			pack03.set(12, (byte)stats.heartRateMax);
			pack03.set(13, (byte)stats.cadenceAverage);
			pack03.set(14, (byte)stats.cadenceMax);
			pack03.set(15, (short)stats.powerAverage);
			pack03.set(16, (short)stats.powerMax);
			pack03.set(17, (short)stats.ascent);
			pack03.set(18, (short)0);
			pack03.set(19, (short)Math.max(0, 1));
			// Altitude is offset by 500 and multiplied by 5: 120.5 becomes 3102. In Summary mode
			// both altitudes are 0, giving 2500.
			pack03.set(20, (short)((stats.maxAltitude + 500) * 5));
			// Positions 21 to 23 take the invalidValue of their declared CodeType instead of a
			// measurement.
			pack03.set(21, (byte)((CodeType)sessionFields[21].payload).invalidValue);
			pack03.set(22, (int)((CodeType)sessionFields[22].payload).invalidValue);
			pack03.set(23, (int)((CodeType)sessionFields[23].payload).invalidValue);
			pack03.set(24, (short)((stats.minAltitude + 500) * 5));

			byte[] layout23 = pack03.encode();
			outputFile.write(layout23);

			crc = Crc16.update(layout23, layout23.length, crc);

			// A single lap covering the whole trip: only the timestamps and positions 1 and 2 are
			// set, and every total is zero.
			ActionDispatcher pack04 = new ActionDispatcher(lapLayout);
			
			pack04.set(0, (int)((stats.startTime - nTimeDiff) / 1000));
			pack04.set(1, (byte)9);
			pack04.set(2, (byte)1);
			pack04.set(3, (int)((stats.startTime - nTimeDiff) / 1000));
			pack04.set(4, 0x00);
			pack04.set(5, 0x00);
			pack04.set(6, 0x00);
			pack04.set(7, (short)0x00);
			pack04.set(8, (short)0x00);
			pack04.set(9, (byte)0x00);
			pack04.set(10, (byte)0x00);
			pack04.set(11, (byte)0x00);
			pack04.set(12, (byte)0x00);
			pack04.set(13, (short)0x00);
			pack04.set(14, (short)0x00);
			pack04.set(15, (byte)0x00);

			byte[] layout24 = pack04.encode();
			outputFile.write(layout24);

			crc = Crc16.update(layout24, layout24.length, crc);

			outputFile.flush();

			// The trip file is read again because scanTrip closed its reader. The loop stops at
			// sampleCount or at the end of the file, whichever comes first.
			if (viewMode == ViewMode.Cycling || viewMode == ViewMode.CC_Cycling)
			{
				final File tripFile = new File(fileName);
				final int fileType = TripUtil.readFileType(tripFile);
				
				FileInputStream inputFile = new FileInputStream(tripFile);

				RecordReader reader = new RecordReader();
				reader.bufferedOutput = null;
				reader.flags = 0;
				reader.input = new BufferedInputStream(inputFile);
				reader.fileType = fileType;

				Location p = new Location("");
				Location c = new Location("");
				int i = 0;

				ActionDispatcher pack05 = new ActionDispatcher(recordLayout);
				
				stats.distance = 0;
				
				try
				{
				for (i = 0; i < stats.sampleCount; i++)
				{
					PacketSnapshot info = reader.next();

					if (info == null)
						break;

					if (i > 0)
					{
						c.setLatitude(info.latitude);
						c.setLongitude(info.longitude);
					}
					
					// Latitude and longitude in semicircles
					pack05.set(0, (int)((info.time + 500 - nTimeDiff) / 1000));
					// Degrees scaled by 2^31/180: latitude 45.0 gives 536870912.
					pack05.set(1, (int)(info.latitude * 0x80000000L / 180.0));
					pack05.set(2, (int)(info.longitude * 0x80000000L / 180.0));
					pack05.set(3, (short)((info.altitude + 500) * 5));
					pack05.set(4, (byte)info.heartRate);
					pack05.set(5, (byte)info.cadence);
					// Distance is written before adding this sample's distance, so the first
					// record carries 0 and each record holds the total up to the previous sample.
					pack05.set(6, (int)(stats.distance * 100));
					pack05.set(7, (short)(info.speed * 1000));
					pack05.set(8, (short)info.power);

					buffer = pack05.encode();
					outputFile.write(buffer);

					crc = Crc16.update(buffer, buffer.length, crc);

					outputFile.flush();
					
					stats.distance += (info.distance * delta);
					
					// Only when scaling is active does the cap apply, which keeps the last records
					// from passing the appendix distance.
					if (delta > 1 && distance > 0 && stats.distance > distance)
						stats.distance = distance;
											
					p.setLatitude(info.latitude);
					p.setLongitude(info.longitude);
				}

				}
				finally
				{
					reader.close();
					inputFile.close();
				}
			}
			
			// The final CRC is appended low byte first.
			outputFile.write(new byte[] { (byte)(crc & 0xFF), (byte)((crc >> 8) & 0xFF) });
			outputFile.flush();

			outputFile.close();

			binaryFile.close();
		}
		catch (IOException exception)
		{
			// An IOException ends the export without telling the caller; the bytes already flushed
			// stay in the file.
			return;
		}
	}
}
