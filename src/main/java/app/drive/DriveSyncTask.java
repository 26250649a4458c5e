/*
 * Looks up the newest Drive backup through queryBackupFiles and broadcasts its metadata, or empty
 * metadata when none exists. Auth errors that the user can resolve are forwarded as a
 * start-activity-for-result broadcast; other I/O failures are logged and reported as empty
 * metadata.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.cache.ChannelSeries;
import auth.client.RecoverableAuthException;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

public final class DriveSyncTask implements Callable<Void> {

   public final Context context;

   public final DriveBackupManager manager;

   public DriveSyncTask(DriveBackupManager manager, Context context) {
      this.manager = manager;
      this.context = context;
   }

   @Override
   public final Void call() {
      Context context = this.context;
      DriveBackupManager mgr = this.manager;

      try {
         // Requires manager.drive from connectDrive. A CancellationException from executeRequest
         // is unchecked, is not caught here and propagates out of call.
         ChannelSeries chSeries = DriveBackupManager.queryBackupFiles(mgr);
         File folder = (File)chSeries.second;
         if (folder != null) {
            folder.getId();
         }
         File latestBackup = (File)chSeries.first;
         if (latestBackup != null) {
            latestBackup.getId();
         }

         File backupFile = (File)chSeries.first;
         if (backupFile != null) {
            for (Map.Entry<String, String> entry : backupFile.getAppProperties().entrySet()) {
               String key = entry.getKey();
               String value = entry.getValue();
            }
         }

         // A missing backup sends the same empty metadata broadcast as the I/O failure path.
         DriveBackupManager.broadcastFileMetadata(context, (File)chSeries.first);
         return null;
      } catch (RecoverableAuthException authException) {
         // A user-recoverable auth failure sends its resolution intent out for an activity to
         // start under request code 7011, and no metadata is broadcast.
         Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
         intent.putExtra("intent", authException.getRecoverableException().getIntent());
         intent.putExtra("requestCode", 7011);
         AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
      } catch (IOException ioException) {
         ioException.getMessage();
         ioException.printStackTrace();
         DriveBackupManager.broadcastFileMetadata(context, null);
      }

      return null;
   }
}
