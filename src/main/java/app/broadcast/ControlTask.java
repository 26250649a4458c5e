/*
 * Runs one of two jobs chosen by kind: kind 0 stops a recording on a LoggerService, and kind 1
 * toggles the Bluetooth icon of a FunctionView. Stopping first waits until the recording loop has
 * set service.recording. It then closes the track and lap outputs, updates the computers and
 * writes the current computer setting. Next it serializes a trip summary into the temp folder and
 * deletes the temp snapshots once that summary is synced. Finally it resets the service to ready,
 * schedules a BackgroundTask carrying the milestone and result intents, and broadcasts a thumbnail
 * request with the ride's bounding box.
 */
package app.broadcast;

import android.content.Intent;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

import app.ble.BackgroundTask;
import app.cycling.core.CyclingComputer;
import app.cycling.core.CyclingComputer2;
import app.sensor.DeviceSettings;
import app.sensor.Milestone;
import app.trip.TripHeaderFile;
import app.ui.FunctionView;
import app.intent.Utils;

public final class ControlTask implements Runnable {
    /**
     * 0 selects stopRecording and any other value selects toggleIcon; only the constructors set
     * it.
     */
    public final int kind;
    public final Object target;
    /**
     * For kind 0 it records whether the stop came from the computer ("CC") or the app ("APP"); for
     * kind 1 it is the current icon phase, starting false.
     */
    public boolean flag;

    public ControlTask(final FunctionView functionView) {
        this.kind = 1;
        this.target = functionView;
    }

    public ControlTask(final LoggerService service, final boolean fromComputer) {
        this.kind = 0;
        this.target = service;
        this.flag = fromComputer;
    }

