package app.ble;

/**
 * Selects how Dispatcher.dispatch runs a task: posted to a handler, or on its own thread.
 */
public enum ThreadMode {
	/**
	 * Posted to a handler
	 **/
	Post,
	/**
	 * Run on a new thread
	 **/
	Thread;
}
