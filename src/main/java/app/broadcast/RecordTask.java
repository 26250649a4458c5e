/*
 * Performs one recording tick for a LoggerService. It takes a cloned packet and the aggregated
 * sensor reading, advances time and distance in the shared milestone, and feeds trip and lap
 * counters, a rolling power average and normalized power. Unless paused, it also updates calories,
 * gear usage, altitude smoothing and the ascent and slope fits. On ticks where service.tickCount
 * is 0 it appends a track point, updates the position box and writes a checksummed temp snapshot.
 * A milestone snapshot is broadcast at most about once every 950 ms. Shared service objects are
 * read or changed under their own monitors.
 */
package app.broadcast;

import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;

import app.cache.ActionDispatcher;
import app.crash.FileBrowserDialog;
import app.gear.GearMap;
import app.sensor.DeviceSettings;
import app.sensor.Header;
import app.sensor.Milestone;
import app.sensor.PacketSnapshot;
import app.sensor.SensorReading;
import app.trip.Counter;
import app.trip.CommandDispatcher;
import app.trip.GearPosition;
import app.trip.LapStream;
import app.trip.LinearFitter;
import app.trip.RenderState;
import app.trip.RingBuffer;
import app.trip.Sample;
import app.trip.TrackSummary;
import app.trip.TripHeaderFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Runs one recording tick: reads the sensors, updates the milestone and the lap and trip
 * statistics, and every mState ticks (the recording interval) writes a track point and a temp snapshot. Fields
 * without locks are touched only by this task.
 */
public final class RecordTask implements Runnable {
    public final LoggerService service;
    public final String fileName;
    public final TripCounters tripCounters;
    public final ActionDispatcher powerDispatcher;
    public final File tempDir;
    public final DeviceSettings settings;
    public final ByteBuffer lapBuffer;
    public final TripHeaderFile headerFile;
    /**
     * Is 0 or 1 and picks .tm0 or .tm1 for the next snapshot; it starts at 0.
     */
    public int tempIndex;
    /**
     * Holds the elapsedRealtime of the last milestone broadcast and throttles those broadcasts.
     */
    public long lastMilestoneTime = 0;
    /**
     * Holds the elapsedRealtime of the last notification update; starting at 0 means the first
     * tick updates once uptime exceeds 60 s.
     */
    public long lastReportTime = 0;
    /**
     * Holds the distance accumulated while not paused since the last track point; it goes into
     * packet.distance and is reset when a point is written.
     */
    public float pendingDistance = 0;

