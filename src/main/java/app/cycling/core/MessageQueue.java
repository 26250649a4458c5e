/*
 * Buffers LogMessages first in, first out, tallies them by type into counters capped at 99, and
 * broadcasts a type and text as a local intent. enqueue and poll both lock the messages list, and
 * poll takes from the front, so messages come out in arrival order. The constructor builds every
 * status counter and hands this queue to queueTimer.
 */
package app.cycling.core;

import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.cache.StatusCounter;
import app.cycling.callback.DispatchReceiver;
import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;

public final class MessageQueue {
	public final ArrayList messages;
	public final ArrayList recentMessages;
	public final StatusCounter sensorStatus;
	public final StatusCounter batteryStatus;
	public final StatusCounter linkStatus;
	public final StatusCounter gpsStatus;
	public final StatusCounter speedStatus;
	public final StatusCounter cadenceStatus;
	public final DispatchReceiver queueTimer;
	public int noticeCount;
	public int warningCount;
	public int alertCount;

	public static void broadcastMessage(LoggerService loggerservice, int i, String s) {
		Intent intent = new Intent("ACTION_PACKET_MESSAGE");
		intent.putExtra("type", i);
		intent.putExtra("text", s);
		AndroidCompatHelper.getLocalBroadcaster(loggerservice).sendBroadcast(intent);
	}

	public final LogMessage poll() {
		ArrayList arraylist = messages;
		// Returns null at once when the list is empty rather than waiting for a message.
		synchronized(arraylist) {
			if(messages.size() > 0) {
				LogMessage logmessage = (LogMessage)messages.get(0);
				messages.remove(0);
				return logmessage;
			} else {
				return null;
			}
		}
	}

	public final void enqueue(LogMessage logmessage) {
		synchronized(messages) {
			messages.add(logmessage);
			// Types 4 and 5 count as alerts and notices, and types 2 and 6 to 9 as warnings, each
			// capped at 99; any other type is queued but not counted.
			int j = logmessage.type;
			if(j == 4) {
				alertCount = Math.min(alertCount + 1, 99);
			} else if(j == 5) {
				noticeCount = Math.min(noticeCount + 1, 99);
			} else if(j == 2 || j == 6 || j == 7 || j == 8 || j == 9) {
				warningCount = Math.min(warningCount + 1, 99);
			}
		}
	}

	public MessageQueue() {
		messages = new ArrayList();
		recentMessages = new ArrayList();
		sensorStatus = new StatusCounter();
		batteryStatus = new StatusCounter();
		linkStatus = new StatusCounter();
		gpsStatus = new StatusCounter();
		speedStatus = new StatusCounter();
		cadenceStatus = new StatusCounter();
		queueTimer = new DispatchReceiver(this, 3);
	}
}
