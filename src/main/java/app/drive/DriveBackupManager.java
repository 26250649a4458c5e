/*
 * Connects the app to Google Drive for a signed-in account, finds the newest backup file, reports
 * results through local broadcasts, and unpacks a backup input stream into a FitEncoder.
 * connectDrive builds the shared drive client and must run before queryBackupFiles, which makes
 * two list requests: the newest matching folder under root, then the newest backup file inside it.
 * Both requests pass through executeRequest, so setting cancelled stops later Drive traffic, and
 * signInClient must be set first. decryptStream is driven chunk by chunk, with the FitEncoder
 * carrying header state, remaining byte count and checksum from one chunk to the next.
 */
package app.drive;

import app.broadcast.AndroidCompatHelper;
import app.cache.ActionDispatcher;
import app.cache.ChannelSeries;
import app.core2.EventQueue;
import app.intent.Utils;
import app.net.HttpInitializer;
import app.sensor.FileMetadata;
import app.startup.HttpStatusUtils;
import app.trip.TripUtil;
import app.trip2.DeviceController;
import app.trip2.FitEncoder;
import ble.protocol.ApiEndpoints;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.etc.XmlParser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DriveBackupManager {

   /**
    * Process-wide shared manager; the public constructor still allows other instances, each with
    * its own client and flags.
    */
   public static final DriveBackupManager instance = new DriveBackupManager();
   public DriveBackupManager() {
      Runtime.getRuntime().availableProcessors();
   }

   public static final Scope driveFileScope = new Scope("https://www.googleapis.com/auth/drive.file");

   public static final Scope appDataScope = new Scope("https://www.googleapis.com/auth/drive.appdata");

   /**
    * Shared HTTP transport for every Drive client that connectDrive builds; it is passed first to
    * Drive.Builder.
    */
   public static final NetHttpTransport jsonFactory = new NetHttpTransport();

   public static final JsonFactory parser = GsonFactory.getDefaultInstance();

   /**
    * Null until connectDrive gets an account; queryBackupFiles dereferences it, and
    * notifySynchronized does nothing while it is null.
    */
   public Drive drive = null;

   public GoogleSignInAccount account = null;

   public GoogleSignInClient signInClient = null;

   public final EventQueue eventQueue = new EventQueue();

   /**
    * connectDrive hands this to Tasks.call, so it has to be assigned before connectDrive runs.
    */
   public ExecutorService executor = null;

   public final AtomicReference<File> pendingFile = new AtomicReference<>(null);

   /**
    * Once true, executeRequest refuses every further request; nothing in this class sets it back
    * to false.
    */
   public final AtomicBoolean cancelled = new AtomicBoolean(false);

   /** The Drive task of the backup page, cancelled when the page leaves the screen; noTask while none runs. */
   public final AtomicReference<java.util.concurrent.Future> pendingTask = new AtomicReference<>(null);

   public final java.util.concurrent.Future noTask = new java.util.concurrent.FutureTask(() -> null);

   public static void broadcastFileReceived(Context context, int status, int fileStatus) {
      Intent intent = new Intent("ACTION_GOOGLE_DRIVE_FILE_RECEIVED");
      intent.putExtra("status", status);
      intent.putExtra("fileStatus", fileStatus);
      AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
   }

   public static JsonFactory getParser() {
      return parser;
   }

   public static void broadcastFileCreated(Context context, int status, boolean created) {
      Intent intent = new Intent("ACTION_GOOGLE_DRIVE_FILE_CREATED");
      intent.putExtra("status", status);
      intent.putExtra("created", created);
      AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
   }

   public static void broadcastFileMetadata(Context context, File file) {
      Intent intent = new Intent("ACTION_PACKET_FILE_METADATA");
      // A null file sends the intent with no fileMetadata extra, which is how both a missing
      // backup and a failed query are reported.
      if (file != null) {
         // Reads appProperties, size and both times, so the file must come from a query that asked
         // for those fields, as the second query in queryBackupFiles does.
         Map<String, String> properties = file.getAppProperties();
         FileMetadata metadata = new FileMetadata();
         String name = file.getName();
         String mimeType = file.getMimeType();
         String appId = properties.get("app_id");
         String appVersion = properties.get("app_version");
         String osVersion = properties.get("os_version");
         String model = properties.get("model");
         String friendlyModel = properties.get("friendly_model");
         long size = file.getSize();
         long createdTime = file.getCreatedTime().getValue();
         long modifiedTime = file.getModifiedTime().getValue();
         // Only the modified time reaches receivers, as backupTime in epoch milliseconds.
         metadata.backupTime = modifiedTime;
         intent.putExtra("fileMetadata", metadata);
      }

      AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
   }

   public static ChannelSeries queryBackupFiles(DriveBackupManager manager) throws IOException {
      // second receives the newest folder and first the newest backup file; first stays unset when
      // no folder is found.
      ChannelSeries result = new ChannelSeries(13);
      Drive.Files.List folderQuery = manager.drive.files().list();
      Locale locale = Locale.US;
      // First request: folders named Sample Rides directly under root and not trashed. Only one
      // page is read; nextPageToken is requested but not followed.
      HttpResponse response = manager.executeRequest(folderQuery.setQ("'root' in parents and mimeType = 'application/vnd.google-apps.folder' and name = 'Sample Rides' and trashed = false").setSpaces("drive").setFields("nextPageToken, files(id, name, parents, mimeType, createdTime, modifiedTime)").buildHttpRequest());
      FileList folders;
      try {
         InputStream stream = response.getContent();
         folders = parser.createJsonParser(stream).parse(FileList.class);
      } finally {
         // Disconnecting in finally releases the connection even when parsing throws.
         response.disconnect();
      }
      List<File> files = folders.getFiles();
      result.second = latestFile(files);
      // With no folder, the backup lookup is skipped; latestFile has already returned null for the
      // empty list.
      if (files.size() == 0) {
         return result;
      } else {
         // Second request: files named backup.bin inside the chosen folder, with properties,
         // appProperties and size included so broadcastFileMetadata can read them.
         response = manager.executeRequest(manager.drive.files().list().setQ("'" + ((File)result.second).getId() + "' in parents and name = 'backup.bin' and trashed = false").setSpaces("drive").setFields("nextPageToken, files(id, name, parents, mimeType, createdTime, modifiedTime, properties, appProperties, size)").buildHttpRequest());
         FileList backups;
         try {
            backups = parser.createJsonParser(response.getContent()).parse(FileList.class);
         } finally {
            response.disconnect();
         }
         result.first = latestFile(backups.getFiles());
         return result;
      }
   }

   public static void checkFile(DriveBackupManager manager, File file) {
      if (file != null) {
         file.getId();
      }
   }

   public static Drive getDrive(DriveBackupManager manager) {
      return manager.drive;
   }

   /**
    * Reads input in chunk-sized blocks and moves each through encoder.buffer. Payload bytes are
    * fed to encoder.crc and written to encoder.output. It stops at end of stream or on a header
    * mismatch; a failed write throws.
    */
   public static void decryptStream(DriveBackupManager manager, InputStream input, FitEncoder encoder, byte[] chunk) throws IOException {
      boolean more = true;

      // Each pass reads one chunk; the loop ends after the pass in which the stream reports its
      // end, or sooner through a return.
      while (more) {
         int remaining = chunk.length;
         int total = 0;
         int offset = 0;

         // fill the chunk as far as the stream allows
         while (total < chunk.length) {
            // read may return fewer bytes than asked for, so offset and remaining advance until
            // the chunk is full or the stream ends.
            int read = input.read(chunk, offset, remaining);
            if (read <= 0) {
               more = false;
               break;
            }
            total += read;
            offset += read;
            remaining -= read;
         }

         // The stream was already empty at the start of this pass, so nothing is left to process.
         if (total <= 0) {
            return;
         }

         boolean open = encoder.open;
         byte[] buffer = encoder.buffer;
         // The encoder is still open only before the header chunk, so the buffer is cleared once,
         // ahead of the first chunk.
         if (open) {
            Arrays.fill(buffer, (byte)0);
         }

         DeviceController.copyBytes(chunk, 0, 16, buffer, total);
         boolean stillOpen = encoder.open;
         DeviceController owner = encoder.owner;
         if (stillOpen) {
            Context ownerContext = owner.context2;
            androidx.media.a_2.j(chunk, 0, 16);
            androidx.media.a_2.j(chunk, 16, 16);
         }

         XmlParser.convertToD2(buffer, total);
         process: {
            int length;
            int dataOffset;
            if (encoder.open) {
               // first chunk carries the header
               encoder.open = false;
               Context ownerContext = owner.context2;
               androidx.media.a_2.j(buffer, 16, 16);
               androidx.media.a_2.j(buffer, 32, 16);
               boolean validHeader;
               // A four-byte marker starting at buffer index 16 must match; any other value flags
               // the stream as headerless and ends the restore without writing.
               if (buffer[16] == 67 && buffer[17] == 66 && buffer[18] == 66 && buffer[19] == 0) {
                  validHeader = true;
               } else {
                  validHeader = false;
               }

               encoder.hasHeader = validHeader;
               if (!validHeader) {
                  // A total of -1 skips the copy and reaches the check after the block, which
                  // returns.
                  total = -1;
                  break process;
               }

               ByteBuffer sizeBuffer = ByteBuffer.wrap(buffer);
               ByteOrder order = ByteOrder.LITTLE_ENDIAN;
               sizeBuffer.order(order);
               // After the marker the header holds, little-endian, the payload byte count at 32,
               // the stored checksum at 40, then a 32-byte digest from 48 to 79.
               encoder.dataSize = sizeBuffer.getLong(32);
               ByteBuffer crcBuffer = ByteBuffer.wrap(buffer);
               crcBuffer.order(order);
               encoder.writtenCrc = crcBuffer.getLong(40);
               byte[] expected = new byte[32];
               byte[] actual = new byte[32];
               TripUtil.checkDigest(0, encoder.fileName, expected);
               ByteBuffer digestBuffer = ByteBuffer.wrap(buffer);
               digestBuffer.order(order);

               for (int index = 0; index < 32; index++) {
                  actual[index] = digestBuffer.get(48 + index);
               }

               // hasData records whether the stored digest equals the one TripUtil.checkDigest
               // builds for encoder.fileName; a mismatch does not stop the copy.
               encoder.hasData = Arrays.equals(expected, actual);
               // The header fills the first 64 bytes of the chunk, so its payload starts at buffer
               // index 80; later chunks carry payload only, from index 16. A 1024-byte first chunk
               // yields 960 payload bytes.
               length = total - 64;
               dataOffset = 80;
            } else {
               length = total;
               dataOffset = 16;
            }

            if (length > 0) {
               // Clamping to dataSize drops trailing bytes: with dataSize 500 and 960 payload
               // bytes, 500 are written, dataSize falls to 0, and later chunks write nothing.
               int count = Math.min(length, (int)encoder.dataSize);

               try {
                  encoder.crc.update(buffer, dataOffset, count);
                  encoder.output.write(buffer, dataOffset, count);
               } catch (IOException writeException) {
                  // A failed write goes on to the caller, which reports the restore as failed.
                  throw writeException;
               }

               encoder.dataSize -= (long)count;
            }
         }

         if (total <= 0) {
            return;
         }
      }
   }

   public static File latestFile(List<File> files) {
      // Only a strictly newer time replaces the pick, so ties keep the earlier entry, and an empty
      // list or one whose times are all 0 or less gives null. Times 5, 9, 9 select the second
      // file.
      long latestTime = 0L;
      File latest = null;

      for (File file : files) {
         long modified = file.getModifiedTime().getValue();
         if (latestTime < modified) {
            latest = file;
            latestTime = modified;
         }
      }

      return latest;
   }

   public final void connectDrive(Context context, GoogleSignInAccount signInAccount) {
      // A null account is reported as a failed sign-in instead of building a client.
      if (signInAccount != null) {
         Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
         boolean hasScopes;
         if (scopes != null && scopes.iterator().hasNext()) {
            hasScopes = true;
         } else {
            hasScopes = false;
         }

         HttpStatusUtils.checkArgument(hasScopes);
         // The credential gets an oauth2: prefix followed by the scopes joined with single spaces;
         // with the one drive.file scope no separator is added.
         StringBuilder header = new StringBuilder("oauth2: ");
         String separator = String.valueOf(' ');
         Iterator<String> iterator = scopes.iterator();
         StringBuilder joined = new StringBuilder();

         // join the scopes with single spaces
         try {
            if (iterator.hasNext()) {
               Object scope = iterator.next();
               ((Appendable)joined).append(scope instanceof CharSequence ? (CharSequence)scope : scope.toString());
               while (iterator.hasNext()) {
                  ((Appendable)joined).append(separator);
                  Object nextScope = iterator.next();
                  ((Appendable)joined).append(nextScope instanceof CharSequence ? (CharSequence)nextScope : nextScope.toString());
               }
            }
         } catch (IOException appendException) {
            // StringBuilder never throws IOException, so this branch only satisfies the Appendable
            // signature.
            throw new AssertionError(appendException);
         }

         String scopeHeader = header.append(joined.toString()).toString();
         ActionDispatcher credential = new ActionDispatcher(context, scopeHeader);
         Account googleAccount = signInAccount.getAccount();
         String accountName;
         // An account with no Account object leaves the credential's account name null.
         if (googleAccount == null) {
            accountName = null;
         } else {
            accountName = googleAccount.name;
         }

         credential.third = accountName;
         // Builds the client on the shared transport and Gson factory with the root URL from
         // ApiEndpoints, then queues AccountCheckTask on executor.
         this.drive = (new Drive.Builder(jsonFactory, parser, new HttpInitializer(credential, 18))).setRootUrl(ApiEndpoints.driveRootUrl).build();
         Tasks.call(this.executor, new AccountCheckTask(this, context));
      } else {
         Intent intent = new Intent("ACTION_GOOGLE_SIGN_IN_FAILED");
         AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);
      }
   }

   /**
    * Once cancelled is set, every later request throws CancellationException instead of being
    * sent. signInClient must be non-null.
    */
   public final HttpResponse executeRequest(HttpRequest request) throws IOException {
      Context appContext = this.signInClient.getApplicationContext();
      if (!this.cancelled.get()) {
         // The flag is checked only before sending; a request that is already executing is not
         // interrupted.
         return request.execute();
      } else {
         throw new CancellationException();
      }
   }

   public final void notifySynchronized() {
      if (this.drive == null) {
         return;
      }
      // signInClient must be set whenever drive is, since its application context addresses the
      // broadcast.
      Context appContext = this.signInClient.getApplicationContext();
      Intent intent = Utils.createIntentWithExtra(0, "ACTION_GOOGLE_DRIVE_SYNCHRONIZED", "status");
      AndroidCompatHelper.getLocalBroadcaster(appContext).sendBroadcast(intent);
   }
}
