/*
 * TimerTask that reads a TimelineListView's flag and start time on each run and, once the time
 * condition is met, posts a BlinkTask to the handler so that work runs on the handler's thread
 * rather than the timer's.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;

import java.util.TimerTask;

import app.task.BlinkTask;

public final class IdleTimerTask extends TimerTask {
   public final TimelineListView timer;
   public final Handler handler;

   public IdleTimerTask(TimelineListView list, Handler handler) {
      this.timer = list;
      this.handler = handler;
   }

   @Override
   public final void run() {
      TimelineListView list = this.timer;
      // Posts once more than a second has passed since the recorded start time.
      if(list.limitFlag && list.overScrollStartTime > 0L && SystemClock.elapsedRealtime() - list.overScrollStartTime > 1000L) {
         this.handler.post(new BlinkTask(this, 24));
      }

   }
}
