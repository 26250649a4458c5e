package com.fenmeno.cycling.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

/**
 * Runs tasks one after another on a thread of its own. A task is posted through a Request, whose
 * argument buffer the task reads when it runs.
 */
public class TaskQueue {

	/** Work for the queue's thread; a task overrides the form it needs. */
	public interface Task {
		default void run(ByteBuffer arguments) {
			run();
		}

		default void run() {
		}
	}

	/** A task with the arguments it runs with. */
	public static final class Request implements Runnable {
		public final ByteBuffer arguments = ByteBuffer.allocate(64);
		final Task task;

		Request(Task task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.run(arguments);
		}
	}

	private HandlerThread thread;
	/** The handler of the queue's thread; null until start. */
	public Handler handler;

	public synchronized void start() {
		if (thread == null) {
			thread = new HandlerThread("TaskQueue");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	/** A request for task, or null when the queue is not started. */
	public Request obtain(Task task) {
		return handler != null ? new Request(task) : null;
	}

	public boolean post(Request request) {
		return handler != null && handler.post(request);
	}

	/** Runs task with empty arguments; tag names the action the task performs. */
	public boolean enqueue(String tag, Task task) {
		start();
		return post(new Request(task));
	}
}
