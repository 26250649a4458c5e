/*
 * Carries a fixed integer code, plus a message and payload set after construction.
 */
package app.cycling.core;

import app.crash.FileBrowserDialog;

public final class ResultHolder {
	public final int code;
	public FileBrowserDialog payload;
	public String message;

	public ResultHolder(int i) {
		code = i;
	}
}
