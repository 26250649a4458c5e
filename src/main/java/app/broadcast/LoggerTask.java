/*
 * Runs one of three jobs against a LoggerService, chosen by taskType. Job 0 asks the sensor
 * manager to read the battery level of one connected device. Job 1 opens new track and lap files
 * in the temp folder and starts a fresh recording. Any other value finds the newest stored trip,
 * restores its header, replays its track and laps into new files, and resumes it paused. All three
 * jobs share the service's writers, output streams and recording flags, which are set before
 * startRecording is called. Results go out as local broadcasts.
 */
package app.broadcast;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcelable;

import app.ble.GattManager;
import app.ble.GattConnection;
import app.ble.GattController;
import app.record.RecordReader;
import app.sensor.DeviceSettings;
import app.trip.FileTypeFilter;
import app.trip.GraphData;
import app.trip.LapStream;
import app.trip.TrackAnalysis;
import app.trip.TripHeaderFile;
import app.trip.TripUtil;
import app.intent.Utils;
import ble.protocol.BatteryServiceUuids;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.GraphInfo;
import com.fenmeno.cycling.type.Lap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Keeps only the service and the job selector. Each run reads and changes the service's fields
 * directly. The only lock taken is the connection list's, in job 0.
 */
public final class LoggerTask implements Runnable {
    /**
     * Selects the branch in run: 0 for a battery read, 1 for a new recording, and any other value
     * for a resume.
     */
    public final int taskType;
    public final LoggerService service;

    public LoggerTask(LoggerService service, int taskType) {
        this.taskType = taskType;
        this.service = service;
    }

