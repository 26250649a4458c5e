/*
 * Turns recorded ride logs into an XML report, computes summary statistics for a ride, and loads
 * ride data into map and graph structures. convertRideFile makes one pass over the records through
 * RecordReader to build a ReportStats and pick a sampling interval, replaces most totals with the
 * Appendix values, then hands off to writeReport, which reopens the same file to stream one track
 * point per sample. exportSavedTrip deserializes a TripV3 and writes a report without samples.
 * loadRideData feeds a shared GraphPlaceholder, the samplers and the sinks, either through
 * parseFitRecords with a Handlers visitor or through computeRideStats with a LoggerServiceProxy,
 * and then copies the results into GraphData and TrackAnalysis.
 */
package app.trip;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.text.format.DateFormat;

import androidx.emoji2.text.o_2;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.misc.TrackXmlConverter;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Notice;
import com.fenmeno.cycling.type.ParcelableScaledArray;
import com.fenmeno.cycling.type.ParcelableScaledArrayPair;
import com.fenmeno.cycling.type.ParcelableUnitPacker;
import com.fenmeno.cycling.type.TripV3;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import app.broadcast.AndroidCompatHelper;
import app.cache.ChannelSeries;
import app.calendar.Crc16;
import app.calendar.DateViewFactory;
import app.core2.AdaptiveSampler;
import app.intent.Utils;
import app.record.RecordReader;
import app.sensor.PacketSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

public abstract class TripUtil {
	/**
	 * writeReport indexes this with title_index for the CC and CC_Cycling types, so the index must
	 * be 0 to 3 or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] deviceModels = { "CC-RD500B", "CC-PA500B", "CC-SC100B", "CC-PA400B" };
	/**
	 * Indexed by Lap.lapType when lap sources are written. Only index 0 gets a caption without the
	 * "A" suffix, because the caption adds "A" whenever lapType > 0.
	 */
	public static final String[] lapSourceNames = { "button", "GPS", "distance", "time" };
	
	// returns -1 when the field holds the all-ones "no value" marker
	public static long readField(byte[] buf, int start, int len, boolean isSigned) {
		// The marker is the largest positive value the field can hold. For len 2 unsigned it is (1
		// << 16) - 1 = 65535, and for len 2 signed it is (1 << 15) - 1 = 32767.
		long nullValue = (1L << (isSigned ? len * 8 - 1 : len * 8)) - 1;
		long value = AndroidCompatHelper.readLittleEndianLong(buf, start, len, isSigned);
		return (value != nullValue) ? value : -1;
	}
	
	// file type is stored in the top 4 bits of the first 2 bytes
	public static int readFileType(File file) {
		// Stays 0 when the file can't be opened or when fewer than two bytes are read, so 0 also
		// means "unknown".
		int type = 0;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (IOException e) {
			return type;
		}
		byte[] buf = new byte[2];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		try {
			// ByteBuffer reads big-endian, so the first byte is the high one. For bytes 0x3A, 0x10
			// the short is 0x3A10, and 0x3A10 >> 12 gives 3. getShort sign-extends, so the & 0xf
			// removes the copied sign bits: 0xF0xx shifts to -1 and masks to 15.
			if (inputStream.read(buf) == 2)
				type = (bb.getShort() >> 12) & 0xf;
		} catch (IOException e) {}
		try {
			inputStream.close();
		} catch (IOException e) {}
		return type;
	}
	
	/**
	 * Writes into packet, at offset, the SHA-256 of secret's UTF-8 bytes. Returns false, writing
	 * nothing, when secret is null or fewer than 32 bytes follow offset.
	 */
	public static boolean checkDigest(int offset, String secret, byte[] packet) {
		if (secret != null && packet.length >= offset + 32) {
			MessageDigest digest;
			try {
				// A SHA-256 digest is exactly 32 bytes, which matches both the length check above
				// and the copy length. If the algorithm is unavailable, the exception is swallowed
				// and the method returns false.
				digest = MessageDigest.getInstance("SHA-256");
				digest.update(secret.getBytes(Charset.forName("UTF-8")));
				System.arraycopy(digest.digest(), 0, packet, offset, 32);
				return true;
			} catch (NoSuchAlgorithmException e) {}
		}
		return false;
	}
	
