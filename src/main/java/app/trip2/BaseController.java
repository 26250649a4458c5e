package app.trip2;

import android.content.Context;

import androidx.emoji2.text.c_2;

import app.account.AccountStore;
import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;

import java.util.ArrayList;

public abstract class BaseController {
   public boolean started = false;
   public final Context context;
   public final LoaderManagerDelegate bridge;
   public final ServiceBinding dispatcher;
   public final SensorStore store;

   public BaseController(Context context, LoaderManagerDelegate bridge, ServiceBinding dispatcher, SensorStore store) {
      this.context = context;
      this.bridge = bridge;
      this.dispatcher = dispatcher;
      this.store = store;
   }

   public abstract void refresh();

   public ArrayList loadDefaults() {
      return ListType.INSTANCE.getItems();
   }

   public final void sendFlags(boolean disabled, boolean visible) {
      // The disabled argument becomes FlagPairAction.first, which kind 0 passes unchanged to
      // setDisplayFlags and setFlags.
      FlagPairAction action = new FlagPairAction(0, disabled, visible);
      this.dispatcher.runWhenBound(action);
   }

   /**
    * The first call loads AccountStore and queues SettingSyncTask with kind 1. Every later call
    * queues c_2(15) instead. Only release resets started, so the first path runs once per start
    * after a release.
    */
   public void start() {
      if (!this.started) {
         AccountStore.INSTANCE.load();
         this.dispatcher.runWhenBound(new SettingSyncTask(this, 1));
         this.started = true;
      } else {
         this.dispatcher.runWhenBound(new c_2(15));
      }
   }

   /**
    * MainActivity.onDestroy: the page is stopped, so its next start loads the accounts and pushes
    * the whole configuration again.
    */
   public void release() {
      this.started = false;
   }

   public void sendClear2() {
      c_2 action = new c_2(18);
      this.dispatcher.runWhenBound(action);
   }

   public final void sendDevice(String deviceId) {
      // Kind 0 makes DeviceSettings call setLanguage with this string.
      DeviceSettings action = new DeviceSettings(deviceId, 0);
      this.dispatcher.runWhenBound(action);
   }

   public void sendReset() {
      c_2 action = new c_2(14);
      this.dispatcher.runWhenBound(action);
   }
}
