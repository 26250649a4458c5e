/*
 * Loader callbacks for a TripRepository with two modes. Mode 0 reloads the trip list and computes
 * an activity summary. Any other mode counts the notices whose keys do not appear among the tags
 * in etc/power. onLoadFinished calls sendLoaderId with the owner's loader manager and then sends
 * the result as a local broadcast: ACTION_PACKET_ALL_ACTIVITY_SUMMARY for mode 0 and
 * ACTION_PACKET_UNREAD_NOTICES otherwise. TripRepository starts mode 0 with id 6 in onSuccess and
 * mode 1 with id 7 in onFailure.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.fenmeno.cycling.type.Notice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.broadcast.AndroidCompatHelper;
import app.cache.ActionDispatcher;
import app.core2.LoaderCallbacks;
import app.intent.Utils;
import storage.Tag;
import app.sensor.ActivitySummary;
import app.trip.TripUtil;

public final class NoticeLoader extends LoaderCallbacks
{
	public final int mode;

	public final TripRepository owner;

	public NoticeLoader(TripRepository owner, Context context, int mode)
	{
		super(context);
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public Object loadData(Bundle args)
	{
		switch (mode) {
		case 0:
			// loadTripList runs before computeSummary. Both calls go to TripFileStore.INSTANCE,
			// the first through the owner.
			this.owner.loadTripList();
			return TripFileStore.INSTANCE.computeSummary();
		default:
			// Counts the notices whose keys are not listed in etc/power
			TripRepository owner = this.owner;
			File filesDir = owner.context3.getFilesDir();
			File file = new File(Utils.appendFilePath(filesDir, new java.lang.StringBuilder(), "/etc"));
			File file1 = new File(file, "power");
			ArrayList<Tag> arraylist = new ArrayList<Tag>();
			// A missing power file leaves the tag list empty, so every notice is counted.
			if ((file1.exists()))
				{
					try {
						FileInputStream fileinputstream = new FileInputStream(file1);
						BufferedInputStream bufferedinputstream = null;
						int i = 0;
						try {
							// If available() throws, i stays 0 and the buffered stream stays null,
							// so no parsing is attempted.
							i = fileinputstream.available();
							bufferedinputstream = new BufferedInputStream(fileinputstream);
						} catch (IOException _ex) {
						}

						ArrayList<Tag> arraylist1 = new ArrayList<Tag>();
						try {
							if (bufferedinputstream != null)
								{
									// The whole file is read in one call with a buffer sized by
									// available(). If read returns fewer bytes than that, no tags
									// are parsed.
									byte[] abyte0 = new byte[i];
									int j = bufferedinputstream.read(abyte0);
									if (j == i)
										ActionDispatcher.parseTags(abyte0, arraylist1);
								}
						} catch (Exception _ex) {
						}
						if (bufferedinputstream != null)
							try {
								bufferedinputstream.close();
							} catch (Exception _ex) {
							}
						try {
							fileinputstream.close();
						} catch (IOException _ex) {
						}
						// arraylist1 holds whatever tags parseTags added before any failure. It is
						// empty if nothing was parsed.
						arraylist = arraylist1;

					} catch (IOException _ex) {
					}
				}
			LinkedHashMap noticemap = TripUtil.loadNotices(owner.context3);
			List<Notice> list = new ArrayList<Notice>();
			// The labelled continue moves to the next notice as soon as a tag name equals the key.
			// For example, notices keyed a, b and c with one tag named b give a count of 2.
			entries:
			for (Map.Entry entry : (Set<Map.Entry>) noticemap.entrySet()) {
				String key = (String) entry.getKey();
				for (Tag action : arraylist) {
					if (action.name.equals(key))
						continue entries;
				}
				list.add((Notice) entry.getValue());
			}
			return Integer.valueOf(list.size());
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		switch (mode) {
		case 0:
			{
				// The cast requires loadData to return an ActivitySummary in mode 0, which
				// computeSummary supplies.
				ActivitySummary summary = (ActivitySummary) data;
				TripRepository owner = this.owner;
				sendLoaderId(owner.loaderManager);

				Intent intent = new Intent("ACTION_PACKET_ALL_ACTIVITY_SUMMARY");
				intent.putExtra("allActivitySummary", summary);
				AndroidCompatHelper.getLocalBroadcaster(owner.context3).sendBroadcast(intent);
				break;
			}

		default:
			{
				// The count arrives boxed from loadData's default branch and is put in the
				// broadcast as an Integer extra.
				Integer count = (Integer) data;
				TripRepository owner = this.owner;
				sendLoaderId(owner.loaderManager);

				Intent intent = new Intent("ACTION_PACKET_UNREAD_NOTICES");
				intent.putExtra("count", count);
				AndroidCompatHelper.getLocalBroadcaster(owner.context3).sendBroadcast(intent);
				break;
			}
		}
	}
}
