package com.fenmeno.cycling.util;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later or periodically on one background thread of its own, each under a tag: a task
 * scheduled under a tag replaces the one before it, and cancel stops it.
 */
public class TaskScheduler {

	private final ScheduledExecutorService executor;
	private final HashMap<String, ScheduledFuture<?>> tasks = new HashMap<>();

	public TaskScheduler(final String name) {
		this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public synchronized void schedule(String tag, Runnable task, long delay, TimeUnit unit) {
		cancel(tag);
		tasks.put(tag, executor.schedule(task, delay, unit));
	}

	public synchronized void schedule(String tag, Runnable task, long delay, long period, TimeUnit unit) {
		cancel(tag);
		tasks.put(tag, executor.scheduleAtFixedRate(task, delay, period, unit));
	}

	public synchronized void cancel(String tag) {
		ScheduledFuture<?> future = tasks.remove(tag);
		if (future != null) {
			future.cancel(false);
		}
	}
}
