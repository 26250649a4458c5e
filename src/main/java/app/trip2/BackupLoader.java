/*
 * Runs backup or restore of trip files inside a loader, chosen by mode. Mode 0 zips each listed
 * trip file under an "activities/" folder into backup.zip in the app files directory, hashes the
 * whole archive with SipHasher and returns its path and hash. Any other mode unpacks those entries
 * from backup.zip into the trips directory and returns a status code. onLoadFinished then reports
 * the result for the same mode as a local broadcast.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.content.Loader;

import app.broadcast.AndroidCompatHelper;
import app.core2.LoaderCallbacks;
import app.core2.SipHasher;
import app.intent.Utils;
import app.trip.FileTypeFilter;
import app.util.Pair2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class BackupLoader extends LoaderCallbacks {

	public final DeviceController owner;
	public final int mode;

	public BackupLoader(DeviceController owner, Context context, int mode) {

		super(context);

		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public Object loadData(Bundle extras) {

		// Mode 0 returns a Pair2 or null, other modes an Integer, and onLoadFinished casts the
		// data by the same mode, so the two switches must stay in step.
		switch (mode) {

			case 0: {

				DeviceController controller = owner;

				// create zip file
				File zipFile = new File(controller.context2.getFilesDir(), "backup.zip");
				ZipOutputStream stream = null;

				try {

					stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
				} catch (IOException e) {

					// A backup.zip that can't be opened for writing yields null, which
					// onLoadFinished reports as an empty path and zero hash.
					return null;
				}

				boolean hasTrips = true;
				byte[] buffer = new byte[1024];

				// write all trip files
				File directory = TripFileStore.INSTANCE.activity.getFilesDir();
				directory = new File(Utils.appendFilePath(directory, new StringBuilder(), "/trips"));
				// list returns null when the trips directory is missing or unreadable; the archive
				// is then closed with no entries and still hashed.
				String[] files = directory.list(new FileTypeFilter(1));

				if (files != null) {

					// add a directory to the zip file
					String driveBackupFolder = "activities".concat("/");
					ZipEntry entry = new ZipEntry(driveBackupFolder);

					try {
						// The folder entry is best effort; a failure here is ignored and the files
						// are still added.
						stream.putNextEntry(entry);
					} catch (IOException e) {
					}

					// add entries as files to zip file
					directory = owner.context2.getFilesDir();
					directory = new File(Utils.appendFilePath(directory, new StringBuilder(), "/trips"));

					driveBackupFolder = "activities".concat("/");
					hasTrips = true;

					try {

						// write all trip files
						for (String filename : files) {

							entry = new ZipEntry(driveBackupFolder + filename);
							stream.putNextEntry(entry);

							File file = new File(directory, filename);
							BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
							int len;

							try {
								while ((len = input.read(buffer)) != -1) {
									stream.write(buffer, 0, len);
								}
							} finally {
								// Closing in finally releases each trip file even when the zip
								// write fails mid-copy.
								input.close();
							}
							stream.closeEntry();
						}
					} catch (IOException e) {

						// when stream is broken while writing
						hasTrips = false;
					}

					// After a broken write the partial archive is closed quietly and null is
					// returned, so no hash is computed for it.
					if (!hasTrips) {
						AndroidCompatHelper.closeQuietly(stream);
						return null;
					}
				}

				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				// get hash sum of the zip archive
				SipHasher hasher = new SipHasher(-7238443222245863982L, -5348088983632109328L);
				BufferedInputStream input = null;
				int len;

				try {

					input = new BufferedInputStream(new FileInputStream(zipFile));

					while ((len = input.read(buffer)) != -1) {
						hasher.update(buffer, 0, len);
					}

					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					AndroidCompatHelper.closeQuietly(input);
					return null;
				}

				long hash;
				String path;

				hash = hasher.finish();
				zipFile.length();
				path = zipFile.getPath();

				return new Pair2(path, hash);
			}

			default: {

				DeviceController controller = owner;

				// restore files from archive
				File zipFile = new File(controller.context2.getFilesDir(), "backup.zip");
				zipFile.exists();
				zipFile.length();

				File rootDir = new File(controller.context2.getFilesDir(), "/trips");
				new File(controller.context2.getFilesDir(), "/../shared_prefs");
				byte[] buffer = new byte[1024];
				int len;
				ZipInputStream zip = null;

				try {

					zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
					ZipEntry archived;

					while ((archived = zip.getNextEntry()) != null) {

						String path = archived.getName();

						if (!archived.isDirectory() && path.startsWith("activities/")) {

							// Strips the 11-character "activities/" prefix, so "activities/a.trp"
							// becomes "a.trp".
							String filename = path.substring(11);
							File file = new File(rootDir, filename);

							// if the file already exists, then ignore it; entries that would land
							// outside the trips directory are skipped as well
							if (rootDir.equals(file.getParentFile()) && !file.exists()) {

								FileOutputStream output = new FileOutputStream(file);
								BufferedOutputStream buff = new BufferedOutputStream(output, 1024);

								try {
									// Reads only to the end of the current entry; getNextEntry
									// then moves on to the next one.
									while ((len = zip.read(buffer, 0, 1024)) != -1) {
										buff.write(buffer, 0, len);
									}

									buff.flush();
								} finally {
									buff.close();
								}
							}
						}
					}

					zip.close();
				} catch (IOException e) {
					AndroidCompatHelper.closeQuietly(zip);
					// Any read or write error aborts the restore with -1; files extracted before
					// the error stay in place.
					return -1;
				}

				return 0;
			}
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {

		switch (mode) {

			case 0:

				Pair2 result = (Pair2) data;

				DeviceController controller = owner;

				sendLoaderId(controller.database);

				Intent source = new Intent("ACTION_PACKET_BACKUP_ZIP");

				// A null result becomes an empty path with hash 0, so the broadcast carries both
				// extras even when the backup failed.
				String zipName = result != null ? (String) result.first : "";
				long hash = result != null ? (Long) result.second : 0;

				source.putExtra("backupZip", zipName);
				source.putExtra("hash", hash);

				// get local broadcaster and send the backup zip path
				AndroidCompatHelper.getLocalBroadcaster(controller.context2).sendBroadcast(source);

				break;

			default:

				Integer status = (Integer) data;

				controller = owner;

				sendLoaderId(controller.database);

				source = new Intent("ACTION_BACKUP_FILE_DEPLOYED");
				// Status is 0 after a full restore and -1 after an I/O error.
				source.putExtra("status", status);

				AndroidCompatHelper.getLocalBroadcaster(controller.context2).sendBroadcast(source);

				break;
		}
	}
}