    private final void stopRecording() {
        final LoggerService service = (LoggerService) this.target;
        final boolean fromComputer = this.flag;
        Lap currentLap = service.currentLap;
        // A lap with startTime 0 has not been started, so a new lap is added; otherwise the
        // running lap is sent as the final one.
        if (currentLap.startTime == 0L) {
            service.addLap(0, true);
        }
        else {
            service.sendLap(currentLap, true);
        }
        // Polls every 100 ms until service.recording is true, which RecordTask sets after writing
        // a temp snapshot. If recording never becomes true, this loop does not end.
        while (!service.recording) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        }
        LoggerService.scheduler.cancelTask(0);
        // Each writer is closed under its own lock so that a recording tick holding the lock
        // finishes its write first. Close failures on the file streams are ignored.
        synchronized (service.trackWriter) {
            service.trackWriter.close();
            try {
                FileOutputStream stream = service.recordOutput;
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException e) {}
        }
        synchronized (service.lapStream) {
            service.lapStream.close();
            try {
                FileOutputStream stream = service.summaryOutput;
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException e) {}
        }
        service.deviceTable.transport.fit(true);
        final CyclingComputer computer = service.deviceController.computer;
        computer.changeState(true, true, false);
        computer.setState(computer.currentState);
        ComputerSetting setting;
        // The setting is cloned under the manager's lock, and the copy is written outside it so
        // the lock is not held during the write.
        synchronized (service.computerManager) {
            setting = service.computerManager.setting;
            if (setting != null) {
                setting = (ComputerSetting) setting.clone();
            }
        }
        if (setting != null) {
            service.writeComputerSetting(setting);
        }
        service.notificationHelper.stopNotification();
        final DeviceSettings deviceSettings = new DeviceSettings();
        final TripHeaderFile headerFile = new TripHeaderFile(deviceSettings);
        final long elapsedBase = service.milestone.recordTime;
        // The summary start time is the milestone's first record time, or baseTime if no tick has
        // set it yet.
        deviceSettings.stampA = elapsedBase == 0L ? service.baseTime : elapsedBase;
        synchronized (service.milestone) {
            Milestone milestone = service.milestone;
            deviceSettings.stampB = milestone.movingTime;
            deviceSettings.levelA = milestone.distance;
        }
        deviceSettings.countA = service.recordOptions;
        service.fillSnapshot(deviceSettings, service.deviceTable);
        final File file = new File(Utils.appendFilePath(service.getFilesDir(), new StringBuilder(), "/temp"));
        // Base name and summary name come from the record name, for example "ride.trk" gives
        // "ride" and "ride.tad".
        final String s = service.recordName.replaceFirst(".trk", "");
        final String summaryName = service.recordName.replaceFirst(".trk", ".tad");
        final File summaryFile = new File(file, summaryName);
        DeviceSettings header = headerFile.header;
        header.magic = 40132980;
        // The checksum is computed after the magic value is set, so it reflects the header as it
        // will be stored.
        header.checksum = headerFile.checksum();
        DeviceSettings summary = headerFile.header;
        boolean summarySaved = false;
        try (FileOutputStream stream = new FileOutputStream(summaryFile);
             ObjectOutputStream objectStream = new ObjectOutputStream(stream)) {
            objectStream.writeObject(summary);
            objectStream.flush();
            stream.flush();
            // summarySaved becomes true only after the file descriptor is synced, so the snapshot
            // deletes below run only when the summary reached storage.
            stream.getFD().sync();
            summarySaved = true;
        }
        catch (IOException e) {}
        // Temp snapshots are deleted only once the summary is written. Otherwise they stay, and
        // LoggerTask restores the ride from them at the next start.
        if (summarySaved) {
            new File(file, Utils.concat2(s, ".tmp")).delete();
            new File(file, Utils.concat2(s, ".tm0")).delete();
            new File(file, Utils.concat2(s, ".tm1")).delete();
            // A ride restored at start (LoggerTask) keeps its replayed track and laps as .trt and .lat.
            new File(file, Utils.concat2(s, ".trt")).delete();
            new File(file, Utils.concat2(s, ".lat")).delete();
        }
        // With 30 trips stored (retryCount + 1), both computers show their memory-full state.
        if (service.retryCount + 1 >= 30) {
            final CyclingComputer2 cyclingComputer2 = (CyclingComputer2) service.computerBridge.computer;
            cyclingComputer2.setState(cyclingComputer2.screenI);
            final CyclingComputer computer2 = service.deviceController.computer;
            computer2.setState(computer2.lapState);
        }
        final Intent milestoneIntent = new Intent("ACTION_PACKET_MILESTONE");
        milestoneIntent.putExtra("milestone", new Milestone());
        final Intent resultIntent = new Intent("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
        resultIntent.putExtra("result", "OK");
        resultIntent.putExtra("time", deviceSettings.stampA);
        resultIntent.putExtra("file", service.recordName);
        resultIntent.putExtra("distance", deviceSettings.levelA);
        // The result carries the summary start time, the record file name, the total distance and
        // which side asked for the stop.
        resultIntent.putExtra("caller", fromComputer ? "CC" : "APP");
        // Back to ready, neither recording nor paused, so that the next ride starts afresh.
        service.recording = false;
        service.paused = false;
        DispatchHandler timerPool = LoggerService.scheduler;
        BackgroundTask task = new BackgroundTask(service, milestoneIntent, resultIntent, 3);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // This stop waits for its own thumbnail; ACTION_THUMBNAIL_RESULT sets forceStop again.
        service.forceStop = false;
        // Scheduled under id 5 with no initial delay and a 100 ms period; the milestone and result
        // intents travel with this task.
        timerPool.scheduleRepeating(5, task, 0L, 100L);
        final String thumbnailName = service.recordName.replaceFirst(".trk", ".png");
        final String path = new File(file, thumbnailName).getPath();
        Intent thumbnailIntent = new Intent("ACTION_THUMBNAIL_REQUEST");
        thumbnailIntent.putExtra("path", path);
        FloatRange bounds = service.altitude;
        LatLng latLngMin;
        LatLng latLngMax;
        // The box is sent only if all four corners are known. In RecordTask's updates startValue
        // and endValue hold the minimum latitude and longitude, and minValue and maxValue hold the
        // maximum latitude and longitude. So latLngMin is the south-west corner and latLngMax the
        // north-east one; with any NaN both are sent as null.
        if (!Float.isNaN(bounds.startValue) && !Float.isNaN(bounds.endValue) && !Float.isNaN(bounds.minValue) && !Float.isNaN(bounds.maxValue)) {
            FloatRange minRange = service.altitude;
            latLngMin = new LatLng(minRange.startValue, minRange.endValue);
            FloatRange maxRange = service.altitude;
            latLngMax = new LatLng(maxRange.minValue, maxRange.maxValue);
        }
        else {
            latLngMin = null;
            latLngMax = null;
        }
        thumbnailIntent.putExtra("latLngMin", latLngMin);
        thumbnailIntent.putExtra("latLngMax", latLngMax);
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(thumbnailIntent);
    }

    private final void toggleIcon() {
        FunctionView view;
        // View value 4 is INVISIBLE and 0 is VISIBLE. Because flag starts false, the first run
        // shows the icon and each later run flips it.
        if (this.flag) {
            view = (FunctionView) this.target;
            view.bluetoothIcon.setVisibility(4);
        }
        else {
            view = (FunctionView) this.target;
            view.bluetoothIcon.setVisibility(0);
        }
        this.flag ^= true;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.stopRecording();
                return;
            }
            default: {
                this.toggleIcon();
                return;
            }
        }
    }
}
