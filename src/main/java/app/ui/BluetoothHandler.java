/*
 * Binds a SideMenuView to three callbacks: page-pair changes, the Bluetooth connect switch and a
 * selected path, with mode affecting only handlePair and reset. Turning the switch on first checks
 * the system Bluetooth adapter; if it is off, a receiver for the dialog answer is registered and
 * an alert is shown instead of going on. Otherwise each direction updates the sensor store and the
 * Bluetooth icon, then stores the state under bluetooth_availability and broadcasts it locally. A
 * selected path is written into a packet and posted to a new DeviceCommandExecutor's handler while
 * a dialog the user cannot cancel stays open.
 */
package app.ui;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.widget.ToggleCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.GattManager;
import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.core2.LocalReceiverManager;
import app.crash.PathSelectedListener;
import app.cycling.callback.ActionReceiver;
import app.dialog.AutoPauseDialog;
import app.net.RegistrationClient;
import app.trip.DeviceCommandExecutor;
import app.trip.Packet;
import app.trip2.RecordState;
import app.trip2.ConnectionListener;
import app.trip2.RideState;

/**
 * mode is fixed at construction; onToggled and onPathSelected behave the same for every mode.
 */
public final class BluetoothHandler implements ViewPairHandler, PathSelectedListener, ToggleCallback {
   public final int mode;
   public final SideMenuView owner;

