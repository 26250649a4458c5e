/*
 * Owns a background HandlerThread and the objects wired to it. The constructor clears a receiver
 * registered as f and sets up a packet-pool dispatcher, a kind 1 dispatcher and a
 * RegistrationClient. It then starts the CommandExecutor thread and binds a CommandHandler to its
 * looper. Two static helpers decode a zero-terminated UTF-8 string and a two-digit hex byte.
 */
package app.trip;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.MultiTaskHandler;
import app.ui.UploadServiceProvider;
import app.core2.LocalReceiverManager;
import app.handler.CommandHandler;
import app.net.RegistrationClient;
import app.util.TypedHandler;

public final class DeviceCommandExecutor {
	public Context context;
	public MultiTaskHandler helper;
	public final CommandHandler threadHandler;
	public final CommandDispatcher replies;
	public final HandlerThread thread;
	public final RegistrationClient taskHelper;
	public UploadServiceProvider callbacks;
	public final CommandDispatcher ackHandler;

	public DeviceCommandExecutor(Context context) {
		AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		final CommandDispatcher dispatcher = new CommandDispatcher();
		dispatcher.target = new TypedHandler(0);
		this.replies = dispatcher;
		FileHeaderIO headerIO = new FileHeaderIO();
		this.taskHelper = new RegistrationClient(this);
		this.ackHandler = new CommandDispatcher(this,1);
		LocalReceiverManager.unregister(context, "f");
		this.context = context;
		this.thread = new HandlerThread("CommandExecutor");
		HandlerThread handlerThread = this.thread;
		// The thread must be started first, because getLooper returns null for a thread that is
		// not alive.
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		this.threadHandler = new CommandHandler(this,looper,2);
	}

	/**
	 * Scans absolute indices from 0 for the first zero byte, ignoring position, then decodes the
	 * bytes before it from the backing array at offset 0; a, b, 0 gives ab. The buffer must be
	 * array-backed and contain a zero byte, or get throws.
	 */
	public static String readCString(ByteBuffer buffer) {
		int index = 0;
		int length = 0;
		do {
			if(buffer.get(index) != 0) {
				++index;
			} else {
				length = index;
				break;
			}
		} while(true);
		String text;
		try {
			byte[] bytes = buffer.array();
			text = new String(bytes, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = "";
		}
		return text;
	}

	/**
	 * Reads two characters starting at index kinds; digits and hex letters in either case count,
	 * and anything else counts as 0. Example: 1f gives 0x1F (31), and ff gives (byte)0xFF, which
	 * is -1.
	 */
	public static byte parseHexByte(int kinds, String str) {
		byte high = 0;
		byte low = 0;
		for(int i = 0; i < 2; ++i) {
			int ch = str.charAt(kinds + i);
			byte digit;
			if(ch >= 48 && ch <= 57) {
				digit = (byte)(ch - 48);
			} else if(ch >= 65 && ch <= 70) {
				digit = (byte)(ch - 55);
			} else if(ch >= 97 && ch <= 102) {
				digit = (byte)(ch - 87);
			} else {
				digit = 0;
			}

			if(i == 0) {
				high = digit;
			} else {
				low = digit;
			}
		}

		return (byte)(high << 4 | low);
	}
}