	/**
	 * A single read call, which can return fewer than len bytes at end of stream. Callers compare
	 * the count with len and treat any shortfall as a failure. An IOException is turned into -1,
	 * the same value read returns at end of stream.
	 */
	public static int readBytes(BufferedInputStream fis, byte[] b, int len) {
		try {
			return fis.read(b, 0, len);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Walks a FIT-format stream: it checks the 14-byte header, then reads records until the byte
	 * budget from the header runs out. Each definition record is given to
	 * handler.onMesgDefinition, and each data record to handler.decodeField. Any malformed or
	 * short input makes it return silently, so the handler keeps whatever it received before that
	 * point.
	 */
	public static void parseFitRecords(BufferedInputStream fis, FitVisitor handler) {
		// Scratch buffer that is reused for the header (14 bytes), each record header (1 byte) and
		// each definition header (5 bytes).
		byte[] b = new byte[14];
		// Sixteen slots, because the local message type is the low 4 bits of the record header.
		FitDefinition[] definitions = new FitDefinition[16];
		int rem;
		// read file header
		if (readBytes(fis, b, 14) != 14)
			return;
		// ".FIT" signature
		if ((b[8] != '.') || (b[9] != 'F') || (b[10] != 'I') || (b[11] != 'T'))
			return;
		// header size
		if (b[0] != 14)
			return;
		// header CRC
		int crc = Crc16.update(b, 12, 0);
		// The value from Crc16.update is compared with the CRC stored little-endian in bytes 12
		// and 13. For example, b[12] = 0x34 and b[13] = 0x12 must match 0x1234.
		if (crc != ((b[13] & 0xff) << 8) + (b[12] & 0xff))
			return;
		// read total size of records
		int total_size = ((b[7] & 0xff) << 24) + ((b[6] & 0xff) << 16) + ((b[5] & 0xff) << 8) + (b[4] & 0xff);
		// read records
		while (total_size > 0) {
			// record header
			if (readBytes(fis, b, 1) != 1)
				return;
			// total_size counts down every byte consumed. The loop ends once it reaches zero or
			// below, so any bytes after the declared record area are never read.
			total_size--;
			// Bit 0x80 stops parsing, bit 0x40 marks a definition record, and bit 0x20
			// (definitions only) adds a developer field block.
			byte record_header = b[0];
			// unsupported header type
			if ((record_header & 0x80) != 0)
				return;
			int local_mesg_type = record_header & 0xf;
			// definition record?
			if ((record_header & 0x40) != 0) {
				// The five bytes are read as follows: b[1] must be zero, b[2..3] hold the global
				// number little-endian, and b[4] holds the field count. For example, b[2] = 0x14
				// and b[3] = 0x00 give 20.
				if (readBytes(fis, b, 5) != 5)
					return;
				total_size -= 5;
				// reserved
				if (b[1] != 0)
					return;
				// read global message number
				int global_message_number = ((b[3] & 0xff) << 8) + (b[2] & 0xff);
				// read field count
				int field_count = b[4] & 0xff;
				// Each field definition takes 3 bytes, and the second byte of each is that field's
				// size. The sizes are summed below.
				FitDefinition def = new FitDefinition((short)global_message_number, (byte)field_count);
				rem = field_count * 3;
				if (readBytes(fis, def.fieldDefs, rem) != rem)
					return;
				total_size -= rem;
				if ((record_header & 0x20) != 0) {
					// read developer field count
					if (readBytes(fis, b, 1) != 1)
						return;
					total_size--;
					int dev_message_field_count = b[0] & 0xff;
					def.devFieldDefs = new byte[dev_message_field_count * 3];
					rem = dev_message_field_count * 3;
					if (readBytes(fis, def.devFieldDefs, rem) != rem)
						return;
					total_size -= rem;
				}
				// compute data record length
				int len = 0;
				// The data record length is the sum of all field sizes, developer fields included.
				// For example, fields of sizes 4, 2 and 1 give count 7.
				for (int i = 0; i < def.fieldDefs.length; i += 3)
					len += (def.fieldDefs[i + 1] & 0xff); 
				if (def.devFieldDefs != null) {
					for (int i = 0; i < def.devFieldDefs.length; i += 3)
						len += (def.devFieldDefs[i + 1] & 0xff); 
				}
				def.count = len;
				// A later definition for the same local type replaces the earlier one, so data
				// records that follow use the newest layout.
				definitions[local_mesg_type] = def;
				handler.onMesgDefinition(def);
			}
			else {
				// data record
				FitDefinition def = definitions[local_mesg_type];
				// A data record whose local type has no definition yet ends parsing.
				if (def == null)
					return;
				int len = def.count;
				try {
					// The handler must consume exactly def.count bytes. Otherwise the stream is out
					// of step, so parsing stops.
					if (handler.decodeField(local_mesg_type, def, fis) != len)
						return;
				} catch (IOException e) {
					return;
				}
				total_size -= len;
			}
		}
	}
	
	/**
	 * Returns the number of records counted with a positive time step, or 0 if the file can't be
	 * opened. laps, fout and the appendix go straight to writeReport. finfo, if given, becomes the
	 * reader's output.
	 */
	public static int convertRideFile(String filePath, ArrayList laps, FileOutputStream fout, FileOutputStream finfo, TrackXmlConverter.Type deviceType, Appendix appendix) {
		File inputFile = new File(filePath);
		// get file type
		int fileType = readFileType(inputFile);
		// open input file
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(inputFile);
		} catch (IOException e1) {
			return 0;
		}
		// create reader
		RecordReader reader = new RecordReader();
		// The reader's fields must be set before the first next() call. bufferedOutput stays null
		// when finfo is null.
		reader.input = null;
		reader.bufferedOutput = null;
		reader.flags = 0;
		reader.fileType = fileType;
		reader.input = new BufferedInputStream(inputStream);
		reader.output = finfo;
		if (finfo != null)
			reader.bufferedOutput = new BufferedOutputStream(finfo);
		
		Location loc1 = new Location("");
		Location loc2 = new Location("");
		ReportStats report = new ReportStats();
		float total_speed = 0;
		int cnt = 0;
		int sample_rate_1 = 0;
		int sample_rate_2 = 0;
		int sample_rate_5 = 0;
		double ele0 = 0;
		// The seed of -99 lets any real slope become the maximum. If there are no records,
		// writeReport prints it as (int)(-98.5), which is -98.
		report.maxIncline = -99;
		// A time0 of zero means "no previous record", which gives the first record of a cycling
		// type a 1-second step.
		long time0 = 0;
		PacketSnapshot snapshot;
		while ((snapshot = reader.next()) != null) {
			reader.fill(null, 0);
			// Comparisons with the previous record start from the second record. Ascent sums only
			// rises, and only when both altitudes are nonzero. For example, 100, 104, 102 adds 4.
			if (report.recordCount > 0) {
				if (isNonZeroCoord(snapshot.latitude, snapshot.longitude) && isNonZeroCoord(loc1.getLatitude(), loc1.getLongitude())) {
					loc2.setLatitude(snapshot.latitude);
					loc2.setLongitude(snapshot.longitude);
				}
				if (snapshot.altitude != 0 && ele0 != 0) {
					double d = snapshot.altitude - ele0;
					if (d > 0)
						report.ascent += d;
				}
			}
			// The distance summed here survives as distanceBase. The maxima are overwritten by the
			// appendix below, except maxIncline.
			report.distance += snapshot.distance;
			report.maxSpeed = Math.max(report.maxSpeed, snapshot.speed);
			report.maxCadence = Math.max(report.maxCadence, snapshot.cadence);
			report.maxHeartRate = Math.max(report.maxHeartRate, snapshot.heartRate);
			report.maxPower = Math.max(report.maxPower, snapshot.power);
			report.maxIncline = Math.max(report.maxIncline, snapshot.slope);
			// total_speed accumulates slope, only over records with positive speed, and becomes
			// averageIncline below. If no record has positive speed, the division there is 0/0 and
			// gives NaN.
			if (snapshot.speed > 0) {
				total_speed += snapshot.slope;
				cnt++;
			}
			if (report.recordCount == 0)
				report.startTime = snapshot.time;
			report.endTime = snapshot.time;
			long dt = 1;
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling) {
				// Both times are rounded to whole seconds before subtracting. For example, time0
				// 10,400 ms and time 12,600 ms round to 10,000 and 13,000, so dt is 3. Other
				// device types always use a step of 1.
				dt = time0 > 0 ? ((((snapshot.time + 500) / 1000) * 1000) - ((((time0 + 500) / 1000) * 1000))) : 1000;
				dt /= 1000;
			}
			// A record whose rounded time equals or precedes the previous one is left out of
			// recordCount. writeReport applies the same rule, so its point count lines up.
			if (dt > 0) {
				// Any integer % 1 is 0, so sampleCount always ends equal to recordCount.
				if (report.recordCount % 1 == 0)
					report.sampleCount++;
				report.recordCount++;
				// Tally of 1-, 2- and 5-second steps, used below to choose the sample interval.
				// Any other step is not counted.
				switch ((int)dt) {
				case 1:
					sample_rate_1++;
					break;
				case 2:
					sample_rate_2++;
					break;
				case 5:
					sample_rate_5++;
					break;
				}
			}
			// The previous-record state advances for every record, including those skipped for dt
			// <= 0.
			loc1.setLatitude(snapshot.latitude);
			loc1.setLongitude(snapshot.longitude);
			ele0 = snapshot.altitude;
			time0 = snapshot.time;
		}
		reader.flush();
		reader.close();
		try {
			inputStream.close();
		} catch (Exception e1) {}
		// write report
		report.distanceBase = report.distance;
		report.title = appendix.name;
		report.rideTime = appendix.elapsedTime;
		report.distance = appendix.distance;
		report.maxSpeed = appendix.speedMax;
		report.averageSpeed = appendix.speedAvr;
		report.maxCadence = appendix.cadenceMax;
		report.averageCadence = appendix.cadenceAvr;
		report.maxHeartRate = appendix.heartRateMax;
		report.averageHeartRate = appendix.heartRateAvr;
		report.maxPower = appendix.powerMax;
		report.averagePower = appendix.powerAvr;
		report.ascent = appendix.altitude;
		report.calorie = appendix.calorie;
		// The masks keep the low 16 bits as an unsigned value.
		report.chainring = appendix.di2ChainRingsPattern & 0xffff;
		report.sprocket = appendix.di2SprocketsPattern & 0xffff;
		report.gearShiftCount = appendix.di2GearShiftCount;
		// 0xff marks "no majority gear" when no shift was recorded.
		report.mostUsedFront = (appendix.di2GearShiftCount == 0) ? 0xff : (appendix.di2MajorityFdGear & 0xff);
		report.mostUsedRear = (appendix.di2GearShiftCount == 0) ? 0xff : (appendix.di2MajorityRdGear & 0xff);
		report.averageIncline = total_speed / cnt;
		// The most frequent step wins. Ties go to 1 over 2, 2 over 5, and 1 over 5. For example,
		// counts 10, 30, 30 give 2, and counts 0, 0, 0 give 1.
		if (sample_rate_1 < sample_rate_2) {
			if (sample_rate_2 >= sample_rate_5)
				report.sampleInterval = 2;
			else
				report.sampleInterval = 5;
		}
		else if (sample_rate_1 >= sample_rate_5)
			report.sampleInterval = 1;
		else
			report.sampleInterval = 5;
		// writeReport reopens filePath to stream the samples, so the file must still exist at this
		// point.
		writeReport(filePath, laps, fout, deviceType, appendix.productIndex, report);
		// return record count
		return report.recordCount;
	}
	
