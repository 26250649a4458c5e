/*
 * Uploads an encrypted backup to Drive through a resumable session, first creating the folder if
 * queryBackupFiles found none. If the pair's first slot holds an existing backup file, that file
 * is updated through a PATCH override; otherwise a new file is created inside the folder. The
 * session is opened with metadata and the declared length. The bytes then go in PUT chunks whose
 * bodies EncryptedFileContent produces from cipherState, with progress broadcast after each chunk.
 * broadcastFileCreated reports 0 and true on success, or else the HTTP status, -1, -2 or -3 and
 * false.
 */
package app.drive;


import app.broadcast.AndroidCompatHelper;
import app.cache.ChannelSeries;
import app.trip2.FitReader;
import auth.client.RecoverableAuthException;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import app.startup.HttpStatusUtils;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class DriveUploadTask implements Callable {
    public final DriveBackupManager driveHelper;
    /**
     * Every EncryptedFileContent chunk reads from this shared state in turn, so each chunk
     * continues where the previous one stopped.
     */
    public final FitReader cipherState;
    public final Context context;
    /**
     * The total length declared to Drive; the chunk sizes in runUpload add up to exactly this
     * value.
     */
    public final long fileSize;

    public DriveUploadTask(DriveBackupManager driveHelper, Context context, long fileSize, FitReader cipherState) {
        this.driveHelper = driveHelper;
        this.context = context;
        this.fileSize = fileSize;
        this.cipherState = cipherState;
    }

    /**
     * Does the whole upload for call; the caught exception types are reported by broadcast and not
     * rethrown.
     */
    public final void runUpload() {
        final long folderSize = this.fileSize;
        final Context context = this.context;
        final DriveBackupManager driveHelper = this.driveHelper;
        // status code reported when the server rejects a request; -1 for other failures
        int errorStatus = -1;
        try {
            final ChannelSeries found = DriveBackupManager.queryBackupFiles(driveHelper);
            DriveBackupManager.checkFile(driveHelper, (File) found.second);
            DriveBackupManager.checkFile(driveHelper, (File) found.first);
            // Without a folder, one is created first so the new file has a parent; the parsed
            // response fills the empty slot.
            if ((File) found.second == null) {
                final File folder = new File();
                folder.setName("Sample Rides");
                folder.setMimeType("application/vnd.google-apps.folder");
                final Drive.Files.Create createFolder = DriveBackupManager.getDrive(driveHelper).files().create(folder);
                // Only the id field is requested, which is all the later setParents call reads.
                createFolder.setFields("id");
                final HttpRequest driveRequest = createFolder.buildHttpRequest();
                driveRequest.setThrowExceptionOnExecuteError(false);
                final HttpResponse driveResponse = driveHelper.executeRequest(driveRequest);
                final int status = driveResponse.getStatusCode();
                if (HttpStatusUtils.isSuccess(status)) {
                    try {
                        // The response is disconnected even if parsing fails.
                        found.second = DriveBackupManager.getParser().fromInputStream(driveResponse.getContent(), File.class);
                    } finally {
                        driveResponse.disconnect();
                    }
                } else {
                    final String errorInfo = driveResponse.getStatusMessage();
                    driveResponse.disconnect();
                    // The status is stored before the throw so the ExecutionException handler can
                    // broadcast it.
                    errorStatus = status;
                    throw new ExecutionException(errorInfo, new Throwable());
                }
            }
            final File file = new File();
            file.setName("backup.bin");
            file.setMimeType("application/octet-stream");
            // Parents are set only when creating; update metadata leaves them out.
            if ((File) found.first == null) {
                file.setParents(Collections.singletonList(((File) found.second).getId()));
            }
            // The app properties attached to the file describe the uploading app and device, in
            // insertion order.
            final Map<String, String> driveMap = new LinkedHashMap<>();
            driveMap.put("app_id", "com.example.rides");
            driveMap.put("app_version", "3.1.16.2");
            driveMap.put("os_version", Build.VERSION.RELEASE);
            driveMap.put("model", Build.MODEL);
            driveMap.put("friendly_model", Settings.Secure.getString(context.getContentResolver(),
                    "lock_screen_owner_info"));
            file.setAppProperties(driveMap);
            // The media content is handed to the Drive request builder, but the POST built below
            // uses only that request's URL and getHttpContent. The real bytes are sent later in
            // chunks.
            final InputStream inputStream = new EmptyInputStream();
            final InputStreamContent inputStreamContent = new InputStreamContent("application/octet-stream", inputStream);
            inputStreamContent.setLength(folderSize);
            final HttpRequest driveRequest;
            final HttpHeaders headers;
            if ((File) found.first != null) {
                AbstractGoogleClientRequest updateFile = DriveBackupManager.getDrive(driveHelper).files()
                        .update(((File) found.first).getId(), file, inputStreamContent)
                        .set("uploadType", "resumable");
                GenericUrl buildHttpRequestUrl = updateFile.buildHttpRequestUrl();
                HttpContent getHttpContent = updateFile.getHttpContent();
                // The request is rebuilt as a plain POST so the resumable session can be started
                // by hand and its Location header read.
                driveRequest = DriveBackupManager.getDrive(driveHelper).getRequestFactory()
                        .buildRequest("POST", buildHttpRequestUrl, getHttpContent);
                headers = driveRequest.getHeaders();
                // The override header turns this POST into the PATCH that a Drive files update
                // uses.
                headers.set("X-HTTP-Method-Override", "PATCH");
            } else {
                AbstractGoogleClientRequest createFolder = DriveBackupManager.getDrive(driveHelper).files()
                        .create(file, inputStreamContent)
                        .set("uploadType", "resumable");
                GenericUrl buildHttpRequestUrl = createFolder.buildHttpRequestUrl();
                HttpContent getHttpContent = createFolder.getHttpContent();
                driveRequest = DriveBackupManager.getDrive(driveHelper).getRequestFactory()
                        .buildRequest("POST", buildHttpRequestUrl, getHttpContent);
                headers = driveRequest.getHeaders();
            }
            // These headers give the type and total length of the data the session will receive.
            headers.set("X-Upload-Content-Type", "application/octet-stream");
            headers.set("X-Upload-Content-Length", folderSize);
            driveRequest.setThrowExceptionOnExecuteError(false);
            final HttpResponse driveResponse = driveHelper.executeRequest(driveRequest);
            final int status = driveResponse.getStatusCode();
            if (HttpStatusUtils.isSuccess(status)) {
                // The Location header is the session URI that every chunk is sent to.
                final String locationUrl = driveResponse.getHeaders().getLocation();
                driveResponse.disconnect();
                GenericUrl uploadUrl = new GenericUrl(locationUrl);
                // One 1 KiB buffer is shared by all the chunk bodies.
                byte[] buffer = new byte[1024];
                long fileSize = folderSize;
                long total = 0L;
                // Inside the loop, fileSize counts the bytes still to send, while total counts the
                // bytes already accepted.
                while (fileSize > 0) {
                    // the session upload goes in chunks of at most 256 KiB
                    long fragmentSize = Math.min(fileSize, 262144L);
                    // Example: 600,000 bytes go as 262,144, 262,144 and 75,712, with Content-Range
                    // values 0-262143/600000, 262144-524287/600000 and 524288-599999/600000.
                    final HttpRequest driveRequest1 = DriveBackupManager.getDrive(driveHelper).getRequestFactory()
                            .buildPutRequest(uploadUrl, new EncryptedFileContent(this, fragmentSize, buffer));
                    final HttpHeaders chunkHeaders = driveRequest1.getHeaders();
                    chunkHeaders.setContentLength(fragmentSize);
                    final long nextTotal = total + fragmentSize;
                    final Locale locale = Locale.US;
                    // The range end is inclusive, so it is one less than the next total.
                    String contentRange = "bytes " + total + "-" + (nextTotal - 1) + "/" + folderSize;
                    chunkHeaders.setContentRange(contentRange);
                    driveRequest1.getContent().getType();
                    driveRequest1.getContent().getLength();
                    driveRequest1.setThrowExceptionOnExecuteError(false);
                    final HttpResponse driveResponse1 = driveHelper.executeRequest(driveRequest1);
                    final int chunkStatus = driveResponse1.getStatusCode();
                    // The status and message are read before disconnecting, so both stay available
                    // for the check below.
                    final String errorInfo2 = driveResponse1.getStatusMessage();
                    driveResponse1.disconnect();
                    // 308 means the server expects further chunks
                    if (HttpStatusUtils.isSuccess(chunkStatus) || chunkStatus == 308) {
                        fileSize -= fragmentSize;
                        // Progress reuses the download progress action and reports the bytes sent
                        // so far.
                        final Intent intent = new Intent("ACTION_GOOGLE_DRIVE_FILE_DOWNLOAD_PROGRESS");
                        intent.putExtra("progress", nextTotal);
                        intent.putExtra("total", folderSize);
                        AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
                        total = nextTotal;
                    } else {
                        // The chunk's status is stored so the ExecutionException handler
                        // broadcasts it.
                        errorStatus = chunkStatus;
                        throw new ExecutionException(errorInfo2, new Throwable());
                    }
                }
                // Success is broadcast only after every chunk has been accepted.
                DriveBackupManager.broadcastFileCreated(context, 0, true);
            } else {
                final String errorInfo1 = driveResponse.getStatusMessage();
                driveResponse.disconnect();
                errorStatus = status;
                throw new ExecutionException(errorInfo1, new Throwable());
            }
        } catch (ExecutionException ex) {
            // errorStatus is -1 unless a rejected response stored its status before the throw.
            DriveBackupManager.broadcastFileCreated(context, errorStatus, false);
            ex.printStackTrace();
            String msg = ex.getMessage();
        } catch (RecoverableAuthException ex) {
            // Auth recovery is handed to a receiver, and no result broadcast is sent.
            final Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
            intent.putExtra("intent", ex.getRecoverableException().getIntent());
            intent.putExtra("requestCode", 7011);
            AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
        } catch (FileNotFoundException ex) {
            DriveBackupManager.broadcastFileCreated(context, -2, false);
            ex.printStackTrace();
        } catch (CancellationException ex) {
            // Cancellation sends no result broadcast.
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            DriveBackupManager.broadcastFileCreated(context, -3, false);
            ex.printStackTrace();
            String msg = ex.getMessage();
        } catch (IOException ex) {
            DriveBackupManager.broadcastFileCreated(context, -1, false);
            String msg = ex.getMessage();
            ex.printStackTrace();
        }
    }

    @Override
    public final Object call() {
        runUpload();
        return null;
    }
}
