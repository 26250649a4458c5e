/*
 * Runs one of three background jobs, chosen by mode, and hands each result to a matching finish
 * step that reports it. In mode 0 the target is a TripDelegate: loadData reloads the trip list and
 * returns the store's overall summary, which onLoadFinished broadcasts as
 * ACTION_PACKET_ALL_ACTIVITY_SUMMARY. In mode 1 the target is a MultiRoleHelper: the bitmap from
 * the loader bundle is saved as a thumbnail through its FileTransferTask, and the finish step
 * releases its TripViewLifecycle. In any other mode the target is an EmptyTripRepository: the trip
 * folder is scanned for qualifying trips, and the names are broadcast as ACTION_PACKET_FILE_LIST.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.loader.content.Loader;

import app.broadcast.AndroidCompatHelper;
import app.compat.LoaderManagerDelegate;
import app.core.MultiRoleHelper;
import app.core2.LoaderCallbacks;
import app.intent.Utils;
import app.sensor.ActivitySummary;
import app.trip.FileTypeFilter;

import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;

public final class ActivityLoader extends LoaderCallbacks {
    /**
     * Selects the branch in both loadData and onLoadFinished; 0 and 1 are distinct jobs, and every
     * other value takes the file-listing branch.
     */
    public final int mode;
    /**
     * Cast to a different type in each mode, so a target that does not match the mode throws
     * ClassCastException.
     */
    public final Object target;

    public ActivityLoader(Object obj, Context context, int i) {
        super(context);
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object loadData(Bundle bundle) {
        String[] strArr;
        switch (mode) {
            case 0:
                ((TripDelegate) this.target).loadTripList();
                return TripFileStore.INSTANCE.computeSummary();
            case 1: {
                // The bundle is read without a null check, so mode 1 must be started with loader
                // args carrying "bitmap".
                Bitmap bitmap = bundle.getParcelable("bitmap");
                MultiRoleHelper pair = (MultiRoleHelper) (this.target);
                FileTransferTask transferTask = (FileTransferTask) pair.quaternary;
                FileTransferTask.saveThumbnail(transferTask, bitmap, (String) (pair.primary));
                // onLoadFinished ignores the result in mode 1.
                return 0;
            }
            default: { // list trip files
                File folder = new File(Utils.appendFilePath(((EmptyTripRepository) this.target).context.getFilesDir(),
                        new StringBuilder(), "/trips"));
                // File.list returns null when the folder is missing or cannot be read; otherwise
                // it returns only the names that FileTypeFilter(4) accepts.
                String[] names = folder.list(new FileTypeFilter(4));
                if (names != null) {
                    // Names begin with the 14-digit UTC timestamp that TripManager.buildFileName
                    // writes, so reverse lexical order puts the newest trip first.
                    Arrays.sort(names, Collections.reverseOrder());
                    int count = 0;
                    for (int i = 0; i < names.length; i++) {
                        ObjectInputStream obStream = null;
                        FileInputStream stream = null;
                        // Starts true, so a file that cannot be opened, cannot be deserialized, or
                        // holds something else is dropped without stopping the scan.
                        boolean skip = true;
                        try {
                            stream = new FileInputStream(new File(folder, names[i]));
                            obStream = new ObjectInputStream(stream);
                            Object obj1 = obStream.readObject();
                            // Keeps only TripV3 objects whose three lowest mFlags bits are all
                            // clear.
                            if (obj1 instanceof TripV3 && (((TripV3) obj1).mFlags & 7) == 0) {
                                count++;
                                skip = false;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        if (skip) {
                            // Nulled slots mark dropped names, and count tracks the kept ones, so
                            // the compacted array below is sized exactly.
                            names[i] = null;
                        }
                        // Both streams are closed after every file, whether reading it succeeded
                        // or not; a close failure is only logged.
                        if (obStream != null) {
                            try {
                                obStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Compaction keeps the sorted order. For example, [c, b, a] with b rejected
                    // becomes [c, null, a] with count 2, and then [c, a].
                    strArr = new String[count];
                    int j = 0;
                    for (String str : names) {
                        if (str != null) {
                            strArr[j] = str;
                            j++;
                        }
                    }
                } else {
                    // A missing folder yields an empty array rather than null, so the broadcast
                    // below always carries an array.
                    strArr = new String[0];
                }
                return strArr;
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        switch (mode) {
            case 0: {
                ActivitySummary summary = (ActivitySummary) obj;
                TripDelegate tripDelegate = (TripDelegate) this.target;
                // The loader manager is handed to sendLoaderId before the result is broadcast; the
                // same order is used in every branch.
                sendLoaderId(tripDelegate.loaderManager);
                Intent intent = new Intent("ACTION_PACKET_ALL_ACTIVITY_SUMMARY");
                intent.putExtra("allActivitySummary", summary);
                AndroidCompatHelper.getLocalBroadcaster(tripDelegate.context).sendBroadcast(intent);
                return;
            }
            case 1: {
                MultiRoleHelper helper = (MultiRoleHelper) (this.target);
                FileTransferTask task = (FileTransferTask) (helper.quaternary);
                sendLoaderId((LoaderManagerDelegate) task.target);
                ((TripViewLifecycle) helper.secondary).release();
                return;
            }
            default: { // list trip files
                String[] list = (String[]) obj;
                EmptyTripRepository repository = (EmptyTripRepository) this.target;
                sendLoaderId(repository.loaderManager);
                Intent intent2 = new Intent("ACTION_PACKET_FILE_LIST");
                intent2.putExtra("fileList", list);
                AndroidCompatHelper.getLocalBroadcaster(repository.context).sendBroadcast(intent2);
                return;
            }
        }
    }
}
