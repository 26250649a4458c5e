/*
 * Uploads one recorded trip to the destinations chosen in a bit mask, then shares a link and
 * reports the result. run first reads lap data from a sibling .lap file. For each selected
 * destination it converts the trip into the needed file in the service's private storage and calls
 * the service's upload method, stopping at the first failure or cancellation. Completed uploads
 * are collected in resultMask, which is broadcast with result OK only when every selected step
 * succeeds. The service is stopped in every case.
 */
package app.broadcast;

import android.content.Intent;

import app.calendar.TripExporter;
import app.core.MultiRoleHelper;
import app.cycling.core.AccountQuery;
import app.shared.ValueHolder;
import app.trip.CommandDispatcher;
import app.trip.LapStream;
import com.fenmeno.cycling.misc.TrackXmlConverter;
import app.trip.TripUtil;
import ble.protocol.ApiEndpoints;
import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Lap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class UploadTask implements Runnable {
    public final String path;
    public final Accounts accounts;
    /**
     * Holds the activity name, which is passed as the text of the sharing posts.
     */
    public final String token;
    /**
     * Destination bit mask: 1, 2 and 4 pick uploads, and 8 and 16 pick link sharing, which runs
     * only when bit 1 is also set.
     */
    public final int flags;
    public final Appendix appendix;
    public final UploaderService service;

    public UploadTask(UploaderService service, String tripPath, Accounts accounts, int selectedDestinations, String activityName, boolean backupEnabled, Appendix userInfo) {
        this.service = service;
        this.path = tripPath;
        this.accounts = accounts;
        this.flags = selectedDestinations;
        this.token = activityName;
        this.appendix = userInfo;
    }

    @Override
    public final void run() {
        UploaderService uploaderService = this.service;
        System.getProperty("https.cipherSuites");
        System.getProperty("https.protocols");
        Appendix appendix = this.appendix;
        String path = this.path;
        // an existing .fit file is only used when the .trk file itself is missing
        File dataFile = null;
        if (!new File(path).exists()) {
            File fitFile = new File(path.replace(".trk", ".fit"));
            if (fitFile.exists()) {
                dataFile = fitFile;
            }
        }
        int flags = this.flags;
        // Progress total for the upload steps, computed from bits 1, 2 and 4 only.
        int total = UploaderService.bitCount(flags & 7);
        // Receives a path suffix from uploadToSyncFit that is later appended to the share link; it
        // stays null if that upload does not set it.
        ValueHolder fs = new ValueHolder(7);
        fs.value = null;
        ArrayList<Lap> laps = new ArrayList<>();
        // Laps come from a .lap file next to a .trk path; a missing lap file, or any other kind of
        // path, leaves the list empty.
        if (path.endsWith(".trk")) {
            String lapPath = path.substring(0, path.lastIndexOf(".trk")) + ".lap";
            laps = new ArrayList<>();
            readLaps:
            {
                FileInputStream lapInput;
                try {
                    lapInput = new FileInputStream(new File(lapPath));
                } catch (IOException ex) {
                    break readLaps;
                }
                LapStream lapStream = new LapStream();
                lapStream.input = null;
                lapStream.output = null;
                lapStream.input = new BufferedInputStream(lapInput);
                // A null from readLap marks the end of the lap file.
                while (true) {
                    Lap lap = lapStream.readLap();
                    if (lap == null) {
                        try {
                            lapInput.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    laps.add(lap);
                }
            }
        }
        laps.size();
        // A backup copy is written only by the first conversion that runs. Each successful upload
        // clears this flag so that later conversions do not write data.bak again.
        boolean backup = appendix.backup;
        int i = flags & 1;
        Accounts accounts = this.accounts;
        upload:
        {
            int resultMask;
            int step;
            if (i != 0) {
                uploaderService.sendProgress(total, 0, 1);
                if (dataFile != null) {
                    AccountQuery query = new AccountQuery();
                    AndroidCompatHelper.uploadFitFile(uploaderService, accounts, dataFile.getPath(), query);
                    int num = query.type;
                    // An existing .fit file counts as uploaded only with HTTP 200 or 201 and a
                    // zero query.flags.
                    if (num != 200 && num != 201) {
                        uploaderService.sendError(0, "http");
                        break upload;
                    }
                    if (query.flags != 0) {
                        uploaderService.sendError(0, (String) query.payload);
                        break upload;
                    }
                } else {
                    // The share bits (8 or 16) are passed on to the upload call.
                    boolean share = (flags >> 3 & 3) != 0;
                    FileInputStream xmlInput;
                    FileOutputStream backupOutput = null;
                    FileOutputStream xmlOutput = null;
                    try {
                        String.format("ConnectedServices %04x", appendix.flags);
                        boolean ccCycling = (appendix.flags & 0x20) != 0;
                        boolean cyclingOnly = appendix.type == 3;
                        backupOutput = backup ? uploaderService.openFileOutput("data.bak", 0) : null;
                        xmlOutput = uploaderService.openFileOutput("data.xml", 0);
                        // CC_Cycling is chosen only when appendix.flags has bit 0x20 set and
                        // appendix.type is not 3.
                        TrackXmlConverter.Type rideType = (!ccCycling || cyclingOnly) ? TrackXmlConverter.Type.Cycling : TrackXmlConverter.Type.CC_Cycling;
                        TripUtil.convertRideFile(path, laps, xmlOutput, backupOutput, rideType, appendix);
                        xmlInput = uploaderService.openFileInput("data.xml");
                    } catch (IOException ex) {
                        AndroidCompatHelper.closeQuietly(xmlOutput);
                        AndroidCompatHelper.closeQuietly(backupOutput);
                        // A failed conversion passes a null stream to uploadToSyncFit.
                        xmlInput = null;
                    }
                    // A break from any step skips the result broadcast but still reaches stopSelf.
                    if (uploaderService.checkCancelled(0) || !uploaderService.uploadToSyncFit(xmlInput, accounts, share, fs)) {
                        break upload;
                    }
                }
                if (uploaderService.checkCancelled(flags)) {
                    break upload;
                }
                // resultMask collects the bits of finished uploads, and step counts them for
                // progress reports.
                resultMask = 1;
                step = 1;
                backup = false;
            } else {
                resultMask = 0;
                step = 0;
            }
            if ((flags & 6) != 0) {
                int fitRequested = flags & 2;
                if (fitRequested != 0) {
                    uploaderService.sendProgress(total, step, 2);
                    // An existing .fit file is uploaded as it is; otherwise the trip is converted
                    // into data.fit, with the backup if one is still pending.
                    if (dataFile == null) {
                        try {
                            FileOutputStream backupOutput = backup ? uploaderService.openFileOutput("data.bak", 0) : null;
                            TripExporter.scanTrip(path, laps, uploaderService.openFileOutput("data.fit", 0), backupOutput, appendix);
                        } catch (IOException ex) {
                            uploaderService.sendError(resultMask, "unknown");
                            break upload;
                        }
                    }
                    if (uploaderService.checkCancelled(flags)) {
                        break upload;
                    }
                    FileInputStream fitInput = null;
                    try {
                        // If opening fails, fitInput stays null and the request goes ahead with
                        // it.
                        fitInput = dataFile != null ? new FileInputStream(dataFile) : uploaderService.openFileInput("data.fit");
                    } catch (IOException ex) {
                    }
                    boolean uploaded;
                    if (!uploaderService.authorizeStrava(accounts)) {
                        uploaderService.sendError(resultMask, "unknown");
                        uploaded = false;
                    } else {
                        MultiRoleHelper m2 = new MultiRoleHelper(15);
                        String response;
                        request:
                        {
                            try {
                                // Any exception while opening the connection is handled like a
                                // null response: an error is sent and the task stops.
                                m2.openConnection(30000, ApiEndpoints.apiBase + "uploads");
                            } catch (Exception ex) {
                                response = null;
                                break request;
                            }
                            m2.clearParts();
                            m2.addPart(accounts.accessTokenField, accounts.stravaAccessToken, null);
                            m2.addPart("name", appendix.name, null);
                            m2.addPart("data_type", "fit", null);
                            // The file part streams from fitInput under the name data.fit.
                            m2.addPart("file", "data.fit", fitInput);
                            response = m2.postMultipart(true, new CommandDispatcher(uploaderService, m2, 12));
                            m2.disconnect();
                        }
                        if (response == null) {
                            uploaderService.sendError(resultMask, "unknown");
                            uploaded = false;
                        } else {
                            uploaded = true;
                        }
                    }
                    // The input is closed whether or not the upload succeeded.
                    AndroidCompatHelper.closeQuietly(fitInput);
                    if (!uploaded) {
                        break upload;
                    }
                    step++;
                    resultMask |= 2;
                    if (uploaderService.checkCancelled(flags)) {
                        break upload;
                    }
                    backup = false;
                }
                // Bit 4 reuses any data.fit made for bit 2 and converts again only when that step
                // did not run and no existing .fit file is present.
                if ((flags & 4) != 0) {
                    uploaderService.sendProgress(total, step, 4);
                    if (dataFile == null && fitRequested == 0) {
                        try {
                            FileOutputStream backupOutput = backup ? uploaderService.openFileOutput("data.bak", 0) : null;
                            TripExporter.scanTrip(path, laps, uploaderService.openFileOutput("data.fit", 0), backupOutput, appendix);
                        } catch (IOException ex) {
                            uploaderService.sendError(resultMask, "unknown");
                            break upload;
                        }
                    }
                    // On failure the method is given resultMask, the set of uploads finished so
                    // far.
                    if (!uploaderService.uploadToTrainingPeaks(dataFile, accounts, appendix.name, resultMask)) {
                        break upload;
                    }
                    resultMask |= 4;
                    if (uploaderService.checkCancelled(flags)) {
                        break upload;
                    }
                }
            }
            // Sharing needs bit 1, because the link is built from the sync-fit URL plus the suffix
            // that upload left in fs.
            if (i != 0) {
                // With useAlternateServer, the URL's base is swapped for the alternate one by text
                // replacement.
                String a6 = accounts.useAlternateServer
                        ? ApiEndpoints.syncFitUrl.replace("https://sync-fit.service.example/", ApiEndpoints.alternateSyncFitUrl)
                        : ApiEndpoints.syncFitUrl;
                String suffix = fs.value;
                String url = new StringBuilder().append(a6).append(suffix != null ? suffix : "").toString();
                // Sharing progress restarts with its own total, based on bits 8 and 16.
                int shareTotal = UploaderService.bitCount(flags >> 3 & 3);
                int shareStep;
                if ((flags & 8) != 0) {
                    uploaderService.sendProgress(shareTotal, 0, 8);
                    if (!uploaderService.postToFacebook(accounts, this.token, url, resultMask) || uploaderService.checkCancelled(flags)) {
                        break upload;
                    }
                    shareStep = 1;
                } else {
                    shareStep = 0;
                }
                if ((flags & 0x10) != 0) {
                    uploaderService.sendProgress(shareTotal, shareStep, 16);
                    if (!uploaderService.postToTwitter(accounts, this.token, url, resultMask)) {
                        break upload;
                    }
                }
            }
            // Reached only when every selected step succeeded; flags carries resultMask, for
            // example 7 when all three uploads ran.
            Intent intent = new Intent("ACTION_UPLOADER_SERVICE_RESULT");
            intent.putExtra("result", "OK");
            intent.putExtra("flags", resultMask);
            AndroidCompatHelper.getLocalBroadcaster(uploaderService).sendBroadcast(intent);
        }
        // Runs after success and after every early break, ending the service once this single task
        // is done.
        uploaderService.stopSelf();
    }
}