   public BluetoothHandler(SideMenuView owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   /**
    * Returns null for modes 0 and 1 and whenever from is a NavigationRouteView. For other modes a
    * TextFlag holding the left page's class name and FALSE comes back only when that page is a
    * DestinationPlanView or DestinationEditView; leaving a DeviceStatusView just makes the
    * operation view visible again.
    */
   @Override
   public Object handlePair(View from, View to) {
      switch (this.mode) {
         case 0:
            return null;
         case 1:
            return null;
         default:
            if (!(from instanceof NavigationRouteView)) {
               boolean isPlanView = from instanceof DestinationPlanView;
               SideMenuView sideMenuView = this.owner;
               if (isPlanView) {
                  sideMenuView.mapController.clearDestinationMarkers();
                  String planName = DestinationPlanView.class.getSimpleName();
                  return new TextFlag(planName, Boolean.FALSE);
               } else if (from instanceof DestinationEditView) {
                  // Leaving the edit view assumes to is a NavigationRouteView; any other type
                  // throws ClassCastException here.
                  NavigationRouteView routeView = (NavigationRouteView)to;
                  routeView.setBoundsFlag(false);
                  String editName = DestinationEditView.class.getSimpleName();
                  return new TextFlag(editName, Boolean.FALSE);
               } else {
                  if (from instanceof DeviceStatusView) {
                     // 4 is View.INVISIBLE and 0 is View.VISIBLE; an operation view that is GONE
                     // (8) is left as it is.
                     if (sideMenuView.operationView.getVisibility() == 4) {
                        sideMenuView.operationView.setVisibility(0);
                     }
                  }

                  return null;
               }
            } else {
               return null;
            }
      }
   }

   @Override
   public void onToggled(boolean enabled) {
      int defaultValue = SideMenuView.DEFAULT_VALUE;
      SideMenuView sideMenuView = this.owner;
      if (enabled) {
         // If the adapter is off, this asks the user to enable it, turns the switch back off and
         // returns early; the request's OK answer turns the switch on again, with the adapter on.
         if (!((BluetoothManager)sideMenuView.getContext().getSystemService("bluetooth")).getAdapter().isEnabled()) {
            Intent enableIntent = GattManager.createEnableBluetoothIntent(sideMenuView.getContext());
            MainActivity activity = MainActivity.instance;
            // The receiver for ACTION_SIMPLE_DIALOG_RESULT is set up and registered before
            // showBluetoothAlert, so it is already listening when the alert can be answered.
            LocalReceiverManager receiverManager = new LocalReceiverManager(activity, "Activity");
            ActionReceiver actionReceiver = new ActionReceiver(activity, enableIntent, receiverManager, 2);
            receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", actionReceiver);
            receiverManager.registerWithSystem();
            activity.showBluetoothAlert();
            // The early return also skips saving the preference and the broadcast below, so the
            // stored availability keeps its earlier value.
            sideMenuView.setConnectSwitch(false);
            return;
         }

         // Adapter already on: the sensor store is asked to refresh with false, and the menu shows
         // the Bluetooth icon as enabled.
         sideMenuView.bluetoothSmartDevice.requestRefresh(false);
         sideMenuView.functionView.setEnabledBluetoothIcon(true);
      } else {
         SensorStore sensorStore = sideMenuView.bluetoothSmartDevice;
         // A DeviceCommandCallback with code 1 for this store is handed to the inner store's
         // runWhenBound.
         DeviceCommandCallback commandCallback = new DeviceCommandCallback(sensorStore, 1);
         sensorStore.sensorStore.runWhenBound(commandCallback);
         sideMenuView.functionView.setEnabledBluetoothIcon(false);
         // The current page is told of the disconnect only while recording runs; it must then
         // implement ConnectionListener, or the cast throws.
         if (RideState.INSTANCE.state == RecordState.Run) {
            ((ConnectionListener) sideMenuView.currentPage).onDisconnected();
         }
      }

      RideState rideState = RideState.INSTANCE;
      SharedPreferences.Editor editor = rideState.preferences.edit();
      editor.putBoolean("bluetooth_availability", enabled);
      // commit writes the value before the broadcast is sent, so a receiver that reads the
      // preference sees the new state.
      editor.commit();
      Intent intent = new Intent("ACTION_BLUETOOTH_AVAILABILITY_CHANGED");
      intent.putExtra("status", enabled);
      LocalBroadcastManager.getInstance(rideState.context).sendBroadcast(intent);
   }

   @Override
   public void onPathSelected(String path) {
      AutoPauseDialog dialog = new AutoPauseDialog();
      dialog.setCancelable(false);
      SideMenuView sideMenuView = this.owner;
      dialog.show(sideMenuView.getContext(), sideMenuView.activityHolder);
      DeviceCommandExecutor executor = new DeviceCommandExecutor(sideMenuView.getContext());
      executor.callbacks = new UploadServiceProvider(this, dialog, executor, path);
      RegistrationClient taskHelper = executor.taskHelper;
      // A Packet is obtained from executor.replies for the executor's taskHelper; its buffer
      // receives the path.
      Packet packet = executor.replies.obtainBuffer(taskHelper);

      // The path is sent as a NUL-terminated byte string.
      ByteBuffer buffer = packet.buffer;
      for (int i = 0; i < path.length(); ++i) {
         // Each char is cast to one byte, keeping only its low 8 bits: U+00E9 becomes 0xE9, but a
         // char above U+00FF loses its high byte. The buffer needs room for length + 1 bytes or
         // put throws BufferOverflowException.
         buffer.put((byte)path.charAt(i));
      }

      // After the terminator the position is rewound to 0 so reading starts at the first byte; the
      // limit is not changed.
      buffer.put((byte)0);
      ((Buffer)buffer).position(0);
      Handler threadHandler = executor.threadHandler;
      Message message = threadHandler.obtainMessage();
      message.obj = packet;
      // The message carries the packet as obj with what left at 0; the executor's handler
      // processes it on its own thread.
      threadHandler.sendMessage(message);
   }

   /**
    * Modes 0 and 1 both rebuild the owner's trip page; any other mode only fetches the context.
    */
   @Override
   public void reset() {
      switch (this.mode) {
         case 0:
            SideMenuView menuView = this.owner;
            menuView.getContext();
            menuView.buildTripPage();
            return;
         case 1:
            SideMenuView sideMenuView = this.owner;
            sideMenuView.getContext();
            sideMenuView.buildTripPage();
            return;
         default:
            this.owner.getContext();
      }
   }
}