	/**
	 * One pass over fin. If proxy is given, it receives track points, graph samples and gear
	 * changes. If trip is given, it receives the totals. fin is closed at the end. loadRideData
	 * passes a null trip.
	 */
	public static void computeRideStats(FileInputStream fin, int fileType, TripV3 trip, LoggerServiceProxy proxy) {
		// create reader
		RecordReader reader = new RecordReader();
		reader.input = null;
		reader.bufferedOutput = null;
		reader.flags = 0;
		reader.fileType = fileType;
		reader.input = new BufferedInputStream(fin);
		
		Location loc1 = new Location("");
		Location loc2 = new Location("");
		float distance = 0;
		long start_millis = 0;
		long stop_millis = 0;
		float max_speed = 0;
		float total_speed = 0;
		float max_cadence = 0;
		float total_cadence = 0;
		float max_heart_rate = 0;
		float total_heart_rate = 0;
		float max_power = 0;
		float total_power = 0;
		double ascend = 0;
		double ele0 = 0;
		
		// compute trip stats
		PacketSnapshot snapshot;
		int cnt = 0;
		while ((snapshot = reader.next()) != null) {
			// Ascent uses the same rule as convertRideFile: it adds positive altitude steps, and
			// only between nonzero altitudes.
			if (cnt > 0) {
				if (isNonZeroCoord(snapshot.latitude, snapshot.longitude) && isNonZeroCoord(loc1.getLatitude(), loc1.getLongitude())) {
					// calculate distance
					loc2.setLatitude(snapshot.latitude);
					loc2.setLongitude(snapshot.longitude);
					loc1.distanceTo(loc2);
				}
				if (snapshot.altitude != 0 && ele0 != 0) {
					double d = snapshot.altitude - ele0;
					if (d > 0)
						ascend += d;
				}
			}
			
			if (proxy != null) {
				// feed track, graph series and gear changes
				int flags = reader.flags & 0xfff;
				GraphPlaceholder info = proxy.info;
				// A point at (0,0) is left out of the polyline, the start and end points, and the
				// bounds.
				if (snapshot.latitude != 0.0 || snapshot.longitude != 0.0) {
					LatLng lng = new LatLng(snapshot.latitude, snapshot.longitude);
					proxy.polyline.add(lng);
					// The start is taken at the first point, while minLat still holds the
					// Float.MAX_VALUE that loadRideData seeds it with.
					if (info.minLat == Float.MAX_VALUE) {
						info.startLat = (float)snapshot.latitude;
						info.startLon = (float)snapshot.longitude;
					}
					info.endLat = (float)snapshot.latitude;
					info.endLon = (float)snapshot.longitude;
					info.minLat = Math.min(info.minLat, (float)snapshot.latitude);
					info.minLon = Math.min(info.minLon, (float)snapshot.longitude);
					info.maxLat = Math.max(info.maxLat, (float)snapshot.latitude);
					info.maxLon = Math.max(info.maxLon, (float)snapshot.longitude);
				}
				// Zero altitude is left out of the minimum but not out of the maximum.
				if (snapshot.altitude != 0.0)
					info.minAltitude = Math.min(info.minAltitude, (float)snapshot.altitude);
				info.maxAltitude = Math.max(info.maxAltitude, (float)snapshot.altitude);
				info.maxSpeed = Math.max(info.maxSpeed, snapshot.speed);
				info.maxHeartRate = Math.max(info.maxHeartRate, snapshot.heartRate);
				info.maxCadence = Math.max(info.maxCadence, snapshot.cadence);
				info.maxPower = Math.max(info.maxPower, snapshot.power);
				proxy.altitudeSampler.sample(distance, (float)snapshot.altitude, proxy.altitudeSink);
				proxy.speedSampler.sample(distance, snapshot.speed, proxy.speedSeries);
				proxy.heartRateSampler.sample(distance, snapshot.heartRate, proxy.heartRateSink);
				proxy.cadenceSampler.sample(distance, snapshot.cadence, proxy.cadenceSink);
				proxy.powerSampler.sample(distance, snapshot.power, proxy.powerSink);
				RecordReader recorder = proxy.recorder;
				if (recorder != null)
					recorder.fill(snapshot, flags);
				byte front = snapshot.frontGear;
				// loadRideData seeds the last gears with -1, so the first record adds a Gear
				// unless both its gears are -1. After that, a Gear is added only when either
				// position changes.
				if (info.lastGearFront != front || info.lastGearRear != snapshot.rearGear) {
					Gear gear = new Gear();
					gear.distance = distance;
					// When all low 16 bits of gearSentinel are set, the front gear is stored as 0
					// in the Gear entry. lastGearFront still tracks the raw value.
					if ((proxy.gearSentinel & 0xffff) == 65535)
						front = 0;
					gear.front = front;
					gear.rear = snapshot.rearGear;
					proxy.gears.add(gear);
				}
				info.lastGearFront = snapshot.frontGear;
				info.lastGearRear = snapshot.rearGear;
				info.pointCount++;
				if (LoopControl.Continue == LoopControl.Break)
					proxy = null;
			}
			
			distance += snapshot.distance;
			max_speed = Math.max(max_speed, snapshot.speed);
			max_cadence = Math.max(max_cadence, snapshot.cadence);
			max_heart_rate = Math.max(max_heart_rate, snapshot.heartRate);
			max_power = Math.max(max_power, snapshot.power);
			
			// These averages divide by every record, zero readings included.
			total_speed += snapshot.speed;
			total_cadence += (float)snapshot.cadence;
			total_heart_rate += (float)snapshot.heartRate;
			total_power += (float)snapshot.power;
			
			if (cnt == 0)
				start_millis = snapshot.time;
			stop_millis = snapshot.time;
			cnt++;
			loc1.setLatitude(snapshot.latitude);
			loc1.setLongitude(snapshot.longitude);
			ele0 = snapshot.altitude;
		}
		reader.close();
		
		try {
			fin.close();
		} catch (Exception e1) {}

		// With no records count is 0. The float averages then become 0/0 = NaN, and the int
		// averages become (int)NaN = 0.
		if (trip != null) {
			// update track info and report
			trip.mStartTime = start_millis;
			trip.mEndTime = stop_millis;
			trip.mDistance = distance;
			trip.mAltitude = (float)ascend;
			trip.mSpeedMax = max_speed;
			float count = cnt;
			trip.mSpeedAvr = total_speed / count;
			trip.mCadenceMax = (int)max_cadence;
			trip.mCadenceAvr = (int)(total_cadence / count);
			trip.mHeartRateMax = (int)max_heart_rate;
			trip.mHeartRateAvr = (int)(total_heart_rate / count);
			trip.mPowerMax = (int)max_power;
			trip.mPowerAvr = (int)(total_power / count);
		}
	}

	/**
	 * False only for the exact point (0,0). For example, (0, 12.5) counts as a coordinate.
	 */
	public static boolean isNonZeroCoord(double lat, double lon) {
		return lat != 0 || lon != 0;
	}

