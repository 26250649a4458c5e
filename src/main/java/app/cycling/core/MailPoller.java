/*
 * Keeps mail polling state and drives periodic polling. schedulePoll cancels and re-arms one
 * repeating task on a scheduler shared by every instance. updateBatch rolls a MailBatch forward so
 * that it keeps the date of the previous batch's final summary.
 */
package app.cycling.core;

import app.broadcast.DispatchHandler;
import app.cycling.callback.TaskRunner;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class MailPoller {
	public ArrayList listeners;
	public ArrayList summaries;
	public LoggerService logger;
	public boolean started;
	public boolean enabled;
	public int interval;
	public static final DispatchHandler sharedScheduler = new DispatchHandler(1);

	/**
	 * On first use the timestamp is the last new summary's date; later calls take it from the old
	 * summaries before replacing them, e.g. old dates 10, 20 then new 30 leaves 20.
	 */
	public static MailBatch updateBatch(MailBatch mailbatch, Mail.Summary[] asummary) {
		if(mailbatch == null) {
			mailbatch = new MailBatch();
			mailbatch.summaries = asummary;
			if(asummary.length > 0)
				mailbatch.lastTimestamp = asummary[asummary.length - 1].date;
			return mailbatch;
		} else {
			if(mailbatch.summaries.length > 0)
				mailbatch.lastTimestamp = mailbatch.summaries[mailbatch.summaries.length - 1].date;
			mailbatch.summaries = asummary;
			return mailbatch;
		}
	}

	public final void schedulePoll() {
		DispatchHandler handler = sharedScheduler;
		handler.cancelTask(0);
		if(!enabled)
			return;
		Runnable runnable = new TaskRunner(this, interval);
		TimeUnit unit = TimeUnit.MILLISECONDS;
		// Cancelling comes before the enabled check, so disabling still stops task 0; the long
		// cast keeps interval × 60000 from overflowing int, e.g. 5 gives 300000.
		handler.scheduleRepeating(0, runnable, 0L, (long)interval * 60000L);
	}


}
