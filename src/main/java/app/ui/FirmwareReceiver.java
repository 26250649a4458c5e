/*
 * Receiver callback that runs one of two handlers, chosen by mode. Mode 0 reads the AP and NR
 * firmware lists from the intent, stops listening and closes any progress dialog. It then either
 * opens FileBrowserDialog with the first firmware entries and which of them count as newer, or
 * shows a download-error dialog when a needed list is empty. Any other mode reads an index extra.
 * Index 0 shows a non-cancelable AutoPauseDialog, registers a new receiver for battery-level
 * broadcasts and flushes the SettingSender queue; any other index only unregisters.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.core2.ViewUtils;
import app.crash.FileBrowserDialog;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.trip2.RideState;
import app.trip2.SettingSender;
import app.ui.handler.MultiActionHandler;
import ble.protocol.TypeFlags;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.FirmwareList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class FirmwareReceiver implements ReceiverCallback {
   public final int mode;
   public final DeviceSettingsView activity;
   public final LocalReceiverManager dialog;
   public final int band;

   public FirmwareReceiver(DeviceSettingsView activity, LocalReceiverManager dialog, int band, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.dialog = dialog;
      this.band = band;
   }

   @Override
   public final void onReceive(Context context, Intent data) {
      switch (this.mode) {
         case 0: {
            FirmwareList apList = (FirmwareList)data.getParcelableExtra("apList");
            FirmwareList nrList = (FirmwareList)data.getParcelableExtra("nrList");
            DeviceSettingsView activity = this.activity;
            activity.getContext();
            apList.firmwareMap.size();
            nrList.firmwareMap.size();
            this.dialog.unregisterFromSystem();
            int band = this.band;
            // Bit 40 of band decides whether the AP list is needed: with the bit set, both lists
            // must be non-empty; without it, only the NR list must be.
            boolean hasAp = TypeFlags.isBit40Set(band);
            LinkedHashMap apMap = apList.firmwareMap;
            LinkedHashMap nrMap = nrList.firmwareMap;
            String newApKey = null;
            if (hasAp ? apMap.size() > 0 && nrMap.size() > 0 : nrMap.size() > 0) {
               String apValue;
               String apKey;
               String nrValue;
               String nrKey;
               if (hasAp) {
                  // Only the first entry of each LinkedHashMap is used, the first in insertion
                  // order, and from its TreeMap only the value under the smallest key.
                  Map.Entry apEntry = (Map.Entry)apMap.entrySet().iterator().next();
                  Map.Entry nrEntry = (Map.Entry)nrMap.entrySet().iterator().next();
                  apValue = (String)((TreeMap)apEntry.getValue()).firstEntry().getValue();
                  apKey = (String)apEntry.getKey();
                  nrValue = (String)((TreeMap)nrEntry.getValue()).firstEntry().getValue();
                  nrKey = (String)nrEntry.getKey();
               } else {
                  Map.Entry nrEntry = (Map.Entry)nrMap.entrySet().iterator().next();
                  nrValue = (String)((TreeMap)nrEntry.getValue()).firstEntry().getValue();
                  nrKey = (String)nrEntry.getKey();
                  apValue = "";
                  apKey = "";
               }

               Context activityContext = activity.getContext();
               FragmentManagerDelegate settings = activity.fragmentManager;
               ProgressDialogFragment progress = ProgressDialogFragment.find(activityContext, settings);
               if (progress != null) {
                  progress.dismissIn(activity.getContext(), settings);
               }

               boolean compareAp = TypeFlags.isBit40Set(band);
               // currentVersion comes from the ride state label. latestVersion comes from the AP
               // key, or from the NR key when the AP bit is clear. Both go through the same a_2.J
               // conversion.
               long currentVersion = androidx.media.a_2.J(RideState.INSTANCE.label);
               long latestVersion;
               if (compareAp) {
                  latestVersion = androidx.media.a_2.J(apKey);
               } else {
                  latestVersion = androidx.media.a_2.J(nrKey);
               }

               // Example: current 5 and latest 7 set newApKey to apKey. A latest of 5, or a 0 on
               // either side, leaves newApKey null, and with the AP bit clear it also clears
               // nrKey. With the AP bit set, nrKey is passed on unchanged.
               if (latestVersion != 0L && currentVersion != 0L && latestVersion > currentVersion) {
                  newApKey = apKey;
               } else if (!compareAp) {
                  nrKey = null;
               }

               activity.getContext();
               // FileBrowserDialog opens as the next page of the parent flipper with both firmware
               // values and the keys decided above.
               PageTransitions.showNextPage(ViewUtils.getParentFlipper(activity), false, activity.device, new FileBrowserDialog(activity, apValue, newApKey, nrValue, nrKey));
            } else {
               ProgressDialogFragment progress = ProgressDialogFragment.find(activity.getContext(), activity.fragmentManager);
               if (progress != null) {
                  progress.dismissIn(activity.getContext(), activity.fragmentManager);
               }

               SimpleDialogFragment.newInstance(activity.getContext().getString(R.string.mes_firmware_download_error), activity.getContext().getString(R.string.dialog_ok), (String)null).showNowIn(activity.getContext(), activity.fragmentManager);
            }
            return;
         }
         default: {
            // A missing extra yields -1, which takes the plain unregister branch.
            int index = data.getIntExtra("index", -1);
            LocalReceiverManager dialog = this.dialog;
            if (index == 0) {
               dialog.unregisterFromSystem();
               DeviceSettingsView activity = this.activity;
               AutoPauseDialog pauseDialog = new AutoPauseDialog();
               pauseDialog.setCancelable(false);
               pauseDialog.show(activity.getContext(), activity.fragmentManager);
               Context activityContext = activity.getContext();
               MultiActionHandler handler = new MultiActionHandler(activity, this.band, 12);
               // The ActionHost receives both the handler and the receiver it is registered on,
               // and the action is registered before registerWithSystem.
               LocalReceiverManager receiver = new LocalReceiverManager(activityContext, "Activity");
               receiver.register("ACTION_CC_BATTERY_LEVEL", new ActionHost(handler, receiver, 8));
               receiver.registerWithSystem();
               SettingSender.instance.flushQueue();
            } else {
               dialog.unregisterFromSystem();
            }
            return;
         }
      }
   }
}
