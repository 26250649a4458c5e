/*
 * Writes ride data as a binary FIT file. The file holds a 14-byte header, a file_id message,
 * message definitions, one activity, one session and one lap message, one record message per track
 * sample for full rides, and a trailing 2-byte CRC. convert scans a track file through
 * TrackFileReader to count samples, take the first and last sample times and stamp lap times. It
 * then fills a Session from the Appendix totals and passes it to writeFile, which reads the same
 * track file again to emit the records. writeSummary fills the Session from a serialized TripV3
 * and writes the same messages without records. The header's data size is computed from the first
 * pass's sample count before any record is written.
 */
package com.fenmeno.cycling.type.fit;

import app.broadcast.AndroidCompatHelper;
import android.location.Location;

import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.misc.LapLabeler;
import com.fenmeno.cycling.misc.TrackFileInfo;
import com.fenmeno.cycling.misc.TrackFileReader;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Track;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FitConverter {

    private static final String TAG = FitConverter.class.getSimpleName();

    /**
     * Cycling and CC_Cycling write per-sample records. Summary omits the record definition and the
     * records, and uses its own file type and product codes.
     */
    public enum Type {
        Cycling, CC_Cycling, Summary
    }

    /**
     * Fixed message layouts that writeFile addresses by array index: file_id, activity, session,
     * lap and record. Their first arguments are the FIT global message numbers 0, 34, 18, 19 and
     * 20, and field 253 is the FIT timestamp. The second argument runs 0 to 4 in step with the
     * index. writeFile sets fields by their position in each list, so reordering or inserting a
     * field here shifts every later set call.
     */
    private static final MessageDefinition[] MESSAGE_DEFINITIONS = new MessageDefinition[] {
            new MessageDefinition(0, 0, new FieldDefinition[] {
                    new FieldDefinition(0, 0, 1),
                    new FieldDefinition(1, 4, 1),
                    new FieldDefinition(2, 4, 1),
                    new FieldDefinition(3, 12, 1),
                    new FieldDefinition(4, 6, 1)
            }),
            new MessageDefinition(34, 1, new FieldDefinition[] {
                    new FieldDefinition(253, 6, 1),
                    new FieldDefinition(1, 4, 1),
                    new FieldDefinition(2, 0, 1),
                    new FieldDefinition(3, 0, 1),
                    new FieldDefinition(4, 0, 1),
                    new FieldDefinition(5, 6, 1)
            }),
            new MessageDefinition(18, 2, new FieldDefinition[] {
                    new FieldDefinition(253, 6, 1),
                    new FieldDefinition(0, 0, 1),
                    new FieldDefinition(1, 0, 1),
                    new FieldDefinition(2, 6, 1),
                    new FieldDefinition(5, 0, 1),
                    new FieldDefinition(7, 6, 1),
                    new FieldDefinition(8, 6, 1),
                    new FieldDefinition(9, 6, 1),
                    new FieldDefinition(11, 4, 1),
                    new FieldDefinition(14, 4, 1),
                    new FieldDefinition(15, 4, 1),
                    new FieldDefinition(16, 2, 1),
                    new FieldDefinition(17, 2, 1),
                    new FieldDefinition(18, 2, 1),
                    new FieldDefinition(19, 2, 1),
                    new FieldDefinition(20, 4, 1),
                    new FieldDefinition(21, 4, 1),
                    new FieldDefinition(22, 4, 1),
                    new FieldDefinition(25, 4, 1),
                    new FieldDefinition(26, 4, 1),
                    new FieldDefinition(50, 4, 1),
                    new FieldDefinition(58, 1, 1),
                    new FieldDefinition(65, 6, 1),
                    new FieldDefinition(69, 6, 1),
                    new FieldDefinition(71, 4, 1)
            }),
            new MessageDefinition(19, 3, new FieldDefinition[] {
                    new FieldDefinition(253, 6, 1),
                    new FieldDefinition(0, 0, 1),
                    new FieldDefinition(1, 0, 1),
                    new FieldDefinition(2, 6, 1),
                    new FieldDefinition(7, 6, 1000),
                    new FieldDefinition(8, 6, 1000),
                    new FieldDefinition(9, 6, 100),
                    new FieldDefinition(13, 4, 1000),
                    new FieldDefinition(14, 4, 1000),
                    new FieldDefinition(15, 2, 1),
                    new FieldDefinition(16, 2, 1),
                    new FieldDefinition(17, 2, 1),
                    new FieldDefinition(18, 2, 1),
                    new FieldDefinition(19, 4, 1),
                    new FieldDefinition(20, 4, 1),
                    new FieldDefinition(24, 0, 1)
            }),
            new MessageDefinition(20, 4, new FieldDefinition[] {
                    new FieldDefinition(253, 6, 1),
                    new FieldDefinition(0, 5, 1),
                    new FieldDefinition(1, 5, 1),
                    new FieldDefinition(2, 4, 1),
                    new FieldDefinition(3, 2, 1),
                    new FieldDefinition(4, 2, 1),
                    new FieldDefinition(5, 6, 1),
                    new FieldDefinition(6, 4, 1),
                    new FieldDefinition(7, 4, 1),
            }),
    };

    private FitConverter() {

    }

    /**
     * Totals passed from convert or writeSummary into writeFile. count doubles as the number of
     * record messages writeFile expects, and it sizes the header.
     */
    private static final class Session {
        public float distance = 0;
        public int count = 0;
        public long startTime = 0;
        public long endTime = 0;

        public long elapsedTime = 0;

        public float speedSum = 0;
        public float speedMax = 0;
        public float speedAvg = 0;
        public float cadenceSum = 0;

        public float cadenceMax = 0;
        public float cadenceAvg = 0;
        public float heartRateSum = 0;
        public float heartRateMax = 0;

        public float heartRateAvg = 0;
        public float powerSum = 0;
        public float powerMax = 0;
        public float powerAvg = 0;

        public double lastAltitude = 0;
        /**
         * Set to opposite extremes so the first sample replaces both.
         */
        public double altitudeMax = -Double.MAX_VALUE;
        public double altitudeMin = Double.MAX_VALUE;
        public double ascent = 0;

        public float calories = 0;

        public int gpsLevel = 0;
    }

    /**
     * Converts degrees to FIT semicircles, 2^31 units per 180 degrees. 90 gives 1073741824 and
     * -180 gives Integer.MIN_VALUE, while +180 clamps to Integer.MAX_VALUE under Java's
     * double-to-int narrowing.
     */
    private static int toSemicircles(double degree) {
        return (int)(2147483648.0 * degree / 180.0);
    }

    /**
     * Writes the whole array and returns the CRC advanced over those bytes. Every byte of the file
     * except the final CRC passes through here, so a write that bypassed it would leave those
     * bytes out of the trailing CRC.
     */
    private static int writeAndCrc(DataOutputStream out, byte[] bytes,
                                   int crc) throws IOException {
        out.write(bytes);
        return FitCrc.calc(bytes, bytes.length, crc);
    }

    /**
     * Returns the time of the first track sample, or 0 when the track file cannot be opened or
     * holds no samples; in the first case fitFile is neither written nor closed. Laps returned by
     * the labeler get their time set in place.
     */
    public static long convert(final String trackFile,
                               final ArrayList<Lap> lapFile,
                               final FileOutputStream fitFile,
                               final FileOutputStream mapFile,
                               final Appendix app) {
        long startTime = 0L;

        File src = new File(trackFile);
        int crc = TrackFileInfo.getCrc(src);
        FileInputStream in;
        try {
            in = new FileInputStream(src);
        } catch (IOException e) {
            return startTime;
        }

        TrackFileReader reader = new TrackFileReader();
        reader.open(in, mapFile, crc);

        Location prevLocation = new Location("");
        Location thisLocation = new Location("");

        Session session = new Session();
        // Elapsed time and calories come from the Appendix, not from the samples.
        session.elapsedTime = app.elapsedTime;
        session.calories = app.calorie;

        Track track;
        LapLabeler labeler = new LapLabeler(lapFile);
        Lap lap;
        float oldDistance;

        session.distance = 0F;
        while ((track = reader.next()) != null) {
            reader.writeTrack(null, 0);

            if (session.count > 0) {
                prevLocation.setLatitude(track.latitude);
                prevLocation.setLongitude(track.longitude);

                // Only climbs count: altitudes 100, 103, 101 add 3. This ascent is later replaced
                // by app.altitude.
                double gain = track.altitude - session.lastAltitude;
                if (gain > 0) {
                    session.ascent += gain;
                }
            }

            oldDistance = session.distance;
            session.distance += track.distance;
            // The labeler is asked for a lap within the distance span this sample covers, for
            // example 990 to 1005; any lap it returns gets this sample's time.
            lap = labeler.findLap(oldDistance, session.distance);
            if (lap != null) {
                lap.time = track.time;
            }

            // Of these aggregates, only the altitude extremes reach the file unchanged; the maxima
            // are overwritten from app after the loop.
            session.speedMax = Math.max(session.speedMax, track.speed);
            session.cadenceMax = Math.max(session.cadenceMax, track.cadence);
            session.heartRateMax = Math.max(session.heartRateMax, track.heartRate);
            session.powerMax = Math.max(session.powerMax, track.power);

            session.altitudeMax = Math.max(session.altitudeMax, track.altitude);
            session.altitudeMin = Math.min(session.altitudeMin, track.altitude);

            session.speedSum += track.speed;
            session.cadenceSum += track.cadence;
            session.heartRateSum += track.heartRate;
            session.powerSum += track.power;

            // startTime is fixed by the first sample and endTime follows each later one, so their
            // difference spans the whole track.
            if (session.count == 0) {
                session.startTime = track.time;
            }
            session.endTime = track.time;
            // count ends as the number of samples, which writeFile uses both for the header data
            // size and as the record loop bound.
            session.count++;

            // Save Location
            thisLocation.setLatitude(track.latitude);
            thisLocation.setLongitude(track.longitude);

            session.lastAltitude = track.altitude;
        }
        reader.finish();
        reader.close();
        try {
            in.close();
        } catch (Exception e) {}

        // The Appendix totals override the scanned ones; count, the start and end times and the
        // altitude extremes keep their scanned values.
        session.distance = app.distance;
        session.speedMax = app.speedMax;
        session.speedAvg = app.speedAvr;
        session.cadenceMax = app.cadenceMax;
        session.cadenceAvg = app.cadenceAvr;
        session.heartRateMax = app.heartRateMax;
        session.heartRateAvg = app.heartRateAvr;
        session.powerMax = app.powerMax;
        session.powerAvg = app.powerAvr;
        session.ascent = app.altitude;
        session.gpsLevel = app.gpsLevel;

        Type type;
        // Bit 0x20 of app.flags selects CC_Cycling: flags 0x21 give CC_Cycling, while 0x01 gives
        // Cycling.
        if ((app.flags & 0x20) != 0) {
            type = Type.CC_Cycling;
        } else {
            type = Type.Cycling;
        }

        // writeFile reopens trackFile itself to write records, so the file must still hold the
        // same samples.
        writeFile(trackFile, lapFile, fitFile, type, session);

        startTime = session.startTime;
        return startTime;
    }

    /**
     * Here trackFile must hold a serialized TripV3 object, not track samples. If it cannot be
     * opened or read, or holds another type, nothing is written and fitFile stays open and
     * untouched.
     */
    public static void writeSummary(final String trackFile,
                                    final FileOutputStream fitFile,
                                    final int gpsLevel) {
        FileInputStream in = null;
        ObjectInputStream oin;
        try {
            in = new FileInputStream(new File(trackFile));
            oin = new ObjectInputStream(in);
        } catch (IOException e) {
            AndroidCompatHelper.closeQuietly(in);
            return;
        }

        TripV3 trip = null;
        try {
            trip = (TripV3) oin.readObject();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            oin.close();
            in.close();
        } catch (Exception e) {}

        if (trip != null) {
            Session session = new Session();
            session.elapsedTime = trip.mElapsedTime;
            session.distance = trip.mDistance;
            // writeFile ignores count for Summary because no records are written.
            session.count = 1;
            session.startTime = trip.mStartTime;
            session.endTime = trip.mEndTime;
            session.speedAvg = trip.mSpeedAvr;
            session.speedMax = trip.mSpeedMax;
            session.cadenceAvg = trip.mCadenceAvr;
            session.cadenceMax = trip.mCadenceMax;
            session.heartRateAvg = trip.mHeartRateAvr;
            session.heartRateMax = trip.mHeartRateMax;
            session.powerAvg = trip.mPowerAvr;
            session.powerMax = trip.mPowerMax;
            // Zero altitudes are written as 2500 through the 5 * (altitude + 500) encoding, and
            // ascent stays 0.
            session.altitudeMax = 0;
            session.altitudeMin = 0;
            session.calories = 0;
            session.gpsLevel = gpsLevel;

            writeFile(trackFile, null, fitFile, Type.Summary, session);
        }
    }

    /**
     * Writes the FIT file in two passes over the same layout: first it adds up the data size, then
     * it writes header, definitions and messages in that order while chaining the CRC. On success,
     * closing the DataOutputStream also closes fitFile. On an IOException it closes what it opened
     * and returns normally.
     */
    private static void writeFile(final String inFilePath,
            final ArrayList<Lap> lapFile,
            final FileOutputStream fitFile,
            final Type type,
            final Session session) {
        boolean summary = (type == Type.Summary);

        BufferedOutputStream bout;
        DataOutputStream out = null;
        FileInputStream in = null;
        TrackFileReader reader = null;

        try {
            bout = new BufferedOutputStream(fitFile);
            out = new DataOutputStream(bout);

            // dataSize counts every definition and data message but not the 14-byte header or the
            // trailing CRC; its additions must match exactly what is written below.
            int dataSize = 0;

            int lapSize = 0;
            if (lapFile != null) {
                lapSize = lapFile.size();
            }

            // Calc data written size
            MessageDefinition def;

            // File Description
            def = MESSAGE_DEFINITIONS[0];
            // The file_id definition and its single data message.
            dataSize += (def.getDefinitionSize() + def.getDataSize());

            def = MESSAGE_DEFINITIONS[1];
            dataSize += def.getDefinitionSize();
            def = MESSAGE_DEFINITIONS[2];
            dataSize += def.getDefinitionSize();
            def = MESSAGE_DEFINITIONS[3];
            dataSize += def.getDefinitionSize();
            def = MESSAGE_DEFINITIONS[4];
            // The record definition appears only for full rides.
            if (!summary) {
                dataSize += def.getDefinitionSize();
            }

            def = MESSAGE_DEFINITIONS[1];
            dataSize += def.getDataSize();
            def = MESSAGE_DEFINITIONS[2];
            dataSize += def.getDataSize();
            def = MESSAGE_DEFINITIONS[3];
            dataSize += def.getDataSize();
            def = MESSAGE_DEFINITIONS[4];
            if (!summary) {
                // Records are counted in advance from session.count: 3600 samples with a 30-byte
                // record message would add 108000.
                dataSize += (def.getDataSize() * session.count);
            }

            FitHeader fitHeader = new FitHeader();
            fitHeader.dataSize = dataSize;

            int crc = 0;

            // File Header
            byte[] headerBuf = new byte[14];
            int ind = 0;
            headerBuf[ind++] = (byte) 0x0E; // Header size
            headerBuf[ind++] = (byte) 0x10; // Protocol version
            headerBuf[ind++] = (byte) 0x9A; // Profile version LSB
            headerBuf[ind++] = (byte) 0x01; // Profile version MSB
            // Little-endian: a dataSize of 0x00012345 is stored as 45 23 01 00.
            headerBuf[ind++] = (byte) ((fitHeader.dataSize >> 0) & 0xFF); // Data size
            headerBuf[ind++] = (byte) ((fitHeader.dataSize >> 8) & 0xFF); //
            headerBuf[ind++] = (byte) ((fitHeader.dataSize >>16) & 0xFF); //
            headerBuf[ind++] = (byte) ((fitHeader.dataSize >>24) & 0xFF); //
            headerBuf[ind++] = (byte) 0x2E; // Signature '.'
            headerBuf[ind++] = (byte) 0x46; // Signature 'F'
            headerBuf[ind++] = (byte) 0x49; // Signature 'I'
            headerBuf[ind++] = (byte) 0x54; // Signature 'T'

            // The header CRC covers the first 12 bytes, starting from 0.
            crc = FitCrc.calc(headerBuf, ind, 0);
            headerBuf[ind++] = (byte) ((crc >> 0) & 0xFF); // Header CRC
            headerBuf[ind++] = (byte) ((crc >> 8) & 0xFF); //

            // The file CRC also starts from 0 and covers the whole 14-byte header, including its
            // CRC bytes.
            crc = writeAndCrc(out, headerBuf, 0);

            // For TimeStamp
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // FIT times count seconds from the epoch built here in UTC. Calendar months are
            // zero-based, so 11 means the twelfth month.
            cal.set(Calendar.YEAR, 1989);
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long startOfTs = cal.getTimeInMillis();

            // The same calendar moment in the default time zone is the base for local_timestamp.
            // In a zone 9 hours ahead of UTC it falls 9 hours earlier, so local timestamps come
            // out 32400 seconds larger.
            cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 1989);
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long startOfLocalTs = cal.getTimeInMillis();

            // The file_id timestamp records when the file was written, not when the ride happened.
            long now = System.currentTimeMillis();

            byte[] buf;

            // File Description
            def = MESSAGE_DEFINITIONS[0];
            buf = def.toBytes();

            crc = writeAndCrc(out, buf, crc);

            FitMessage fileDesc = new FitMessage(def);
            fileDesc.set(0, (byte)(summary ? 20 : 4)); // Type
            fileDesc.set(1, (short)68); // Manufacturer
            // Product depends on type and gpsLevel. Cycling ignores gpsLevel, CC_Cycling knows
            // three levels and Summary four; any other level leaves 0, as with CC_Cycling at MAX.
            int prod = 0;
            int gpsLevel = session.gpsLevel;
            if (type == Type.Cycling) {
                prod = 33;
            } else if (type == Type.CC_Cycling) {
                if (gpsLevel == DivisionTable.GpsLevels.LOW) {
                    prod = 34;
                } else if (gpsLevel == DivisionTable.GpsLevels.MEDIUM) {
                    prod = 38;
                } else if (gpsLevel == DivisionTable.GpsLevels.HIGH) {
                    prod = 40;
                }
            } else if (type == Type.Summary) {
                if (gpsLevel == DivisionTable.GpsLevels.LOW) {
                    prod = 30;
                } else if (gpsLevel == DivisionTable.GpsLevels.MEDIUM) {
                    prod = 37;
                } else if (gpsLevel == DivisionTable.GpsLevels.HIGH) {
                    prod = 39;
                } else if (gpsLevel == DivisionTable.GpsLevels.MAX) {
                    prod = 43;
                }
            }
            fileDesc.set(2, (short)prod); // Product
            fileDesc.set(3, (int)0); // Serial
            fileDesc.set(4, (int)((now - startOfTs) / 1000L)); // TimeStamp

            crc = writeAndCrc(out, fileDesc.toBytes(), crc);

            // Other definitions
            buf = MESSAGE_DEFINITIONS[1].toBytes();
            crc = writeAndCrc(out, buf, crc);
            buf = MESSAGE_DEFINITIONS[2].toBytes();
            crc = writeAndCrc(out, buf, crc);
            buf = MESSAGE_DEFINITIONS[3].toBytes();
            crc = writeAndCrc(out, buf, crc);
            if (!summary) {
                buf = MESSAGE_DEFINITIONS[4].toBytes();
                crc = writeAndCrc(out, buf, crc);
            }

            long startTime = session.startTime;
            // Whole seconds since the FIT epoch, truncated: a start 631999 ms after the epoch
            // gives 631.
            long timestamp = (startTime - startOfTs) / 1000L;

            // Activity
            def = MESSAGE_DEFINITIONS[1];

            FitMessage act = new FitMessage(def);
            act.set(0, (int)timestamp); // timestamp
            act.set(1, (short)1); // num_sessions
            act.set(2, (byte)0); // type
            act.set(3, (byte)26); // event
            act.set(4, (byte)1); // event_type
            // Seconds since the local-time epoch, so it differs from timestamp by the zone offset.
            act.set(5, (int)((startTime - startOfLocalTs) / 1000L)); // local_timestamp
            crc = writeAndCrc(out, act.toBytes(), crc);

            // Session
            def = MESSAGE_DEFINITIONS[2];

            FitMessage sess = new FitMessage(def);
            sess.set(0, (int)timestamp); // timestamp
            sess.set(1, (byte)8); // event
            sess.set(2, (byte)1); // event_type
            sess.set(3, (int)timestamp); // start_time

            sess.set(4, (byte)2); // sport
            // s is endTime minus startTime in the milliseconds of track.time, matching
            // total_elapsed_time's FIT scale of 1000 per second. e is the stored elapsed time,
            // written as it is.
            long s = session.endTime - session.startTime;
            long e = session.elapsedTime;
            sess.set(5, (int)(s)); // total_elapsed_time
            sess.set(6, (int)(e)); // total_timer_time
            // Distance is scaled by 100: 12.34 becomes 1234.
            sess.set(7, (int)(session.distance * 100F)); // total_distance
            sess.set(8, (short)(session.calories)); // total_calories
            // Speed is scaled by 1000: 8.25 becomes 8250, and a short holds at most 32767.
            sess.set(9, (short)(session.speedAvg * 1000F)); // avg_speed
            sess.set(10, (short)(session.speedMax * 1000F)); // max_speed
            // Byte casts keep the low 8 bits, so a heart rate of 180 is held as -76 but written as
            // the unsigned byte 180.
            sess.set(11, (byte)(session.heartRateAvg)); // avg_heart_rate
            sess.set(12, (byte)(session.heartRateMax)); // max_heart_rate
            sess.set(13, (byte)(session.cadenceAvg)); // avg_cadence
            sess.set(14, (byte)(session.cadenceMax)); // max_cadence
            sess.set(15, (short)(session.powerAvg)); // avg_power
            sess.set(16, (short)(session.powerMax)); // max_power
            sess.set(17, (short)(session.ascent)); // total_ascent
            sess.set(18, (short)(0)); // first_lap_index
            // num_laps is always 1, matching the single lap message below.
            sess.set(19, (short)Math.max(0, 1)); // num_laps
            // Altitude uses scale 5 and offset 500: 120.4 becomes 3102.
            sess.set(20, (short)(5 * (session.altitudeMax + 500))); // max_altitude
            // Positions 21 to 23 get their base type's invalid value, which FIT readers treat as
            // no data.
            sess.set(21, (byte)(def.fields[21].baseType.invalidValue));
            sess.set(22, (int)(def.fields[22].baseType.invalidValue));
            sess.set(23, (int)(def.fields[23].baseType.invalidValue));
            sess.set(24, (short)(5 * (session.altitudeMin + 500))); // min_altitude

            crc = writeAndCrc(out, sess.toBytes(), crc);

            // Lap
            def = MESSAGE_DEFINITIONS[3];

            // A single lap with zero totals; only its timestamp and start time carry ride data.
            FitMessage lap = new FitMessage(def);
            lap.set(0, (int)timestamp); // timestamp
            lap.set(1, (byte)9); // event
            lap.set(2, (byte)1); // event_type
            lap.set(3, (int)timestamp); // start_time
            lap.set(4, (int)(0)); // total_elapsed_time
            lap.set(5, (int)(0)); // total_timer_time
            lap.set(6, (int)(0)); // total_distance
            lap.set(7, (short)(0)); // avg_speed
            lap.set(8, (short)(0)); // max_speed
            lap.set(9, (byte)(0)); // avg_heart_rate
            lap.set(10, (byte)(0)); // max_heart_rate
            lap.set(11, (byte)(0)); // avg_cadence
            lap.set(12, (byte)(0)); // max_cadence
            lap.set(13, (short)(0)); // avg_power
            lap.set(14, (short)(0)); // max_power
            lap.set(15, (byte)(0)); // lap_trigger
            crc = writeAndCrc(out, lap.toBytes(), crc);

            out.flush();

            // Record
            if (!summary) {
                // The track file is read again for records, using the two-argument open without a
                // map output.
                File inFile = new File(inFilePath);
                int fileCrc = TrackFileInfo.getCrc(inFile);

                in = new FileInputStream(inFile);
                reader = new TrackFileReader();
                reader.open(in, fileCrc);

                Location prevLocation = new Location("");
                Location thisLocation = new Location("");

                def = MESSAGE_DEFINITIONS[4];
                FitMessage rec = new FitMessage(def);

                Track track;
                int i;
                // distance is rebuilt from 0 so that each record carries the total before its own
                // sample.
                session.distance = 0F;
                // At most count records are written, and fewer if the reader runs out first.
                for (i = 0; i < session.count; i++) {
                    track = reader.next();
                    if (track == null) {
                        break;
                    }

                    if (i > 0) {
                        prevLocation.setLatitude(track.latitude);
                        prevLocation.setLongitude(track.longitude);
                    }

                    // Adding 500 ms rounds to the nearest second: 12499 ms past the epoch gives
                    // 12, and 12500 gives 13.
                    rec.set(0, (int)((track.time + 500L - startOfTs) / 1000L)); // timestamp
                    rec.set(1, (int)toSemicircles(track.latitude)); // position_lat
                    rec.set(2, (int)toSemicircles(track.longitude)); // position_long
                    rec.set(3, (short)(5 * (track.altitude + 500))); // altitude
                    rec.set(4, (byte)track.heartRate); // heart_rate
                    rec.set(5, (byte)track.cadence); // cadence
                    // Sample distances 3 and 4 give record distances 0, 300 and then 700.
                    rec.set(6, (int)(session.distance * 100F)); // distance
                    rec.set(7, (short)(track.speed * 1000F)); // speed
                    rec.set(8, (short)(track.power)); // power

                    crc = writeAndCrc(out, rec.toBytes(), crc);

                    out.flush();

                    session.distance += track.distance;

                    // Save Location
                    thisLocation.setLatitude(track.latitude);
                    thisLocation.setLongitude(track.longitude);
                }
                reader.close();
                in.close();
            }

            // The file ends with the running CRC over every byte written before it, low byte
            // first.
            buf = new byte[2];
            ind = 0;
            buf[ind++] = (byte) ((crc >> 0) & 0xFF); // File CRC
            buf[ind++] = (byte) ((crc >> 8) & 0xFF); //
            out.write(buf);
            out.flush();
            // Closing out also closes bout and the caller's fitFile.
            out.close();
            bout.close();
        } catch (IOException e) {
            // On failure the reader and streams are closed, writeFile still returns normally, and
            // fitFile may hold a partial file.
            if (reader != null) {
                reader.close();
            }
            AndroidCompatHelper.closeQuietly(in);
            AndroidCompatHelper.closeQuietly(out);
        }
    }
}
