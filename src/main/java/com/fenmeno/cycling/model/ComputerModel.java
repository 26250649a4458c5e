package com.fenmeno.cycling.model;

import com.fenmeno.cycling.util.TaskQueue;

/**
 * A host connected to the computer: it runs the computer tasks in order, reads trips from it and
 * sends it changed settings.
 */
public abstract class ComputerModel {

	public final TaskQueue taskQueue = new TaskQueue();

	/** Requests the trips again; the two flags are the host's options for the request. */
	public abstract void requestTrip(boolean first, boolean second);

	/** Sends the settings that changed to the computer. */
	public abstract void notifySettingChanged();
}