    @Override
    public final void run() {
        // Job 0 returns from inside its synchronized block, and the other two branches end with
        // break, so no case falls into the next.
        switch (this.taskType) {
            case 0: {
                Thread.currentThread().setName("LoggerService.Battery");
                GattManager sensorManager = this.service.mSensorManager;
                UUID baseServiceUuid = BatteryServiceUuids.batteryService;
                UUID characteristicUuid = BatteryServiceUuids.batteryLevel;
                
                // A released manager means no read is issued and no timestamp changes.
                if (sensorManager.released) {
                    return;
                }
                
                // The list object doubles as the lock. Scanning and stamping happen under it, so
                // other code that synchronizes on the same list can't change it midway.
                ArrayList<GattConnection> connections = (ArrayList<GattConnection>) sensorManager.connections.secondary;
                Object synchronizationLock = connections;
                long lastConnectionCheck = 0;
                GattConnection selectedConnection = null;
                
                synchronized (synchronizationLock) {
                    // Starting at Long.MAX_VALUE lets the first qualifying connection win. The
                    // strict comparison keeps the earlier one on ties. Example: lastBatteryRead
                    // values 500, 200, 200 select the second connection.
                    lastConnectionCheck = Long.MAX_VALUE;
                    
                    // Pick the connected device with a battery service that was read longest ago
                    for (GattConnection connection : connections) {
                        connection.gatt.getDevice();
                        GattController controller = connection.controller;
                        
                        // Connections without a controller, or not yet connected, are never
                        // candidates.
                        if (controller != null && connection.connected) {
                            UUID[] serviceUuids = controller.getProfile().getAllUuids();
                            
                            // Linear search through the profile's UUIDs. The break stops at the
                            // first battery-service match, so each connection is compared at most
                            // once.
                            for (int i = 0; i < serviceUuids.length; ++i) {
                                if (baseServiceUuid.equals(serviceUuids[i])) {
                                    long lastUpdateTime = connection.lastBatteryRead;
                                    if (lastConnectionCheck > lastUpdateTime) {
                                        selectedConnection = connection;
                                        lastConnectionCheck = lastUpdateTime;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    
                    // When no connection has a battery service, nothing is requested.
                    if (selectedConnection != null) {
                        BluetoothDevice deviceInfo = selectedConnection.gatt.getDevice();
                        String deviceAddress = deviceInfo.getAddress();
                        // The read is issued through the manager by device address, not on the
                        // connection itself.
                        sensorManager.readCharacteristic(deviceAddress, characteristicUuid);
                        deviceInfo.getAddress();
                        Objects.toString(characteristicUuid);
                        // Stamping the chosen connection moves it to the back of the queue, so
                        // repeated runs rotate through the devices. Example: A read at 100 and B
                        // at 50 picks B; B becomes now, and the next run picks A.
                        selectedConnection.lastBatteryRead = System.currentTimeMillis();
                    }
                    return;
                }
            }
            case 1: {
                LoggerService service = this.service;
                
                File tempDirectory = new File(Utils.appendFilePath(service.getFilesDir(), new StringBuilder(), "/temp"));
                // The number of files the filter accepts becomes the new trip number. A null
                // listing, as for a missing folder, counts as zero.
                String[] files = tempDirectory.list(new FileTypeFilter(5));
                
                int tripCount = files != null ? files.length : 0;
                // %02d pads to two digits: 3 files give 03.trk, 03.lap, 03.log and trip name 03.
                // It sets only a minimum width, so 100 gives three digits.
                String trkFilename = String.format(Locale.US, "%02d.trk", tripCount);
                String lapFilename = String.format(Locale.US, "%02d.lap", tripCount);
                String logFilename = String.format(Locale.US, "%02d.log", tripCount);
                String currentTripName = String.format(Locale.US, "%02d", tripCount);
                
                File trkFile = new File(tempDirectory, trkFilename);
                File lapFile = new File(tempDirectory, lapFilename);
                File logFile = new File(tempDirectory, logFilename);
                String responseAction = "ACTION_LOGGER_SERVICE_START_RECORDING_RESULT";
                String tripNumberKey = "fake";
                String resultKey = "result";
                
                // Trip number and track name are stored before any file opens, so they are set
                // even when the open fails.
                service.retryCount = tripCount;
                service.recordName = trkFilename;
                
                Intent response = new Intent(responseAction);
                // The "fake" extra is always false in this result.
                response.putExtra(tripNumberKey, false);
                
                boolean success = false;
                try {
                    // Opening with append false truncates any existing file of that name.
                    // recordOutput takes the track stream as soon as it opens, before the lap file
                    // is tried.
                    FileOutputStream trkOut = new FileOutputStream(trkFile, false);
                    service.recordOutput = trkOut;
                    FileOutputStream lapOut = new FileOutputStream(lapFile, false);
                    service.summaryOutput = lapOut;
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
                
                // On failure only the ERROR result is broadcast. The recording flags keep their
                // earlier values.
                if (!success) {
                    response.putExtra(resultKey, "ERROR");
                    AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(response);
                    return;
                }
                
                // The track writer is reset: input and flags are cleared, then the new stream is
                // stored both raw and wrapped in a buffer.
                RecordReader trackWriter = service.trackWriter;
                FileOutputStream trackStream = service.recordOutput;
                trackWriter.input = null;
                trackWriter.bufferedOutput = null;
                trackWriter.flags = 0;
                trackWriter.output = trackStream;
                trackWriter.bufferedOutput = new BufferedOutputStream(trackStream);
                // The lap writer is re-pointed the same way, at the new lap stream.
                LapStream lapWriter = service.lapStream;
                FileOutputStream lapStream = service.summaryOutput;
                lapWriter.input = null;
                lapWriter.output = null;
                lapWriter.fileOutput = lapStream;
                lapWriter.output = new BufferedOutputStream(lapStream);
                // Flags are set before the OK broadcast and startRecording. resumed false marks a
                // fresh trip, where the resume branch sets true.
                service.recording = true;
                service.loggingActive = true;
                service.resumed = false;
                service.sampleCount = 0;
                response.putExtra(resultKey, "OK");
                AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(response);
                // No saved settings or start position exist for a new trip, so both are passed as
                // null.
                service.startRecording(currentTripName, null, null);
                break;
            }
            default: {
                LoggerService service = this.service;
                String fileExtensionFilter = ".trk";
                
                File filesDir = service.getFilesDir();
                String tempDirPath = Utils.appendFilePath(filesDir, new StringBuilder(), "/temp");
                
                // The names are sorted as strings and the last is taken, with its last four
                // characters dropped. Example: 00.trk and 01.trk give 01. Zero padding keeps
                // string order equal to numeric order up to 99.
                String[] files = new File(tempDirPath).list(new FileTypeFilter(6));
                String latestTrip = null;
                
                if (files != null && files.length != 0) {
                    Arrays.sort(files);
                    String latestTrk = files[files.length - 1];
                    latestTrip = latestTrk.substring(0, latestTrk.length() - 4);
                }
                
                // Becomes true only when a trip is restored. It is sent as the append extra of the
                // final broadcast.
                boolean multipleTripsDetected = false;
                if (latestTrip != null) {
                    String trkName = latestTrip.concat(fileExtensionFilter);
                    String lapName = latestTrip.concat(".lap");
                    String logName = latestTrip.concat(".log");
                    
                    String dirPath = Utils.appendFilePath(filesDir, new StringBuilder(), "/temp");
                    File tempDirectory = new File(dirPath);
                    
                    File trkFile = new File(tempDirectory, trkName);
                    File lapFile = new File(tempDirectory, lapName);
                    File logFile = new File(tempDirectory, logName);
                    
                    String tm0Extension = ".tm0";
                    String tmpFilename = latestTrip.concat(tm0Extension);
                    // Two copies of the trip header are kept, .tm0 and .tm1. Either read may
                    // return null.
                    DeviceSettings deviceSettings = TripHeaderFile.readHeader(new File(tempDirectory, tmpFilename));
                    
                    String tm1Extension = ".tm1";
                    String tm2Filename = latestTrip.concat(tm1Extension);
                    DeviceSettings settings2 = TripHeaderFile.readHeader(new File(tempDirectory, tm2Filename));
                    
                    // A header copy is valid when its stored checksum matches the computed one
                    boolean isValid0 = false;
                    boolean isValid1 = false;
                    if (deviceSettings != null || settings2 != null) {
                        // A single checker validates both copies by swapping its header field
                        // before each checksum.
                        TripHeaderFile headerCheck = new TripHeaderFile(null);
                        if (deviceSettings != null) {
                            headerCheck.header = deviceSettings;
                            isValid0 = headerCheck.checksum() == deviceSettings.checksum;
                        }
                        if (settings2 != null) {
                            headerCheck.header = settings2;
                            isValid1 = headerCheck.checksum() == settings2.checksum;
                        }
                    }
                    
                    // Use the newer of the valid copies
                    if (!isValid0 && !isValid1) {
                        deviceSettings = null;
                    } else if (isValid0 && isValid1 ? deviceSettings.stampD <= settings2.stampD : !isValid0) {
                        deviceSettings = settings2;
                    }
                    
                    if (deviceSettings != null) {
                        // The trip name comes from a file name, so parseInt throws
                        // NumberFormatException on non-digits, and nothing here catches it.
                        service.retryCount = Integer.parseInt(latestTrip);
                        service.recordName = trkName;
                        
                        String responseAction = "ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT";
                        String appendKey = "append";
                        Intent response = new Intent(responseAction);
                        // The PAUSE result always carries append false.
                        response.putExtra(appendKey, false);
                        boolean operationSuccess = false;
                        
                        Double[] startPosition = new Double[2];
                        FileOutputStream trkOutputStream = null;
                        FileOutputStream lapOutputStream = null;
                        DeviceSettings finalDeviceSettings = deviceSettings;
                        
                        // Move the old track aside and replay it into a fresh track file
                        String trkPath = trkFile.getPath();
                        String fromExt = ".trk";
                        String toExt = ".trt";
                        // replaceFirst takes a regular expression and applies it to the whole
                        // path. For a path ending NN.trk it yields NN.trt.
                        String trtPath = trkPath.replaceFirst(fromExt, toExt);
                        
                        File oldTrk = new File(trkPath);
                        File newTrk = new File(trtPath);
                        // The rename must come before opening oldTrk for writing, since that open
                        // truncates the path. The replay then reads the .trt copy.
                        oldTrk.renameTo(newTrk);
                        
                        try {
                            trkOutputStream = new FileOutputStream(oldTrk);
                            RecordReader recordReader = service.trackWriter;
                            recordReader.input = null;
                            recordReader.bufferedOutput = null;
                            recordReader.flags = 0;
                            recordReader.output = trkOutputStream;
                            // The service's track writer is pointed at the fresh stream before
                            // loadRideData receives it along with the renamed file.
                            recordReader.bufferedOutput = new BufferedOutputStream(trkOutputStream);
                            TrackAnalysis trackAnalysis = new TrackAnalysis();
                            GraphData decodedPath = new GraphData();
                            
                            // Fills trackAnalysis with extremes, start point, polyline and gears,
                            // and decodedPath with the graph series.
                            TripUtil.loadRideData(newTrk, finalDeviceSettings.flagShortA, trackAnalysis, decodedPath, recordReader, false);
                            
                            // Combines the replayed track's extremes with the levels, offset and
                            // temperature kept in the restored header.
                            GraphInfo graphInfo = new GraphInfo();
                            graphInfo.minAltitude = trackAnalysis.minAltitude;
                            graphInfo.maxAltitude = trackAnalysis.maxAltitude;
                            graphInfo.maxSpeed = trackAnalysis.maxSpeed;
                            graphInfo.maxHeartRate = trackAnalysis.maxHeartRate;
                            graphInfo.maxCadence = trackAnalysis.maxCadence;
                            graphInfo.maxPower = trackAnalysis.maxPower;
                            graphInfo.levelD = finalDeviceSettings.levelD;
                            graphInfo.levelJ = finalDeviceSettings.levelJ;
                            graphInfo.levelG = finalDeviceSettings.levelG;
                            graphInfo.offsetB = finalDeviceSettings.offsetB;
                            graphInfo.tempA = finalDeviceSettings.tempA;
                            graphInfo.levelA = finalDeviceSettings.levelA;
                            graphInfo.xAxisMax = trackAnalysis.xAxisMax;
                            // Kept for startRecording, which takes it only if both files are
                            // restored.
                            startPosition[0] = trackAnalysis.latLngStart.latitude;
                            startPosition[1] = trackAnalysis.latLngStart.longitude;
                            
                            // Flushes so replayed bytes reach the file before the stream is handed
                            // to the service. A flush failure is ignored.
                            BufferedOutputStream bufferedTrack = (BufferedOutputStream) recordReader.bufferedOutput;
                            if (bufferedTrack != null) {
                                try {
                                    bufferedTrack.flush();
                                } catch (Exception e) {}
                            }
                            
                            // ACTION_PACKET_POLYLINE_OPTIONS_RESUME
                            Intent polylineResumeIntent = new Intent("ACTION_PACKET_POLYLINE_OPTIONS_RESUME");
                            polylineResumeIntent.putExtra("polylineOptions", trackAnalysis.polylineOptions);
                            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(polylineResumeIntent);
                            
                            // ACTION_PACKET_ASH_GRAPHS_RESUME
                            Intent ashGraphsIntent = new Intent("ACTION_PACKET_ASH_GRAPHS_RESUME");
                            ashGraphsIntent.putExtra("altitudes", (Parcelable) decodedPath.altitudes);
                            ashGraphsIntent.putExtra("upAltitude", (Parcelable) decodedPath.upAltitude);
                            ashGraphsIntent.putExtra("speeds", (Parcelable) decodedPath.speeds);
                            ashGraphsIntent.putExtra("upSpeed", (Parcelable) decodedPath.upSpeed);
                            ashGraphsIntent.putExtra("heartRates", (Parcelable) decodedPath.heartRates);
                            ashGraphsIntent.putExtra("upHeartRate", (Parcelable) decodedPath.upHeartRate);
                            ashGraphsIntent.putExtra("cadences", (Parcelable) decodedPath.cadences);
                            ashGraphsIntent.putExtra("upCadence", (Parcelable) decodedPath.upCadence);
                            ashGraphsIntent.putExtra("powers", (Parcelable) decodedPath.powers);
                            ashGraphsIntent.putExtra("upPower", (Parcelable) decodedPath.upPower);
                            ashGraphsIntent.putExtra("graphInfo", (Parcelable) graphInfo);
                            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(ashGraphsIntent);
                            
                            // ACTION_PACKET_GEARS_RESUME
                            Intent gearsIntent = new Intent("ACTION_PACKET_GEARS_RESUME");
                            gearsIntent.putExtra("gears", trackAnalysis.gears);
                            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(gearsIntent);
                            
                            // Reached only after all three broadcasts. Only IOException is caught
                            // below.
                            operationSuccess = true;
                        } catch (IOException e) {
                            operationSuccess = false;
                            // On failure the new track stream is closed and cleared. The .trt copy
                            // stays under its new name.
                            AndroidCompatHelper.closeQuietly(trkOutputStream);
                            trkOutputStream = null;
                        }
                        
                        if (!operationSuccess) {
                            // A null lap stream drives the ERROR path further down.
                            lapOutputStream = null;
                        } else {
                            // recordOutput takes the new track stream only after the replay
                            // succeeded.
                            service.recordOutput = trkOutputStream;
                            
                            // Move the old laps aside and copy them into a fresh lap file
                            String fromLapExt = ".lap";
                            String toLatExt = ".lat";
                            // Same regex replacement as the track step, turning NN.lap into
                            // NN.lat.
                            String latPath = lapFile.getPath().replaceFirst(fromLapExt, toLatExt);
                            
                            File oldLap = new File(lapFile.getPath());
                            File newLat = new File(latPath);
                            
                            // Again the rename precedes opening the original name for writing,
                            // which would truncate it.
                            oldLap.renameTo(newLat);
                            
                            try {
                                FileInputStream lapInputStream = new FileInputStream(newLat);
                                // A separate LapStream reads the old laps. The service's lapStream
                                // stays the writer.
                                LapStream lapStream = new LapStream();
                                lapStream.input = null;
                                lapStream.output = null;
                                lapStream.input = new BufferedInputStream(lapInputStream);
                                
                                try {
                                    lapOutputStream = new FileOutputStream(oldLap);
                                    LapStream lapWriter = service.lapStream;
                                    lapWriter.input = null;
                                    lapWriter.output = null;
                                    lapWriter.fileOutput = lapOutputStream;
                                    lapWriter.output = new BufferedOutputStream(lapOutputStream);
                                    
                                    ArrayList laps = new ArrayList<>();
                                    Lap lap;
                                    // readLap returns null at the end. Each lap is encoded into
                                    // the writer's byte buffer and written out. A failed write is
                                    // swallowed, and the lap still joins the list that is
                                    // broadcast.
                                    while ((lap = lapStream.readLap()) != null) {
                                        if (lapWriter.output != null) {
                                            LapStream.encodeLap(lap, lapWriter.byteBuffer);
                                            try {
                                                lapWriter.output.write(lapWriter.buffer);
                                            } catch (Exception e) {}
                                        }
                                        laps.add(lap);
                                    }
                                    
                                    laps.size();
                                    // Closes the reader, then the underlying file stream
                                    // separately.
                                    lapStream.close();
                                    
                                    try {
                                        lapInputStream.close();
                                    } catch (IOException e) {}
                                    
                                    BufferedOutputStream bufferedLaps = lapWriter.output;
                                    if (bufferedLaps != null) {
                                        try {
                                            bufferedLaps.flush();
                                        } catch (Exception e) {}
                                    }
                                    
                                    // ACTION_PACKET_LAPS_RESUME
                                    Intent lapsResumeIntent = new Intent("ACTION_PACKET_LAPS_RESUME");
                                    lapsResumeIntent.putExtra("laps", laps);
                                    AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(lapsResumeIntent);
                                } catch (IOException e) {
                                    // Covers failure to open the new lap file or to read laps.
                                    // These closes can throw IOException themselves, which the
                                    // outer catch takes, still leaving lapOutputStream null.
                                    AndroidCompatHelper.closeQuietly(lapOutputStream);
                                    lapOutputStream = null;
                                    lapStream.close();
                                    lapInputStream.close();
                                }
                            } catch (IOException e) {
                                // Reached when the .lat file can't be opened for reading.
                                lapOutputStream = null;
                            }
                        }
                        
                        // Non-null only when both the track and the lap replay succeeded.
                        if (lapOutputStream != null) {
                            service.summaryOutput = lapOutputStream;
                            service.recording = true;
                            // Comes back paused, as the PAUSE_RECORDING_RESULT below tells the page.
                            service.paused = true;
                            service.loggingActive = true;
                            service.resumed = true;
                            // The sample count restarts at zero even though the trip continues.
                            service.sampleCount = 0;
                            response.putExtra("result", "OK");
                            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(response);
                            // Passes the chosen header and the replayed start point so recording
                            // picks up where the trip left off.
                            service.startRecording(latestTrip, finalDeviceSettings, startPosition);
                            multipleTripsDetected = true;
                        } else {
                            // Failure of either step ends here, reported as ERROR with append
                            // false.
                            AndroidCompatHelper.closeQuietly(trkOutputStream);
                            response.putExtra("result", "ERROR");
                            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(response);
                            multipleTripsDetected = false;
                        }
                    }
                }
                
                // ACTION_LOGGER_SERVICE_FIRST_RECORDING_RESULT
                Intent firstRecordingIntent = new Intent("ACTION_LOGGER_SERVICE_FIRST_RECORDING_RESULT");
                firstRecordingIntent.putExtra("append", multipleTripsDetected);
                AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(firstRecordingIntent);
                break;
            }
        }
    }
}
