/*
 * Holds mail summaries and the timestamp that MailPoller.updateBatch maintains.
 */
package app.cycling.core;

import com.fenmeno.cycling.mail.Mail;

public final class MailBatch {
	public Mail.Summary[] summaries;
	public long lastTimestamp;
}