	/**
	 * Bytes 2 to 7 hold second, minute, hour, day, month and year, where the year is an offset
	 * from 2000 and the month is 1-based. Fields not set here, such as milliseconds and the time
	 * zone, keep whatever cal already held.
	 */
	public static long decodeDateTime(byte[] packet, Calendar cal) {
		int year = packet[7] & 0xff;
		int month = packet[6] & 0xff;
		int day = packet[5] & 0xff;
		int hour = packet[4] & 0xff;
		int minute = packet[3] & 0xff;
		int second = packet[2] & 0xff;
		cal.set(Calendar.YEAR, 2000 + year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Month through second are zero-padded to two digits. For example, 9 gives "09". %4d pads a
	 * year below 1000 with spaces, not zeros.
	 */
	public static String formatTimestamp(int year, int month, int day, int hour, int minute, int second) {
		return String.format(Locale.US, "%4d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
	}

	/**
	 * Calendar months are 0-based, hence the + 1. A suffix of 0 is replaced by '1' or '0'
	 * depending on displayMilliSeconds, and any other suffix is appended as given. With a
	 * four-digit year the result is 15 characters.
	 */
	public static String formatTimestampWithSuffix(Calendar calendar, long millis, char suffix, boolean displayMilliSeconds) {
		calendar.setTimeInMillis(millis);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(formatTimestamp(year, month + 1, day, hour, minute, second));
		if (suffix == 0)
			suffix = displayMilliSeconds ? '1' : '0';
		sb.append(suffix);
		return sb.toString();
	}
	
	/**
	 * Rounds to the nearest second. Hours do not wrap at 24. For example, 3,725,600 ms becomes
	 * 3726 s, which gives "1:02:06.000".
	 */
	public static String formatDuration(long ride_time) {
		ride_time = (ride_time + 500) / 1000;
		long sec = ride_time % 60;
		long min = (ride_time / 60) % 60;
		long hour = ride_time / 3600;
		return String.format(Locale.US, "%d:%02d:%02d.000", hour, min, sec);
	}
	
	/**
	 * The time is rounded to the nearest whole second before formatting, so milliseconds never
	 * appear. Callers append ".000" where they need it.
	 */
	public static String formatIsoTime(long time) {
		long t = (time + 500) / 1000;
		return DateFormat.format("yyyy-MM-ddTkk:mm:ss", t * 1000).toString();
	}
	
	/**
	 * 6 to 11 maps to morning, 12 to 17 to afternoon, 18 to 23 to evening, and 0 to 5 to night.
	 * Any other hour gives an empty string.
	 */
	public static String getRideTimeLabel(Context context, int hour) {
		if (hour >= 6 && hour < 12)
			return context.getString(R.string.morning_ride);
		else if (hour >= 12 && hour < 18)
			return context.getString(R.string.afternoon_ride);
		else if (hour >= 18 && hour < 24)
			return context.getString(R.string.evening_ride);
		else if (hour >= 0 && hour < 6)
			return context.getString(R.string.night_ride);
		else
			return "";
	}
	
	/**
	 * The buffer must be a float[]. It is copied with arraycopy, so later writes to series do not
	 * reach the array. The other fields are copied as they stand.
	 */
	public static ParcelableScaledArray toScaledArray(DateViewFactory series) {
		ParcelableScaledArray array = new ParcelableScaledArray();
		float[] values = (float[]) series.buffer;
		array.values = new float[values.length];
		System.arraycopy(values, 0, array.values, 0, values.length);
		array.minIndex = series.blockSize;
		array.maxIndex = series.filled;
		array.length = series.pendingCount;
		return array;
	}
	
	public static ParcelableUnitPacker toUnitPacker(AdaptiveSampler sampler) {
		ParcelableUnitPacker packer = new ParcelableUnitPacker();
		packer.factor = sampler.step;
		packer.unitType = sampler.segment;
		packer.offset = sampler.lastX;
		packer.minValue = sampler.lastY;
		packer.maxValue = sampler.area;
		return packer;
	}
	
	/**
	 * DataOutputStream.writeBytes writes only the low byte of each char, so this suits ASCII text
	 * only. The title goes through writeUtf8Line for that reason.
	 */
	public static void writeLine(String line, int indent, DataOutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++)
			sb.append(" ");
		sb.append(line);
		sb.append("\n");
		out.writeBytes(sb.toString());
	}

	/**
	 * Same layout as writeLine, but into a StringBuilder. writeReport later writes the builder
	 * with writeBytes, so the same one-byte-per-char rule applies.
	 */
	public static void appendIndented(int indent, String line, StringBuilder sb) {
		for (int i = 0; i < indent; i++)
			sb.append(" ");
		sb.append(line);
		sb.append("\n");
	}

	/**
	 * Fixed indent of six spaces, encoded as UTF-8, so non-ASCII characters in the line keep all
	 * their bytes.
	 */
	public static void writeUtf8Line(String line, DataOutputStream out) throws IOException {
		byte[] utf8;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sb.append(" ");
		sb.append(line);
		sb.append("\n");
		utf8 = sb.toString().getBytes("UTF-8");
		out.write(utf8);
	}
	
	/**
	 * Writes four lines at indents 8, 10, 10 and 8, which is the nesting used inside each lapdata
	 * element.
	 */
	public static void writeAverageMaximum(String label, String avr, String max, DataOutputStream out) throws IOException {
		writeLine("<" + label + ">", 8, out);
		writeLine("<average>" + avr + "</average>", 10, out);
		writeLine("<maximum>" + max + "</maximum>", 10, out);
		writeLine("</" + label + ">", 8, out);
	}
	
	/**
	 * Returns an empty map when the notices directory is missing, because list() then gives null.
	 * Keys are file names, and the LinkedHashMap keeps the order in which entries were added.
	 */
	public static LinkedHashMap loadNotices(Context context) {
		File path = context.getFilesDir();
		File trip_path = new File(Utils.appendFilePath(path, new StringBuilder(), "/notices"));
		FileTypeFilter filter = new FileTypeFilter(0);
		LinkedHashMap map = new LinkedHashMap();
		String files[] = trip_path.list(filter);
		if (files != null) {
			// Reverse lexicographic order, so "b.ntc" comes before "a.ntc". The map keeps this
			// order.
			Arrays.sort(files, Collections.reverseOrder());
			for (String filename : files) {
				File file = new File(trip_path, filename);
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				// If opening fails, the trace is printed and ois stays null, so the file is
				// skipped.
				try {
					fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Notice notice = null;
				try {
					if (ois != null)
						notice = (Notice)ois.readObject();
				} catch (IOException e) {
				} catch (ClassNotFoundException e) {
				}
				try {
					if (ois != null)
						ois.close();
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (notice != null)
					map.put(filename, notice);
			}
		}
		return map;
	}

	/**
	 * Creates the trips directory if needed and writes the object to filename + ".trp", replacing
	 * any existing file. Failures are only printed, and the caller gets no result.
	 */
	public static void saveTrip(ContextWrapper context, TripV3 trip, String filename) {
		File path = context.getFilesDir();
		File trip_path = new File(Utils.appendFilePath(path, new StringBuilder(), "/trips"));
		if (!trip_path.exists()) {
			trip_path.mkdirs();
		}
		File tripFile = new File(trip_path, filename + ".trp");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(tripFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(trip);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (oos != null) {
			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any failure to open or deserialize returns without writing to fout. On success, a CC-type
	 * report with no samples is written, which writeReport then closes.
	 */
	public static void exportSavedTrip(String filePath, FileOutputStream fout, int title_index) {
		File inputFile = new File(filePath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(inputFile);
		} catch (IOException e) {
			return;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
		} catch (IOException e) {
			AndroidCompatHelper.closeQuietly(fis);
			return;
		}
		TripV3 trip = null;
		try {
			trip = (TripV3)ois.readObject();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ois.close();
			fis.close();
		} catch (Exception e1) {}
		if (trip != null) {
			ReportStats report = new ReportStats();
			report.title = trip.mName;
			report.rideTime = trip.mElapsedTime;
			report.distance = trip.mDistance;
			// endTime 0 and TrackXmlConverter.Type.CC mean no endtime and no samples are written. Negative
			// values are clamped to 0.
			report.recordCount = 1;
			report.startTime = trip.mStartTime;
			report.endTime = 0;
			report.averageSpeed = Math.max(trip.mSpeedAvr, 0.0f);
			report.maxSpeed = Math.max(trip.mSpeedMax, 0.0f);
			report.averageCadence = Math.max(trip.mCadenceAvr, 0);
			report.maxCadence = Math.max(trip.mCadenceMax, 0);
			report.averageHeartRate = Math.max(trip.mHeartRateAvr, 0);
			report.maxHeartRate = Math.max(trip.mHeartRateMax, 0);
			report.averagePower = Math.max(trip.mPowerAvr, 0);
			report.maxPower = Math.max(trip.mPowerMax, 0);
			report.distanceBase = trip.mDistance;
			writeReport(null, null, fout, TrackXmlConverter.Type.CC, title_index, report);
		}
	}

	/**
	 * Writes the XML report to fout, closing it when done. For every type except CC, the laps are
	 * listed and inputFile is reopened to emit one track point per sample. On IOException, fout is
	 * closed quietly.
	 */
	public static void writeReport(String inputFile, ArrayList laps, FileOutputStream fout, TrackXmlConverter.Type deviceType, int title_index, ReportStats report) {
		String[] lapTypeNames = lapSourceNames;
		Objects.toString(deviceType);
		// Scaling is chosen when the appendix distance lies closer to base times the interval than
		// to base itself. For example, with interval 2, distance 10,000 and base 5,000, |10,000 -
		// 5,000| > |5,000 - 5,000|, so every record distance is doubled.
		float distance_scale = (report.sampleInterval > 1 && Math.abs(report.distance - report.distanceBase) > Math.abs(report.distance / report.sampleInterval - report.distanceBase)) ? (float)report.sampleInterval : 1.0f;
		float max_distance = 0;
		// The last lap's speedMax becomes the cap on the scaled cumulative distance used below.
		if (laps != null && laps.size() > 0) {
			Lap lap = (Lap) laps.get(laps.size() - 1);
			if (lap != null) {
				max_distance = lap.speedMax;
			}
		}
		BufferedOutputStream bout = new BufferedOutputStream(fout);
		DataOutputStream out = new DataOutputStream(bout);
		Location loc1 = new Location("");
		Location loc2 = new Location("");
		try {
			// report
			writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", 0, out);
			writeLine("<report xmlns=\"http://www.fenmeno.com/schema/apps/ccdata/1\">", 0, out);
			
			// status
			writeLine("<status>", 2, out);
			// The Cycling type gets no product element. GL50 gets a fixed model name, CC and
			// CC_Cycling look up deviceModels, and any other type writes an empty product.
			if (deviceType != TrackXmlConverter.Type.Cycling) {
				String model = "";
				if (deviceType == TrackXmlConverter.Type.GL50)
					model = "CC-GL50";
				else if (deviceType == TrackXmlConverter.Type.CC || deviceType == TrackXmlConverter.Type.CC_Cycling)
					model = deviceModels[title_index];
				writeLine("<product>" + model + "</product>", 4, out);
			}
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling)
				writeLine("<phone>FENMENO Cycling</phone>", 4, out);
			if (deviceType == TrackXmlConverter.Type.GL50)
				writeLine("<time zone=\"LON\" dst=\"off\"/>", 4, out);
			writeLine("</status>", 2, out);
			
			// Locale.US keeps '.' as the decimal separator in every %f, whatever the device
			// locale.
			Locale locale = Locale.US;
			// file
			writeLine("<file no=\"0\">", 2, out);
			// metadata
			writeLine("<metadata>", 4, out);
			
			// title
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling || deviceType == TrackXmlConverter.Type.CC)
				writeUtf8Line("<title>" + AndroidCompatHelper.escapeXml(report.title) + "</title>", out);
			
			writeLine("<starttime>" + formatIsoTime(report.startTime) + ".000" + "</starttime>", 6, out);
			// The CC type has no endtime element. exportSavedTrip relies on this by leaving
			// endTime at 0.
			if (deviceType != TrackXmlConverter.Type.CC)
				writeLine("<endtime>" + formatIsoTime(report.endTime) + ".000" + "</endtime>", 6, out);
			writeLine("<ridetime>" + formatDuration(report.rideTime) + "</ridetime>", 6, out);
			// distance
			writeLine(String.format(locale, "<%s>%f</%s>", "distance", report.distance / 1000.0f, "distance"), 6, out);
			writeLine("<unit length=\"kilometer\"/>", 6, out);
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling) {
				writeLine(String.format(locale, "<%s>%f</%s>", "calorie", report.calorie, "calorie"), 6, out);
			}
			// speed
			writeLine("<speed>", 6, out);
			// Speeds are multiplied by 3600 / 1000. For example, 5.0 is written as 18.000000.
			writeLine(String.format(locale, "<%s>%f</%s>", "average", (report.averageSpeed * 3600.0f) / 1000.0f, "average"), 8, out);
			writeLine(String.format(locale, "<%s>%f</%s>", "maximum", (report.maxSpeed * 3600.0f) / 1000.0f, "maximum"), 8, out);
			writeLine("</speed>", 6, out);
			// cadence
			writeLine("<cadence>", 6, out);
			// Averages are rounded half up by adding 0.5 before the int cast, while maxima are
			// truncated. For example, an average of 85.6 is written as 86.
			writeLine("<average>" + (int)(report.averageCadence + 0.5f) + "</average>", 8, out);
			writeLine("<maximum>" + (int)report.maxCadence + "</maximum>", 8, out);
			writeLine("</cadence>", 6, out);
			// heartrate
			writeLine("<heartrate>", 6, out);
			writeLine("<average>" + (int)(report.averageHeartRate + 0.5f) + "</average>", 8, out);
			writeLine("<maximum>" + (int)report.maxHeartRate + "</maximum>", 8, out);
			writeLine("</heartrate>", 6, out);
			// power
			writeLine("<power>", 6, out);
			writeLine("<average>" + (int)(report.averagePower + 0.5f) + "</average>", 8, out);
			writeLine("<maximum>" + (int)report.maxPower + "</maximum>", 8, out);
			writeLine("</power>", 6, out);
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling) {
				writeLine("<altitude>", 6, out);
				writeLine(String.format(locale, "<%s>%f</%s>", "ascend", report.ascent, "ascend"), 8, out);
				// The minimum and maximum altitude are always written as 0.
				writeLine(String.format(locale, "<%s>%f</%s>", "minimum", 0.0f, "minimum"), 8, out);
				writeLine(String.format(locale, "<%s>%f</%s>", "maximum", 0.0f, "maximum"), 8, out);
				writeLine("</altitude>", 6, out);
				writeLine("<incline>", 6, out);
				writeLine("<average>" + (int)(report.averageIncline + 0.5f) + "</average>", 8, out);
				writeLine("<maximum>" + (int)(report.maxIncline + 0.5f) + "</maximum>", 8, out);
				writeLine("</incline>", 6, out);
			}
			
			writeLine("<samplecount>" + report.sampleCount + "</samplecount>", 6, out);
			if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling) {
				writeLine("<lapcount>" + (laps != null ? laps.size() : 0) + "</lapcount>", 6, out);
				// gear
				writeLine("<gearpattern>", 6, out);
				writeLine("<chainring>" + (report.chainring) + "</chainring>", 8, out);
				writeLine("<sprocket>" + (report.sprocket) + "</sprocket>", 8, out);
				writeLine("</gearpattern>", 6, out);
				writeLine("<gearshift>", 6, out);
				writeLine("<count>" + (report.gearShiftCount) + "</count>", 8, out);
				writeLine("<mostusedfd>" + (report.mostUsedFront) + "</mostusedfd>", 8, out);
				writeLine("<mostusedrd>" + (report.mostUsedRear) + "</mostusedrd>", 8, out);
				writeLine("</gearshift>", 6, out);
			}
			writeLine("</metadata>", 4, out);
			
			// Laps and samples are written for every type except CC.
			if (deviceType != TrackXmlConverter.Type.CC) {
				// lap
				if (laps != null && laps.size() > 0) {
					writeLine("<lap>", 4, out);
					writeLine("<unit length=\"kilometer\"/>", 6, out);
					writeLine("<count>" + laps.size() + "</count>", 6, out);
					Lap lap;
					for (Iterator i = laps.iterator(); i.hasNext();) {
						lap = (Lap) i.next();
						
						writeLine("<" + "lapdata" + ">", 6, out);
						// lapType must be 0 to 3 to index lapSourceNames.
						writeLine("<source>" + lapTypeNames[lap.lapType] + "</source>", 8, out);
						// For example, lapNumber 3 with lapType 0 gives "3", and with lapType 2
						// gives "3A".
						writeLine("<caption>" + (lap.lapNumber + ((lap.lapType > 0) ? "A" : "")) + "</caption>", 8, out);
						// startPosition values are written as the averages and endPosition values
						// as the maxima. Only the speed is scaled, by 3.6.
						writeAverageMaximum("speed", String.valueOf(lap.startPosition.coordA * 3600.0f / 1000.0f), String.valueOf(lap.endPosition.coordA * 3600.0f / 1000.0f), out);
						writeAverageMaximum("cadence", String.valueOf((int)lap.startPosition.coordB), String.valueOf((int)lap.endPosition.coordB), out);
						writeAverageMaximum("heartrate", String.valueOf((int)lap.startPosition.coordC), String.valueOf((int)lap.endPosition.coordC), out);
						writeAverageMaximum("power", String.valueOf((int)lap.startPosition.coordD), String.valueOf((int)lap.endPosition.coordD), out);
						writeAverageMaximum("slope", String.valueOf((int)lap.startPosition.coordE), String.valueOf((int)lap.endPosition.coordE), out);
						// Milliseconds become seconds. For example, 65,432 is written as
						// 65.432000.
						writeLine(String.format(locale, "<%s>%f</%s>", "laptime", lap.startTime / 1000.0, "laptime"), 8, out);
						writeLine(String.format(locale, "<%s>%f</%s>", "splittime", lap.endTime / 1000.0, "splittime"), 8, out);
						writeLine(String.format(locale, "<%s>%f</%s>", "distance", lap.speedAverage / 1000.0f, "distance"), 8, out);
						writeLine("</" + "lapdata" + ">", 6, out);
					}
					
					writeLine("</" + "lap" + ">", 4, out);
				}
				
				// sample
				writeLine("<" + "sample" + ">", 4, out);
				writeLine("<" + "trk" + ">", 6, out);
				writeLine("<" + "trkseg" + ">", 8, out);
				// The header is flushed before the input is opened. If the open fails, the method
				// returns here, so the output ends after <trkseg>.
				out.flush();
				
				// open input file
				int fileType = readFileType(new File(inputFile));
				FileInputStream inputStream;
				try {
					inputStream = new FileInputStream(inputFile);
				} catch (IOException e1) {
					return;
				}
				RecordReader reader = new RecordReader();
				reader.input = null;
				reader.bufferedOutput = null;
				reader.flags = 0;
				reader.fileType = fileType;
				reader.input = new BufferedInputStream(inputStream);
				// write records
				PacketSnapshot snapshot;
				int lap_index = 0;
				for (Iterator i = laps.iterator(); i.hasNext();) {
					Lap lap = (Lap) i.next();
					int records = lap.lapNumber;
				}
				// report.distance is reset and reused as the running cumulative distance of the
				// written points.
				report.distance = 0;
				int cnt = 0;
				StringBuilder sb = new StringBuilder();
				long dt;
				float delta_distance = 0;
				long time0 = 0;
				// NaN never compares equal, so the first point can never count as a repeat of the
				// previous position.
				double lat0 = Double.NaN, lon0 = Double.NaN;
				// Stops after recordCount written points. cnt grows only when dt > 0, matching how
				// convertRideFile counted.
				while (cnt < report.recordCount && (snapshot = reader.next()) != null) {
					// trkpt
					int tag = reader.flags;
					if (cnt % 1 != 0)
						continue;
					// Non-cycling types always use sampleInterval. Cycling types also use it for
					// their first point, because time0 is still 0 then.
					dt = report.sampleInterval;
					if ((deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling) && time0 > 0) {
						dt = snapshot.time;
						dt = ((((dt + 500) / 1000) * 1000) - ((((time0 + 500) / 1000) * 1000)));
						dt /= 1000;
					}
					// Distance from records skipped for dt <= 0 is carried to the next written
					// point. For example, with scale 2, distances 3 (dt 0) and then 4 (dt 1) add
					// 14.
					delta_distance += distance_scale * snapshot.distance;
					float prev_distance = report.distance;
					if (dt > 0) {
						// update distance
						report.distance = prev_distance + delta_distance;
						// When scaling is on, the cumulative distance is capped at the last lap's
						// distance so far (speedMax).
						if (distance_scale > 1.0f && max_distance > 0 && report.distance > max_distance)
							report.distance = max_distance;
						delta_distance = 0;
					}
					float distance = report.distance;
					if (dt > 0) {
						// A point keeps its coordinates only when it is not (0,0) and differs from
						// the previous record's position. Otherwise lat and lon are written empty.
						boolean moving = isNonZeroCoord(snapshot.latitude, snapshot.longitude);
						if (cnt > 0 && moving && isNonZeroCoord(loc1.getLatitude(), loc1.getLongitude())) {
							// calculate distance
							loc2.setLatitude(snapshot.latitude);
							loc2.setLongitude(snapshot.longitude);
							loc1.distanceTo(loc2);
						}
						if (snapshot.latitude == lat0 && snapshot.longitude == lon0)
							moving = false;
						sb.setLength(0);
						if (moving) {
							appendIndented(10, String.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\">", snapshot.latitude, snapshot.longitude), sb);
						}
						else {
							appendIndented(10, "<trkpt lat=\"\" lon=\"\">", sb);
						}
						appendIndented(12, String.format(locale, "<%s>%f</%s>", "ele", snapshot.altitude, "ele"), sb);
						appendIndented(12, "<accuracy>" + (snapshot.accuracy) + "</accuracy>", sb);
						appendIndented(12, "<time>" + formatIsoTime(snapshot.time) + "</time>", sb);
						float speed = snapshot.speed;
						if (deviceType == TrackXmlConverter.Type.Cycling || deviceType == TrackXmlConverter.Type.CC_Cycling)
							appendIndented(12, "<interval>" + (dt) + "</interval>", sb);
						
						// lap
						Lap trigger_lap = null;
						// At most one lap fires per point, and laps are taken in list order. A lap
						// fires when its speedMax lies in (prev_distance, distance]. For example,
						// prev 990 and distance 1005 trigger a lap at 1000. On the last point, any
						// remaining lap beyond prev_distance fires.
						if (cnt < report.recordCount - 1) {
							if (laps.size() != lap_index) {
								Lap lap = (Lap) laps.get(lap_index);
								if (lap.speedMax > prev_distance && lap.speedMax <= distance) {
									lap_index++;
									trigger_lap = lap;
								}
							}
						}
						else {
							if (laps.size() != lap_index) {
								Lap lap = (Lap) laps.get(lap_index);
								if (lap.speedMax > prev_distance && lap.speedMax <= Float.MAX_VALUE) {
									lap_index++;
									trigger_lap = lap;
								}
							}
						}
						appendIndented(12, String.format(locale, "<%s>%f</%s>", "speed", (speed * 3600.0f) / 1000.0f, "speed"), sb);
						// reader.flags decides which optional elements appear: 0x2 cadence, 0x8
						// heart rate, 0x10 power, 0x200 slope, 0x400 gear. Speed, distance and
						// calorie are always written.
						if ((tag & 2) != 0)
							appendIndented(12, "<cadence>" + (snapshot.cadence) + "</cadence>", sb);
						if ((tag & 8) != 0)
							appendIndented(12, "<heartrate>" + (snapshot.heartRate) + "</heartrate>", sb);
						if ((tag & 0x10) != 0)
							appendIndented(12, "<power>" + (snapshot.power) + "</power>", sb);
						// distance
						appendIndented(12, String.format(locale, "<%s>%f</%s>", "distance", distance / 1000.0f, "distance"), sb);
						appendIndented(12, "<calorie>" + (snapshot.calories) + "</calorie>", sb);
						if (trigger_lap != null) {
							appendIndented(12, "<" + "label" + " type=\"" + "lap" + "\">", sb);
							appendIndented(14, "<source>" + lapTypeNames[trigger_lap.lapType] + "</source>", sb);
							appendIndented(14, "<caption>" + (trigger_lap.lapNumber + ((trigger_lap.lapType > 0) ? "A" : "")) + "</caption>", sb);
							appendIndented(12, "</" + "label" + ">", sb);
						}
						if ((tag & 0x200) != 0)
							appendIndented(12, "<slope>" + (snapshot.slope) + "</slope>", sb);
						if ((tag & 0x400) != 0) {
							appendIndented(12, "<" + "gearposition" + ">", sb);
							int fd = 255, rd = 255;
							// A gear byte of 0 is written as 255. Any other value is written
							// unsigned, so -3 becomes 253.
							if ((snapshot.frontGear & 0xff) != 0)
								fd = (int)(snapshot.frontGear) & 0xff;
							appendIndented(14, "<fd>" + (fd) + "</fd>", sb);
							if ((snapshot.rearGear & 0xff) != 0)
								rd = (int)(snapshot.rearGear) & 0xff;
							appendIndented(14, "<rd>" + (rd) + "</rd>", sb);
							appendIndented(12, "</" + "gearposition" + ">", sb);
						}
						appendIndented(10, "</" + "trkpt" + ">", sb);
						// Each point is written and flushed on its own, so a later failure still
						// leaves earlier points in the output.
						out.writeBytes(sb.toString());
						out.flush();
						cnt++;
					}
					// The previous-record state advances for every record, including those skipped
					// for dt <= 0.
					loc1.setLatitude(snapshot.latitude);
					loc1.setLongitude(snapshot.longitude);
					lat0 = snapshot.latitude;
					lon0 = snapshot.longitude;
					time0 = snapshot.time;
				}
				reader.close();
				try {
					inputStream.close();
				} catch (Exception e) {}
				
				writeLine("</" + "trkseg" + ">", 8, out);
				writeLine("</" + "trk" + ">", 6, out);
				writeLine("</" + "sample" + ">", 4, out);
			}

			writeLine("</" + "file" + ">", 2, out);
			writeLine("</" + "report" + ">", 0, out);
			out.flush();
			out.close();
			bout.close();
			fout.close();
		} catch (IOException e) {
			AndroidCompatHelper.closeQuietly(fout);
		}
	}

	/*
	 * Default Initialization:
	 * min_lat = min_lon = max_float;
	 * max_lat = max_lon = -max_float;
	 * start_lat = start_lon = end_lat = end_lon = -1.0;
	 * float_max = Float.MAX_VALUE = 340282346638528859811704183484516925440.0 
	 */
	public static void loadRideData(File fin, final short gearSentinel, TrackAnalysis analysis, GraphData graph, RecordReader sr, boolean isFitFile) {
		// Each channel gets a buffer, a sampler and a sink, and the sinks are tagged 0 to 3. Speed
		// instead uses an o_2 through a ChannelSeries.
		DateViewFactory alt = new DateViewFactory();
		AdaptiveSampler altSampler = new AdaptiveSampler(10.0f);
		ScaledFloatSink altSink = new ScaledFloatSink(alt, 0);
		o_2 speed = new o_2();
		AdaptiveSampler speedSampler = new AdaptiveSampler(10.0f);
		ChannelSeries speedNoisy = new ChannelSeries(speed, speedSampler, 18);
		DateViewFactory heartRate = new DateViewFactory();
		AdaptiveSampler heartRateSampler = new AdaptiveSampler(10.0f);
		ScaledFloatSink heartRateSink = new ScaledFloatSink(heartRate, 1);
		DateViewFactory cadence = new DateViewFactory();
		AdaptiveSampler cadenceSampler = new AdaptiveSampler(10.0f);
		ScaledFloatSink cadenceSink = new ScaledFloatSink(cadence, 2);
		DateViewFactory power = new DateViewFactory();
		AdaptiveSampler powerSampler = new AdaptiveSampler(10.0f);
		ScaledFloatSink powerSink = new ScaledFloatSink(power, 3);
		// Points are added to the PolylineOptions held by analysis, so the caller's object is
		// filled in place.
		PolylineOptions polylineOptions = analysis.polylineOptions;
		ArrayList laps = new ArrayList();
		ArrayList gears = new ArrayList();
		GraphPlaceholder info = new GraphPlaceholder();
		info.startLat = -1.0f;
		info.startLon = -1.0f;
		info.endLat = -1.0f;
		info.endLon = -1.0f;
		info.minLat = Float.MAX_VALUE;
		info.minLon = Float.MAX_VALUE;
		info.maxLat = -Float.MAX_VALUE;
		info.maxLon = -Float.MAX_VALUE;
		info.minAltitude = Float.MAX_VALUE;
		info.maxAltitude = -Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, not a negative one, so these maxima
		// never end below that tiny positive value. If there are no points at all, start and end
		// stay at -1 and the bounds stay at ±Float.MAX_VALUE.
		info.maxSpeed = Float.MIN_VALUE;
		info.maxHeartRate = Float.MIN_VALUE;
		info.maxCadence = Float.MIN_VALUE;
		info.maxPower = Float.MIN_VALUE;
		info.pointCount = 0;
		info.lastGearFront = -1;
		info.lastGearRear = -1;
		// recordMap and events map byte keys to decoders that all share message and fitState.
		// Several keys share one decoder, for example keys 0 and 1 both go to eleGlobal. Handlers
		// receives both maps along with the same sinks as the other path.
		if (isFitFile) {
			RecordState fitState = new RecordState();
			StringBuilder message = new StringBuilder();
			ValueFieldDecoder gearGlobal = new ValueFieldDecoder(message, 4);
			FieldWriter eleGlobal = new FieldWriter(message, fitState, 14);
			FieldWriter eleGlobal2 = new FieldWriter(message, fitState, 15);
			FieldWriter latGlobal = new FieldWriter(message, fitState, 0);
			FieldWriter lonGlobal = new FieldWriter(message, fitState, 1);
			FieldWriter timeGlobal = new FieldWriter(message, fitState, 2);
			FieldWriter distGlobal = new FieldWriter(message, fitState, 3);
			FieldWriter speedGlobal = new FieldWriter(message, fitState, 4);
			ValueFieldDecoder gearValue = new ValueFieldDecoder(message, 0);
			ValueFieldDecoder timestampValue = new ValueFieldDecoder(message, 1);
			StringMap recordMap = new StringMap();
			recordMap.put((byte)-3, gearGlobal);
			recordMap.put((byte)0, eleGlobal);
			recordMap.put((byte)1, eleGlobal);
			recordMap.put((byte)2, eleGlobal2);
			recordMap.put((byte)3, distGlobal);
			recordMap.put((byte)4, timeGlobal);
			recordMap.put((byte)5, latGlobal);
			recordMap.put((byte)6, lonGlobal);
			recordMap.put((byte)7, speedGlobal);
			recordMap.put((byte)9, gearValue);
			recordMap.put((byte)62, timestampValue);
			ValueFieldDecoder heartRate_10 = new ValueFieldDecoder(message, 2);
			FieldWriter cadence_10 = new FieldWriter(message, fitState, 5);
			FieldWriter cadence_14 = new FieldWriter(message, fitState, 6);
			FieldWriter ele_1 = new FieldWriter(message, fitState, 7);
			FieldWriter ele_2 = new FieldWriter(message, fitState, 8);
			FieldWriter heartRate_1 = new FieldWriter(message, fitState, 9);
			FieldWriter heartRate_2 = new FieldWriter(message, fitState, 10);
			FieldWriter cadence_15 = new FieldWriter(message, fitState, 11);
			FieldWriter cadence_16 = new FieldWriter(message, fitState, 12);
			ValueFieldDecoder gearGlobalField = new ValueFieldDecoder(message, 3);
			FieldWriter slopeField = new FieldWriter(message, fitState, 13);
			StringMap events = new StringMap();
			events.put((byte)-2, gearGlobalField);
			events.put((byte)-3, heartRate_10);
			events.put((byte)5, cadence_14);
			events.put((byte)6, cadence_14);
			events.put((byte)8, cadence_10);
			events.put((byte)9, ele_1);
			events.put((byte)13, ele_2);
			events.put((byte)14, ele_2);
			events.put((byte)15, heartRate_2);
			events.put((byte)16, heartRate_2);
			events.put((byte)17, heartRate_1);
			events.put((byte)18, heartRate_1);
			events.put((byte)19, cadence_15);
			events.put((byte)20, cadence_15);
			events.put((byte)24, slopeField);
			events.put((byte)45, cadence_16);
			events.put((byte)48, cadence_16);
			// An IOException is swallowed, and whatever was gathered before it is still copied out
			// below. The gears list is not given to Handlers, so on this path it stays empty.
			try {
				FileInputStream in = new FileInputStream(fin);
				BufferedInputStream bin = new BufferedInputStream(in);
				parseFitRecords(bin, new Handlers(message, fitState, events, recordMap, laps, polylineOptions, info, altSampler, altSink, speedSampler, speedNoisy, heartRateSampler, heartRateSink, cadenceSampler, cadenceSink, powerSampler, powerSink));
				bin.close();
				in.close();
			} catch (IOException e) {}
		}
		else {
			int file_type;
			try {
				// computeRideStats gets a null trip, so it only feeds the proxy. sr becomes the
				// recorder that receives each snapshot.
				file_type = readFileType(fin);
				FileInputStream fis = new FileInputStream(fin);
				computeRideStats(fis, file_type, null, new LoggerServiceProxy(polylineOptions, info, altSampler, altSink, speedSampler, speedNoisy, heartRateSampler, heartRateSink, cadenceSampler, cadenceSink, powerSampler, powerSink, sr, gearSentinel, gears));
				fis.close();
			} catch (IOException e) {}
		}
		// build GraphData
		if (graph != null) {
			// graph is optional. Each array is copied before alt.flushBlock runs below.
			graph.altitudes = toScaledArray(alt);
			graph.upAltitude = toUnitPacker(altSampler);
			float[] floats;
			ParcelableScaledArrayPair ap = new ParcelableScaledArrayPair();
			// The three speed arrays are copied whole, and the counts a, b and c are copied as
			// they stand.
			floats = (float[]) speed.d;
			ap.values1 = new float[floats.length];
			System.arraycopy(floats, 0, ap.values1, 0, floats.length);
			floats = (float[]) speed.e;
			ap.values2 = new float[floats.length];
			System.arraycopy(floats, 0, ap.values2, 0, floats.length);
			floats = (float[]) speed.f;
			ap.values3 = new float[floats.length];
			System.arraycopy(floats, 0, ap.values3, 0, floats.length);
			ap.count1 = speed.a;
			ap.count2 = speed.b;
			ap.count3 = speed.c;
			graph.speeds = ap;
			graph.upSpeed = toUnitPacker(speedSampler);
			graph.heartRates = toScaledArray(heartRate);
			graph.upHeartRate = toUnitPacker(heartRateSampler);
			graph.cadences = toScaledArray(cadence);
			graph.upCadence = toUnitPacker(cadenceSampler);
			graph.powers = toScaledArray(power);
			graph.upPower = toUnitPacker(powerSampler);
		}
		// build TrackAnalysis
		analysis.latLngStart = new LatLng(info.startLat, info.startLon);
		analysis.latLngGoal = new LatLng(info.endLat, info.endLon);
		analysis.latLngMin = new LatLng(info.minLat, info.minLon);
		analysis.latLngMax = new LatLng(info.maxLat, info.maxLon);
		// Only the altitude buffer is flushed before it is turned into an array here.
		alt.flushBlock();
		analysis.altitudes = alt.toFloatArray();
		analysis.minAltitude = info.minAltitude;
		analysis.maxAltitude = info.maxAltitude;
		// All three TrackAnalysis speed arrays are cut to speed.b entries, while graph.speeds
		// above keeps the full arrays.
		float[] floats = new float[speed.b];
		for (int i = 0; i < speed.b; i++)
			floats[i] = ((float[]) speed.d)[i];
		analysis.speeds = floats;
		floats = new float[speed.b];
		for (int i = 0; i < speed.b; i++)
			floats[i] = ((float[]) speed.e)[i];
		analysis.speeds2 = floats;
		floats = new float[speed.b];
		for (int i = 0; i < speed.b; i++)
			floats[i] = ((float[]) speed.f)[i];
		analysis.speeds3 = floats;
		analysis.maxSpeed = info.maxSpeed;
		analysis.heartRates = heartRate.toFloatArray(); // heart rate
		analysis.maxHeartRate = info.maxHeartRate;
		analysis.cadences = cadence.toFloatArray(); // cadence
		analysis.maxCadence = info.maxCadence;
		analysis.powers = power.toFloatArray(); // power
		analysis.maxPower = info.maxPower;
		// The x-axis length is the number of points counted in info.pointCount.
		analysis.xAxisMax = info.pointCount;
		analysis.laps = laps;
		analysis.gears = gears;
	}
}
