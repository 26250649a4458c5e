/*
 * Loader callback that, when its data is loaded, sends one command through
 * ActivityController.sendCommand. When loading finishes, it reports its loader id to the delegate
 * and posts a follow-up task to the main thread. The value sent is 0 unless the action is "cancel"
 * or stopOnExit is set, in which case fallback is sent.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import app.compat.LoaderManagerDelegate;
import app.core2.LoaderCallbacks;

public final class CommandLoader extends LoaderCallbacks {
   public final ActivityController owner;
   public final String action;
   public final String key;
   public final boolean stopOnExit;
   public final int fallback;
   public final LoaderManagerDelegate callback;

   public CommandLoader(ActivityController owner, Context context, String action, String key, boolean stopOnExit, int fallback, LoaderManagerDelegate callback) {
      super(context);
      this.owner = owner;
      this.action = action;
      this.key = key;
      this.stopOnExit = stopOnExit;
      this.fallback = fallback;
      this.callback = callback;
   }

   @Override
   public final Object loadData(Bundle args) {
      boolean isCancel;
      if (!"cancel".equals(this.action)) {
         isCancel = false;
      } else {
         isCancel = true;
      }

      int value;
      // Example: action "start" with stopOnExit false sends 0; action "cancel" sends fallback
      // whatever stopOnExit is.
      if (!this.stopOnExit && !isCancel) {
         value = 0;
      } else {
         value = this.fallback;
      }

      ActivityController.sendCommand(this.owner, this.key, value);
      return "";
   }

   @Override
   public final void onLoadFinished(Loader loader, Object data) {
      String result = (String)data;
      // The loader id goes to the delegate first; then TaskRunnable kind 7 is queued on a Handler
      // bound to the main Looper, so it runs on the UI thread after the current message.
      sendLoaderId(this.callback);
      (new Handler(Looper.getMainLooper())).post(new TaskRunnable(this, 7));
   }
}
