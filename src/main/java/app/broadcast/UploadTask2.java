/*
 * Runs one trip upload as a sequence of steps picked by bits in flags: bit 1 sends an exported XML
 * file to sync.Fit, bit 2 posts the deserialized trip to Strava, bit 4 sends a summary file to
 * TrainingPeaks, and bits 8 and 16 post a link to the sync.Fit trip on Facebook and Twitter. Steps
 * run in that order and share the success bitmask, the progress counters and the holder that
 * receives the sync.Fit id. A failing step leaves the labeled block, so the OK broadcast is sent
 * only when every requested step passes, and the service is stopped in both cases.
 */
package app.broadcast;

import android.content.Intent;

import app.calendar.TripExporter;
import app.trip.TripUtil;
import app.util.TypedHandler;
import app.shared.ValueHolder;
import app.core2.HttpClient;
import ble.protocol.ApiEndpoints;

import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import java.net.HttpURLConnection;

public final class UploadTask2 implements Runnable {
    /**
     * Bitmask of requested steps; bits 1, 2 and 4 form the upload phase and bits 8 and 16 form the
     * social phase.
     */
    public final int flags;
    public final int fileFormat;
    /**
     * Handed to the Strava form encoder together with the trip.
     */
    public final boolean forceUpload;
    public final String path;
    /**
     * Passed to the Facebook and Twitter posts only.
     */
    public final String sessionKey;
    public final Accounts accounts;
    public final UploaderService service;

    /**
     * Only stores its arguments; nothing starts until run is called.
     */
    public UploadTask2(UploaderService service, String trip_path, Accounts accounts, int flags, String session_key, boolean force, int format) {
        this.service = service;
        this.path = trip_path;
        this.accounts = accounts;
        this.flags = flags;
        this.sessionKey = session_key;
        this.forceUpload = force;
        this.fileFormat = format;
    }

