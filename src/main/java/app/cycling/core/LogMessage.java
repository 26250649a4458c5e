/*
 * Holds a message text and the type code that MessageQueue.enqueue counts.
 */
package app.cycling.core;

public final class LogMessage {
	public String text;
	public int type;
}