    public RecordTask(LoggerService service, String fileName) {
        this.service = service;
        this.fileName = fileName;
        this.tripCounters = new TripCounters();
        this.powerDispatcher = new ActionDispatcher(25);
        this.tempDir = new File(service.getFilesDir().getPath() + "/temp");
        this.settings = new DeviceSettings();
        // The buffer wraps settings.dataBuffer, so LapStream.encodeLap writes the current lap
        // straight into the snapshot settings.
        this.lapBuffer = ByteBuffer.wrap(this.settings.dataBuffer);
        this.headerFile = new TripHeaderFile(this.settings);
        this.tempIndex = 0;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("LoggerService.Record");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - this.lastReportTime > 60000L) {
            this.service.notificationHelper.updateNotification(false, 1, 0, 0);
            this.lastReportTime = elapsedRealtime;
        }
        PacketSnapshot packet;
        synchronized (this.service.latestPacket) {
            // The latest packet is cloned under its lock, so this tick works on a private copy
            // that other threads cannot change midway.
            packet = (PacketSnapshot) this.service.latestPacket.clone();
        }
        boolean includeExtra = (this.service.statusFlags & 8) != 0;
        SensorReading reading = this.service.deviceTable.aggregate(true, false, includeExtra, this.tripCounters, this.powerDispatcher);
        FloatTriple speedSensor = this.service.deviceTable.triple;
        float sensorSpeed;
        float distanceDelta;
        // The accumulated distance is read and zeroed in one locked step, so each increment is
        // consumed by exactly one tick.
        synchronized (speedSensor) {
            sensorSpeed = speedSensor.current;
            distanceDelta = speedSensor.accumulated;
            speedSensor.accumulated = 0.0f;
        }
        float speed = reading.speed;
        // A negative reading means none. Fall back to the sensor speed, then to 0. Distance comes
        // from reading.primaryTotal (mm) only when the reading is valid.
        if (speed < 0.0f) {
            if (sensorSpeed < 0.0f) {
                speed = 0.0f;
            } else {
                speed = sensorSpeed;
            }
        } else {
            // With a valid reading, distance comes from primaryTotal instead, for example 5200
            // giving 5.2.
            distanceDelta = reading.primaryTotal / 1000.0f;
        }
        boolean paused = this.service.paused;
        // moving is computed before the override below, so it still honours paused even on the
        // first tick.
        boolean moving = speed > 0.0f && !paused;
        // Until a first record time exists, a pause is ignored for the milestone and the paused
        // branches below.
        if (this.service.milestone.recordTime == 0L) {
            paused = false;
        }
        // Record time is the time since recordStartTime plus baseTime; for example baseTime 10000
        // and a start 2000 ms ago give 12000.
        long recordTime = elapsedRealtime - this.service.recordStartTime + this.service.baseTime;
        Milestone snapshot;
        synchronized (this.service.milestone) {
            Milestone milestone = this.service.milestone;
            long elapsedBase = this.service.milestone.recordTime;
            milestone.elapsedTime = elapsedBase == 0L ? 0L : recordTime - elapsedBase;
            long movingDelta;
            float distanceStep;
            if (!paused) {
                long sinceUpdate = elapsedRealtime - this.service.lastUpdateTime;
                // Moving time grows by the time since the previous tick, and only when speed is
                // positive.
                movingDelta = !(speed > 0.0f) ? 0L : sinceUpdate;
                this.pendingDistance += distanceDelta;
                distanceStep = distanceDelta;
            } else {
                movingDelta = 0L;
                distanceStep = 0.0f;
            }
            this.service.lastUpdateTime = elapsedRealtime;
            int autoLapMode = this.service.autoLapMode;
            // A positive auto-lap mode hands time and distance to LoggerService.addDistance;
            // otherwise trip and lap totals grow directly.
            if (autoLapMode > 0) {
                LoggerService.addDistance(this.service, autoLapMode, movingDelta, distanceStep);
            } else {
                milestone.movingTime += movingDelta;
                milestone.lapMovingTime += movingDelta;
                milestone.distance += distanceStep;
                milestone.lapDistance += distanceStep;
            }
            snapshot = (Milestone) this.service.milestone.clone();
        }
        long time = packet.time = recordTime;
        if (this.service.milestone.recordTime == 0L) {
            // The first tick fixes the milestone's record time, and elapsedTime is measured from
            // it on later ticks.
            this.service.milestone.recordTime = time;
        }
        packet.speed = speed;
        packet.cadence = reading.cadence;
        if (packet.cadence < 0) {
            packet.cadence = 0;
        }
        packet.heartRate = reading.heartRate;
        if (packet.heartRate < 0) {
            packet.heartRate = 0;
        }
        packet.power = this.powerDispatcher.getPower();
        if (packet.power < 0) {
            packet.power = 0;
        }
        packet.balance = this.powerDispatcher.getPowerBalance();
        Header gearInfo = this.service.deviceTable.state;
        byte frontGearCount = gearInfo.markerB;
        byte rearGearCount = gearInfo.markerD;
        short frontTeeth = gearInfo.lengthA;
        short rearTeeth = gearInfo.lengthB;
        byte frontGear = gearInfo.markerA;
        byte rearGear = gearInfo.markerC;
        packet.frontGear = frontGear;
        packet.rearGear = rearGear;
        packet.distance = this.pendingDistance;
        // waits until no other thread holds the lock
        synchronized (this.service.dataLock) {
        }
        DeviceTable hub = this.service.deviceTable;
        packet.calories = (int) hub.primaryLink.scale;
        // Gradient is -offset × 8.3 × 100 / 5, clamped to ±99 and truncated. For example, offset
        // -0.01 gives 1.66, which becomes 1. The offset comes from the slope fit fed further down,
        // so the value reflects earlier ticks.
        packet.gradient = (int) Math.max(Math.min(-hub.store.offset * 8.3f * 100.0f / 5.0f, 99.0f), -99.0f);
        int sensorFlags = this.service.deviceTable.combinedFlags();
        FileBrowserDialog totals = this.service.deviceTable.clockA;
        Counter speedCounter = (Counter) totals.listener;
        Counter cadenceCounter = (Counter) totals.currentPath;
        Counter heartRateCounter = (Counter) totals.filter;
        Counter powerCounter = (Counter) totals.queue;
        // Trip counters get every tick, and the moving flag tells them whether the rider is
        // moving.
        speedCounter.add(packet.speed, moving);
        cadenceCounter.add(packet.cadence, moving);
        heartRateCounter.add(packet.heartRate, moving);
        powerCounter.add(packet.power, moving);
        ((Counter) totals.entries).add(packet.gradient, moving);
        RingBuffer powerBuffer = this.service.deviceTable.scannerB;
        synchronized (powerBuffer) {
            // This is a rolling power sum over at most step samples. The new value overwrites the
            // oldest slot, and the overwritten value is subtracted once the buffer is full. For
            // example, with step 3 and values 100, 200, 300 the sum is 600; adding 400 gives 1000
            // − 100 = 900. Before any sample, size is 0 and the NaN quotient casts to 0.
            if (!paused) {
                int index = powerBuffer.start;
                long value = packet.power;
                long dropped = powerBuffer.values[index];
                long[] values = powerBuffer.values;
                values[index] = value;
                powerBuffer.total += value;
                powerBuffer.size++;
                if (powerBuffer.size > powerBuffer.step) {
                    powerBuffer.total -= dropped;
                    powerBuffer.size = powerBuffer.step;
                }
                powerBuffer.start = (index + 1) % powerBuffer.step;
            }
            snapshot.powerRollingAverage = (int) (((double) powerBuffer.total) / ((double) powerBuffer.size));
        }
        TrackSummary powerSummary = this.service.deviceTable.network;
        synchronized (powerSummary) {
            // Normalized power works on 30-sample windows. Each full window's mean is raised to
            // the fourth power and added up, the sum is averaged over the window count, and the
            // fourth root is taken with +0.5 for rounding. For example, one window averaging 200 W
            // gives 200.
            if (moving) {
                powerSummary.windowSum += (long) packet.power;
                powerSummary.windowCount++;
                if (powerSummary.windowCount >= 30) {
                    powerSummary.fourthPowerSum += Math.pow(((double) powerSummary.windowSum) / ((double) powerSummary.windowCount), 4.0d);
                    double normalized = Math.pow(powerSummary.fourthPowerSum / ((double) (powerSummary.windows + 1)), 0.25d) + 0.5d;
                    powerSummary.windows++;
                    powerSummary.normalizedPower = (int) normalized;
                    powerSummary.windowSum = 0;
                    powerSummary.windowCount -= 30;
                }
            }
            snapshot.normalizedPower = powerSummary.normalizedPower;
        }
        snapshot.speed = speedCounter.current;
        snapshot.maxSpeed = speedCounter.max;
        Milestone current = this.service.milestone;
        // Average speed uses the live milestone totals, not the snapshot taken earlier.
        snapshot.averageSpeed = LoggerService.computeSpeed(current.distance, current.movingTime);
        snapshot.hasSpeed = speedCounter.count > 0;
        snapshot.cadence = (int) cadenceCounter.current;
        snapshot.maxCadence = (int) cadenceCounter.max;
        snapshot.averageCadence = (int) cadenceCounter.average();
        snapshot.hasCadence = cadenceCounter.count > 0;
        snapshot.heartRate = (int) heartRateCounter.current;
        snapshot.maxHeartRate = (int) heartRateCounter.max;
        snapshot.averageHeartRate = (int) heartRateCounter.average();
        snapshot.hasHeartRate = heartRateCounter.count > 0;
        snapshot.power = (int) powerCounter.current;
        snapshot.maxPower = (int) powerCounter.max;
        snapshot.averagePower = (int) powerCounter.average();
        snapshot.hasPower = powerCounter.count > 0;
        Counter gradientCounter = (Counter) totals.entries;
        snapshot.gradient = (int) gradientCounter.current;
        snapshot.maxGradient = (int) gradientCounter.max;
        snapshot.averageGradient = (int) gradientCounter.average();
        snapshot.calories = packet.calories;
        FileBrowserDialog laps = this.service.deviceTable.clockB;
        // Lap counters are fed the same values as the trip counters, under the lock of the lap
        // holder.
        synchronized (laps) {
            ((Counter) laps.listener).add(packet.speed, moving);
            ((Counter) laps.currentPath).add(packet.cadence, moving);
            ((Counter) laps.filter).add(packet.heartRate, moving);
            ((Counter) laps.queue).add(packet.power, moving);
            ((Counter) laps.entries).add(packet.gradient, moving);
            snapshot.lapMaxSpeed = ((Counter) laps.listener).max;
            Milestone lapMilestone = this.service.milestone;
            snapshot.lapAverageSpeed = LoggerService.computeSpeed(lapMilestone.lapDistance, lapMilestone.lapMovingTime);
            Counter lapCadence = (Counter) laps.currentPath;
            snapshot.lapMaxCadence = (int) lapCadence.max;
            snapshot.lapAverageCadence = (int) lapCadence.average();
            Counter lapHeartRate = (Counter) laps.filter;
            snapshot.lapMaxHeartRate = (int) lapHeartRate.max;
            snapshot.lapAverageHeartRate = (int) lapHeartRate.average();
            Counter lapPower = (Counter) laps.queue;
            snapshot.lapMaxPower = (int) lapPower.max;
            snapshot.lapAveragePower = (int) lapPower.average();
            Counter lapGradient = (Counter) laps.entries;
            snapshot.lapMaxGradient = (int) lapGradient.max;
            snapshot.lapAverageGradient = (int) lapGradient.average();
        }
        LinearFitter ascentTracker = this.service.deviceTable.transport;
        synchronized (ascentTracker) {
            snapshot.ascent = ascentTracker.drift;
        }
        snapshot.sensorState = this.service.serviceMask;
        snapshot.sensorFlags = sensorFlags;
        TripCounters counters = this.tripCounters;
        snapshot.counterFirst = (byte) counters.speedBattery;
        snapshot.counterSecond = (byte) counters.cadenceBattery;
        snapshot.counterThird = (byte) counters.heartRateBattery;
        snapshot.powerBattery = (byte) this.powerDispatcher.getBatteryLevel();
        snapshot.powerFlags = this.powerDispatcher.deviceFlags();
        ComputerManager settingManager = this.service.computerManager;
        ComputerSetting setting = settingManager.setting;
        // Bit 32: any of the three low characteristic bits of the connected computer is set.
        if ((settingManager.mode & 7) != 0) {
            sensorFlags |= 32;
        }
        // A NaN packet altitude means no altitude; otherwise bit 128 is set, and a known pressure
        // altitude sets bit 512.
        boolean noAltitude = Double.isNaN(packet.altitude);
        if (!noAltitude) {
            sensorFlags |= 128;
        }
        AltitudeHolder altitude = this.service.deviceTable.altitude;
        synchronized (altitude) {
            if (!Float.isNaN(altitude.altitude)) {
                sensorFlags |= 512;
            }
        }
        // Flags are ORed into recordOptions together with bit 1, so a flag set once stays set for
        // the rest of the ride here.
        this.service.recordOptions = sensorFlags | 1 | this.service.recordOptions;
        GearMap gearMap = this.service.deviceTable.ticker;
        // Everything from here to the tick counter runs only when not paused, including writing
        // track points.
        if (!paused) {
            if (packet.speed > 0.0f) {
                Sample calorieSample = this.service.deviceTable.primaryLink;
                // The calorie increment is recomputed on each moving tick. With heart rate it is
                // hr × 0.0025 − 0.1166, only for hr ≥ 90 and only when size is 0; for example 120
                // gives 0.1834. Without heart rate it comes from speed in km/h; for example 10 m/s
                // is 36 km/h and gives about 0.2864. Since size alternates 0 and 1, the heart-rate
                // term is added on every other moving tick.
                calorieSample.offset = 0.0f;
                int heartRate = reading.heartRate;
                if (heartRate >= 0) {
                    if (calorieSample.size == 0 && heartRate >= 90) {
                        calorieSample.offset = heartRate * 0.0025f - 0.1166f;
                    }
                } else {
                    float readingSpeed = reading.speed;
                    if (readingSpeed >= 0.0f) {
                        float kmh = readingSpeed * 3600.0f / 1000.0f;
                        calorieSample.offset = (float) Math.pow(kmh, 3.0) * 5.09E-6f + 0.00136f * kmh;
                    } else if (sensorSpeed >= 0.0f) {
                        float kmh = sensorSpeed * 3600.0f / 1000.0f;
                        calorieSample.offset = (float) Math.pow(kmh, 3.0) * 5.09E-6f + 0.00136f * kmh;
                    }
                }
                calorieSample.scale += calorieSample.offset;
                calorieSample.size = (calorieSample.size + 1) % 2;
            }
            GearPosition lastGear = (GearPosition) gearMap.table;
            int gearChanged;
            // A gear change is counted whenever the front or rear position differs from the
            // previous tick.
            if (lastGear.front == frontGear && lastGear.rear == rearGear) {
                gearChanged = 0;
            } else {
                gearMap.changes++;
                gearChanged = 1;
            }
            lastGear.front = frontGear;
            lastGear.rear = rearGear;
            // front gear in the low 3 bits, rear gear in the next 5 bits
            int gearIndex = (byte) ((frontGear == -1 ? (byte) 0 : frontGear) & 7 | ((rearGear == -1 ? (byte) 0 : rearGear) & 0x1f) << 3) & 0xff;
            int mostUsedIndex = gearMap.lastIndex;
            float[] values = (float[]) gearMap.values;
            // The tick's distance is added to the current gear's total, and that gear becomes the
            // most used if its total now exceeds the previous leader's.
            if (values[mostUsedIndex] < (values[gearIndex] += distanceDelta)) {
                gearMap.lastIndex = gearIndex;
            }
            // Altitude is averaged over 5 samples while moving: the reading speed must be positive
            // or the sensor speed at least 0.8333333, which is 3 km/h in m/s. Every fifth sample
            // the sum divided by 5 becomes the smoothed value and the sum restarts.
            if (!noAltitude && (reading.speed > 0.0f || sensorSpeed >= 0.8333333f)) {
                Sample altitudeSample = this.service.deviceTable.secondaryLink;
                float value = (float) packet.altitude;
                float sum = altitudeSample.offset += value;
                if ((altitudeSample.size = (altitudeSample.size + 1) % 5) == 0) {
                    Float.isNaN(altitudeSample.scale);
                    altitudeSample.scale = sum / 5;
                    altitudeSample.offset = 0.0f;
                }
            }
            if (!noAltitude) {
                float value = (float) packet.altitude;
                // The ascent fit takes the cumulative distance as x and altitude as y.
                float fitDistance = ascentTracker.lastSlope += distanceDelta;
                CommandDispatcher fitResult = ascentTracker.owner;
                ascentTracker.listener.sample(fitDistance, value, fitResult);
            }
            if (noAltitude) {
                // NaN altitude is replaced by 0 only after the fits, so the track point stores 0
                // instead of NaN.
                packet.altitude = 0.0d;
            }
            float pressureAltitude;
            synchronized (altitude) {
                pressureAltitude = !Float.isNaN(altitude.altitude) ? altitude.altitude : 0.0f;
            }
            RenderState slopeTracker = this.service.deviceTable.store;
            // The slope fit uses pressure altitude, or 0 when none is known, against cumulative
            // distance.
            float slopeDistance = slopeTracker.scale += distanceDelta;
            CommandDispatcher slopeResult = slopeTracker.track;
            slopeTracker.settings.sample(slopeDistance, pressureAltitude, slopeResult);
            if (setting != null) {
                snapshot.clockMode = setting.clockMode;
                snapshot.unitMode = setting.unitMode;
            }
            // Track point and temp snapshot are written only when tickCount is 0, that is once
            // every mState ticks (the recording interval).
            if (this.service.tickCount == 0) {
                this.pendingDistance = 0.0f;
                synchronized (this.service.trackWriter) {
                    // If fill reports failure, the writer and its file are closed; otherwise the
                    // buffered output is flushed and marked.
                    if (!this.service.trackWriter.fill(packet, sensorFlags)) {
                        this.service.trackWriter.close();
                        try {
                            this.service.recordOutput.close();
                        } catch (IOException e) {
                        }
                    } else {
                        BufferedOutputStream bufferedOutputStream = (BufferedOutputStream) this.service.trackWriter.bufferedOutput;
                        if (bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.flush();
                            } catch (Exception e) {
                            }
                        }
                        this.service.trackWriter.markFlushed();
                    }
                }
                long elapsedBase = this.service.milestone.recordTime;
                this.settings.stampA = elapsedBase == 0L ? this.service.baseTime : elapsedBase;
                float totalDistance;
                synchronized (this.service.milestone) {
                    Milestone milestone = this.service.milestone;
                    this.settings.stampD = milestone.elapsedTime;
                    this.settings.stampB = milestone.movingTime;
                    totalDistance = this.settings.levelA = milestone.distance;
                    this.settings.stampE = milestone.lapMovingTime;
                    this.settings.levelB = milestone.lapDistance;
                }
                Intent gearIntent;
                // gearChanged reflects only this tick, so a change on a tick that writes no point
                // is not broadcast.
                if (gearChanged != 0) {
                    gearIntent = new Intent("ACTION_PACKET_GEAR");
                    Gear gear = new Gear();
                    gear.distance = totalDistance;
                    gear.front = frontGear;
                    gear.rear = rearGear;
                    gearIntent.putExtra("gear", (Parcelable) gear);
                } else {
                    gearIntent = null;
                }
                if (gearIntent != null) {
                    AndroidCompatHelper.getLocalBroadcaster(this.service).sendBroadcast(gearIntent);
                }
                // Bit 64 of recordOptions enables the position box. Each corner starts as NaN and
                // takes the first value seen; after that startValue and endValue keep the minimum
                // latitude and longitude, and minValue and maxValue keep the maximum ones.
                if (((this.settings.countA = this.service.recordOptions) & 64) != 0) {
                    FloatRange range = this.service.altitude;
                    float latitude = (float) packet.latitude;
                    float longitude = (float) packet.longitude;
                    if (Float.isNaN(range.startValue)) {
                        range.startValue = latitude;
                    } else {
                        range.startValue = Math.min(range.startValue, latitude);
                    }
                    if (Float.isNaN(range.endValue)) {
                        range.endValue = longitude;
                    } else {
                        range.endValue = Math.min(range.endValue, longitude);
                    }
                    if (Float.isNaN(range.minValue)) {
                        range.minValue = latitude;
                    } else {
                        range.minValue = Math.max(range.minValue, latitude);
                    }
                    if (Float.isNaN(range.maxValue)) {
                        range.maxValue = longitude;
                    } else {
                        range.maxValue = Math.max(range.maxValue, longitude);
                    }
                }
                FloatRange bounds = this.service.altitude;
                this.settings.rateA = bounds.startValue;
                this.settings.rateB = bounds.endValue;
                this.settings.rateC = bounds.minValue;
                this.settings.rateD = bounds.maxValue;
                this.settings.tempMode = this.service.activityType;
                this.settings.countA = this.service.recordOptions;
                this.service.fillSnapshot(this.settings, this.service.deviceTable);
                synchronized (this.service.currentLap) {
                    Lap lap = this.service.currentLap;
                    this.settings.stampC = lap.startTime;
                    LapStream.encodeLap(lap, this.lapBuffer);
                }
                // Snapshots alternate between two files, so a write in progress never overwrites
                // the last complete snapshot.
                File file = new File(this.tempDir, this.fileName.concat(this.tempIndex == 0 ? ".tm0" : ".tm1"));
                DeviceSettings header = this.headerFile.header;
                header.magic = 40132980;
                header.checksum = this.headerFile.checksum();
                ByteBuffer buffer = this.headerFile.byteBuffer;
                ((Buffer) buffer).rewind();
                // The header's byte buffer is rewound and the magic value and checksum are put at
                // its start before the header bytes are written.
                buffer.putInt(40132980);
                buffer.putInt(this.headerFile.header.checksum);
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(file);
                    stream.write(this.headerFile.buffer);
                    stream.flush();
                    stream.getFD().sync();
                    stream.close();
                } catch (IOException e) {
                    AndroidCompatHelper.closeQuietly(stream);
                }
                // alternates between the two temp files
                this.tempIndex ^= 1;
                // Setting recording here releases ControlTask's wait loop during a stop.
                this.service.recording = true;
            }
            // The counter wraps at mState; with mState 5, points are written on ticks 0, 5, 10 and
            // so on, counting only unpaused ticks.
            this.service.tickCount = (this.service.tickCount + 1) % this.service.mState;
        }
        int gearChanges = gearMap.changes;
        int mostUsed = gearMap.lastIndex;
        // Decodes the most-used index in the layout above; for example 42 gives front 2 and rear
        // 5, and a zero part becomes -1.
        byte front = (byte) ((byte) mostUsed & 7);
        byte mostUsedFront = front == 0 ? (byte) -1 : front;
        byte rear = (byte) ((byte) mostUsed >> 3 & 0x1f);
        byte mostUsedRear = rear == 0 ? (byte) -1 : rear;
        snapshot.frontGearCount = frontGearCount;
        snapshot.rearGearCount = rearGearCount;
        snapshot.frontTeeth = frontTeeth;
        snapshot.rearTeeth = rearTeeth;
        snapshot.gearChanges = gearChanges;
        snapshot.mostUsedFront = mostUsedFront;
        snapshot.mostUsedRear = mostUsedRear;
        // Milestones are broadcast at most about once every 950 ms, while counters still update
        // every tick.
        if (elapsedRealtime - this.lastMilestoneTime > 950L) {
            Intent intent = new Intent("ACTION_PACKET_MILESTONE");
            intent.putExtra("milestone", snapshot);
            AndroidCompatHelper.getLocalBroadcaster(this.service).sendBroadcast(intent);
            this.lastMilestoneTime = elapsedRealtime;
        }
        String.format(Locale.US, "%d.%03d", Long.valueOf(snapshot.elapsedTime / 1000L), Long.valueOf(snapshot.elapsedTime % 1000L));
    }
}
