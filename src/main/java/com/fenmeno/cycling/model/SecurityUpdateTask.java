package com.fenmeno.cycling.model;

import com.fenmeno.cycling.util.TaskQueue;

/**
 * Sends a changed security level (AppModel.getSecurityLevel) to the computer.
 */
public class SecurityUpdateTask implements TaskQueue.Task {

	private final ComputerModel model;
	public final int level;

	public SecurityUpdateTask(ComputerModel model, int level) {
		this.model = model;
		this.level = level;
	}

	@Override
	public void run() {
		model.notifySettingChanged();
	}
}
