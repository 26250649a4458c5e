/*
 * Downloads the Drive backup file in byte-range chunks and passes each chunk through the manager's
 * decryptStream into the FitEncoder, broadcasting progress after every chunk. queryBackupFiles
 * returns a pair: its first slot is the backup file and its second the folder. After the last
 * chunk the encoder's finish runs and a result broadcast with code 0 is sent. Failures broadcast a
 * code instead: the stored HTTP status or -1, -2 or -3 depending on the exception type.
 * Cancellation only prints, and a recoverable auth error asks a receiver to start the recovery
 * intent.
 */
package app.drive;

import app.broadcast.AndroidCompatHelper;
import app.cache.ChannelSeries;
import app.trip2.FitEncoder;
import auth.client.RecoverableAuthException;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import app.startup.HttpStatusUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class DriveDownloadTask implements Callable {
    public final DriveBackupManager driveHelper;
    public final FitEncoder transfer;
    public final Context context;

    public DriveDownloadTask(DriveBackupManager driveHelper, Context context, FitEncoder transfer) {
        this.driveHelper = driveHelper;
        this.context = context;
        this.transfer = transfer;
    }

    @Override
    public final Object call() {
        final Context context = this.context;
        final FitEncoder transfer = this.transfer;
        final DriveBackupManager driveHelper = this.driveHelper;
        // status code reported when the server rejects a request; -1 for other failures
        int errorStatus = -1;
        try {
            final ChannelSeries found = DriveBackupManager.queryBackupFiles(driveHelper);
            final File folder = (File) found.second;
            if (folder != null) {
                String id = folder.getId();
            }
            final File backupFile = (File) found.first;
            if (backupFile != null) {
                String id = backupFile.getId();
            }
            final File downloadFile = (File) found.first;
            // With no backup file a plain IOException is thrown, so the receiver gets a -1 result
            // broadcast.
            if (downloadFile == null) throw new IOException();
            final String id = downloadFile.getId();
            // The size reported by Drive bounds the loop and is sent as the progress total.
            final long fileSize = ((File) found.first).getSize();
            final Drive.Files.Get get = driveHelper.drive.files().get(id);
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
            // alt=media makes Drive return the file's bytes rather than its metadata resource.
            get.setAlt("media");
            final HttpRequest request = get.buildHttpRequest();
            // Errors are not thrown here, so each response's status is checked below and a
            // rejected chunk can report its own status code.
            request.setThrowExceptionOnExecuteError(false);
            final byte[] buffer = new byte[1024];
            // about a sixteenth of the file per request, in whole KiB, between 1 KiB and 512 KiB
            final long chunkSize = Math.max(Math.min((fileSize + 1024L - 1L) / 1024L / 16L, 512L), 1L) * 1024L;
            // Example: a 100,000-byte file rounds up to 98 KiB, and 98 / 16 gives 6, so chunks are
            // 6144 bytes. The ranges are 0-6143, 6144-12287 and so on, and the 17th ends at byte
            // 99,999.
            long offset = 0L;
            while (offset < fileSize) {
                long downloaded = offset;
                long nextChunk = offset + chunkSize;
                // HTTP ranges are inclusive, so the range ends one byte before the next chunk,
                // clipped to the file's last byte.
                long lastByte = Math.min(nextChunk - 1L, fileSize - 1L);
                final Locale locale = Locale.US;
                String convertNameList = "bytes=" + downloaded + "-" + lastByte;
                // The same request object is reused on every pass; only its Range header changes.
                request.getHeaders().setRange(convertNameList);
                int status;
                final HttpResponse response = driveHelper.executeRequest(request);
                status = response.getStatusCode();
                String errorMsg = null;
                if (HttpStatusUtils.isSuccess(status)) {
                    final InputStream stream = response.getContent();
                    try {
                        // Chunks reach the encoder one after another in file order, through the
                        // shared 1 KiB buffer.
                        DriveBackupManager.decryptStream(driveHelper, stream, transfer, buffer);
                    } finally {
                        // The nested finally blocks disconnect the response even if closing the
                        // stream throws.
                        try {
                            stream.close();
                        } finally {
                            response.disconnect();
                        }
                    }
                    // The offset advances only after a chunk succeeds, and it is capped at the
                    // file size so the loop ends.
                    offset = Math.min(nextChunk, fileSize);
                } else {
                    errorMsg = response.getStatusMessage();
                    response.disconnect();
                    // The status is stored before the throw so the ExecutionException handler can
                    // broadcast it.
                    errorStatus = status;
                    throw new ExecutionException(errorMsg, new Throwable());
                }
                // Progress reports the bytes received so far out of the file size.
                final Intent intent = new Intent("ACTION_GOOGLE_DRIVE_FILE_DOWNLOAD_PROGRESS");
                intent.putExtra("progress", offset);
                intent.putExtra("total", fileSize);
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
            }
            // finish runs only when every chunk succeeded. Failure paths report whatever checkStatus
            // returns at that point.
            transfer.finish();
            DriveBackupManager.broadcastFileReceived(context, 0, transfer.checkStatus());
        } catch (ExecutionException ex) {
            DriveBackupManager.broadcastFileReceived(context, errorStatus, transfer.checkStatus());
            ex.printStackTrace();
       } catch (RecoverableAuthException ex) {
            // Auth recovery is handed to a receiver through the same action and request code as
            // AccountCheckTask, and no result broadcast is sent.
            final Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
            intent.putExtra("intent", ex.getRecoverableException().getIntent());
            intent.putExtra("requestCode", 7011);
            AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
        } catch (FileNotFoundException ex) {
            DriveBackupManager.broadcastFileReceived(context, -2, transfer.checkStatus());
            ex.printStackTrace();
        } catch (CancellationException ex) {
            // Cancellation sends no result broadcast.
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            DriveBackupManager.broadcastFileReceived(context, -3, transfer.checkStatus());
            ex.printStackTrace();
            String msg = ex.getMessage();
        } catch (IOException ex) {
            DriveBackupManager.broadcastFileReceived(context, -1, transfer.checkStatus());
            String msg = ex.getMessage();
            ex.printStackTrace();
        }
        return null;
    }
}