    @Override
    public final void run() {
        int success = 0;
        TripV3 trip = null;
        UploaderService service = this.service;
        int flags = this.flags;
        // Counts the upload steps for progress reports, e.g. flags 27 (bits 1, 2, 8, 16) gives
        // bitCount(3) = 2.
        int unknown_progress_max = UploaderService.bitCount(flags & 7);
        int progress_inc = 0;
        String trip_path = this.path;
        Accounts accounts = this.accounts;
        // Receives the id of the sync.Fit upload, which the social phase reads later to build the
        // trip link.
        ValueHolder refs = new ValueHolder(7);
        refs.value = null;
        // leaving this block early skips the result broadcast
        upload:
        {
            if ((flags & 1) != 0) {
                /* sync.Fit */
                service.sendProgress(unknown_progress_max, 0, 1);
                String endpoint = "data.xml";
                FileInputStream syncInput = null;
                try {
                    // An IOException here leaves syncInput null, and that null is still passed to
                    // the sync.Fit upload below.
                    TripUtil.exportSavedTrip(trip_path, service.openFileOutput(endpoint, 0), this.fileFormat);
                    syncInput = service.openFileInput(endpoint);
                } catch (IOException exception) {
                }
                // The third argument is true when either social bit (8 or 16) is also set.
                if (service.uploadToSyncFit(syncInput, accounts, (flags >> 3 & 3) != 0, refs)) {
                    progress_inc = 1;
                    success = 1;
                } else {
                    break upload;
                }
            }
            if ((flags & 6) != 0) {
                /* summary */
                try {
                    FileInputStream summary_input = new FileInputStream(new File(trip_path));
                    ObjectInputStream objectable;
                    // If the object stream cannot be opened, the file stream is closed before the
                    // exception is rethrown to the outer catch.
                    try {
                        objectable = new ObjectInputStream(summary_input);
                    } catch (IOException e) {
                        summary_input.close();
                        throw e;
                    }
                    try {
                        // Any failure in reading the object is only printed, so trip stays null
                        // and the check below reports the error.
                        trip = (TripV3) objectable.readObject();
                    } catch (EOFException e) {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    try {
                        objectable.close();
                        summary_input.close();
                    } catch (Exception e3) {
                    }
                } catch (IOException e4) {
                }
                // Both Strava and TrainingPeaks need the trip, so a failed read ends the run with
                // the bits earned so far.
                if (trip == null) {
                    service.sendError(success, "unknown");
                    break upload;
                }
                if ((flags & 2) != 0) {
                    service.sendProgress(unknown_progress_max, progress_inc, 2);
                    String endpoint = "data.fit";
                    try {
                        // Writes data.fit even though the Strava request below posts the trip
                        // through the form encoder instead of this file; the TrainingPeaks step
                        // reuses it.
                        TripExporter.exportSummary(trip_path, service.openFileOutput(endpoint, 0), this.fileFormat);
                    } catch (IOException exception) {
                    }
                    // Checking cancellation after the export and before authorizing avoids opening
                    // a Strava session that will not be used.
                    if (service.checkCancelled(flags)) {
                        break upload;
                    }
                    boolean authorized = service.authorizeStrava(accounts);
                    if (!authorized) {
                        service.sendError(success, "unknown");
                        break upload;
                    }
                    HttpClient client = new HttpClient();
                    boolean success2 = false;
                    String post_url = ApiEndpoints.stravaApiUrl + "activities";
                    int code = 0;
                    String content = null;
                    boolean connected = false;
                    try {
                        client.openConnection(post_url);
                        connected = true;
                    } catch (Exception exception) {
                    }
                    if (connected) {
                        // The encoder builds the request body from the accounts and the trip, with
                        // forceUpload passed along.
                        FormUrlEncoded encoded_strava = new FormUrlEncoded(new TypedHandler(6), accounts, trip, this.forceUpload);
                        content = client.postRequest("application/x-www-form-urlencoded", HttpClient.successCodes, encoded_strava);
                        try {
                            // The response code is read before disconnecting; if reading it fails,
                            // code stays 0 and the upload counts as failed.
                            code = ((HttpURLConnection) client.connection).getResponseCode();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                        ((HttpURLConnection) client.connection).disconnect();
                        client.connection = null;
                        // Only HTTP 201 with a non-null body counts as a created activity.
                        if (code == 201 && content != null) {
                            success2 = true;
                        }
                    }
                    if (!success2) {
                        service.sendError(success, "unknown");
                        break upload;
                    }
                    // Moves the progress position forward so a following TrainingPeaks report
                    // shows the next step.
                    progress_inc++;
                    success |= 2;
                    if (service.checkCancelled(flags)) {
                        break upload;
                    }
                }
                if ((flags & 4) != 0) {
                    /* trainingPeaks */
                    service.sendProgress(unknown_progress_max, progress_inc, 4);
                    String endpoint = "data.fit";
                    // the file is already written when the previous step ran
                    if ((flags & 2) == 0) {
                        try {
                            TripExporter.exportSummary(trip_path, service.openFileOutput(endpoint, 0), this.fileFormat);
                        } catch (IOException e) {
                            service.sendError(success, "unknown");
                            break upload;
                        }
                    }
                    // The trip name and the success bits gathered so far go with the upload.
                    boolean success_training_peaks = service.uploadToTrainingPeaks(null, accounts, trip.mName, success);
                    if (!success_training_peaks) {
                        break upload;
                    }
                    success |= 4;
                    if (service.checkCancelled(flags)) {
                        break upload;
                    }
                }
            }
            // The social posts are tied to bit 1, because the shared link points at the sync.Fit
            // trip; without bit 1, bits 8 and 16 are ignored.
            if ((flags & 1) != 0) {
                String trip_id = "";
                StringBuilder webBuilder = new StringBuilder();
                if (accounts.useAlternateServer) {
                    // With the alternate server, its base replaces the default host prefix in the
                    // trip URL.
                    webBuilder.append(ApiEndpoints.syncFitTripUrl.replace("https://sync.example/", ApiEndpoints.alternateSyncFitBase));
                } else {
                    webBuilder.append(ApiEndpoints.syncFitTripUrl);
                }
                String uploaded_fit_id = refs.value;
                // If sync.Fit returned no id, the link ends at the bare trip URL.
                if (uploaded_fit_id != null) {
                    trip_id = uploaded_fit_id;
                }
                webBuilder.append(trip_id);
                trip_id = webBuilder.toString();
                // Progress restarts for the social phase, e.g. flags 27 gives (27 >> 3) & 3 = 3,
                // so a maximum of 2.
                unknown_progress_max = UploaderService.bitCount(flags >> 3 & 3);
                String session_key = this.sessionKey;
                progress_inc = 0;
                if ((flags & 8) != 0) {
                    service.sendProgress(unknown_progress_max, 0, 8);
                    // The success bitmask from the upload phase is passed along with the trip
                    // link.
                    boolean success_facebook = service.postToFacebook(accounts, session_key, trip_id, success);
                    if (!success_facebook) {
                        break upload;
                    }
                    progress_inc = 1;
                }
                if ((flags & 0x10) != 0) {
                    service.sendProgress(unknown_progress_max, progress_inc, 16);
                    boolean success_twitter = service.postToTwitter(accounts, session_key, trip_id, success);
                    if (!success_twitter) {
                        break upload;
                    }
                }
            }
            // Reached only when no step broke out; flags carries the success bits, such as 7 when
            // all three uploads passed.
            Intent intent = new Intent("ACTION_UPLOADER_SERVICE_RESULT");
            intent.putExtra("result", "OK");
            intent.putExtra("flags", success);
            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
        }
        // Runs whether or not a step broke out of the block, so the service shuts down after each
        // task.
        service.stopSelf();
    }
}
