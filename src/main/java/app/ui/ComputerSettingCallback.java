/*
 * Routes dialog and loading results for an OdometerSettingView. Dismissals and a 0 selection step
 * back to the previous page of the parent flipper, while any other selection shows a save error
 * whose dismissal also steps back. A loaded ComputerSetting is turned into the view's unit choice
 * and the clamped odometer distance it displays, and a null one shows a loading error.
 */
package app.ui;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

import app.core2.ViewUtils;
import app.trip2.SettingsStore;
import ble.protocol.TypeFlags;

/**
 * mode only matters in onDismiss, where both branches step back the same way; the instances
 * created here use modes 3 and 1.
 */
public final class ComputerSettingCallback implements ComputerSettingListener, DismissListener2, IndexListener {
   public final int mode;
   public final OdometerSettingView view;

   public ComputerSettingCallback(OdometerSettingView view, int mode) {
      this.mode = mode;
      this.view = view;
   }

   @Override
   public void onDismiss() {
      switch (this.mode) {
         case 1:
            OdometerSettingView errorView = this.view;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(errorView), null, false, false, false);
            break;
         default:
            OdometerSettingView settingView = this.view;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(settingView), null, false, false, false);
      }
   }

   /**
    * Any index other than 0 shows a save error with a mode-3 callback, whose dismissal then steps
    * back.
    */
   @Override
   public void onSelected(int which) {
      OdometerSettingView settingView = this.view;
      if (which == 0) {
         PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(settingView), null, false, false, false);
      } else {
         ComputerSettingCallback callback = new ComputerSettingCallback(settingView, 3);
         settingView.presenter.showSaveError(callback);
      }
   }

   @Override
   public void onSettingChanged(ComputerSetting setting) {
      OdometerSettingView settingView = this.view;
      // A null setting means loading from the device failed, so an error message replaces the
      // update.
      if (setting != null) {
         settingView.setting = setting;
         boolean miles;
         // Bit 0 of setting.mode selects miles; for example a mode of 3 means miles and 2 means
         // kilometres.
         if ((setting.mode & 1) != 0) {
            miles = true;
         } else {
            miles = false;
         }

         settingView.useMiles = miles;
         // When the device's characteristics call for app units, the app's unit setting replaces
         // the device bit: 0 means kilometres, any other value miles.
         boolean usesAppUnits = TypeFlags.usesAppUnits(settingView.info.cedsCharacteristics);
         if (usesAppUnits) {
            boolean appMiles;
            if (SettingsStore.INSTANCE.getUnits() == 0) {
               appMiles = false;
            } else {
               appMiles = true;
            }

            settingView.useMiles = appMiles;
         }

         settingView.getContext();
         boolean useMiles = settingView.useMiles;
         int none = OdometerSettingView.NONE;
         long distance;
         if (useMiles) {
            distance = setting.mile;
         } else {
            distance = setting.kilometer;
         }

         settingView.distance = distance;
         if (usesAppUnits && useMiles) {
            // Distances are held scaled by 1,000,000, and the division below truncates. Only in
            // the app-unit miles case is 500 added first, which changes the result only for
            // remainders of at least 999,500: 999,999,600 gives 1 instead of 0.
            settingView.distance = distance + 500L;
         }

         settingView.distance /= 1000000L;
         settingView.getContext();
         settingView.getContext();
         int maxDistance;
         // A five-digit odometer caps at 99999, any other digit count at 999999; for example
         // 123456 on a five-digit unit shows 99999.
         if (settingView.odoDigits == 5) {
            maxDistance = 99999;
         } else {
            maxDistance = 999999;
         }

         long currentDistance = settingView.distance;
         long limit = maxDistance;
         if (currentDistance > limit) {
            settingView.distance = limit;
         }

         // odoTime receives the same clamped value before the text is refreshed.
         settingView.odoTime = settingView.distance;
         OdometerSettingView.updateDistanceText(settingView);
      } else {
         ComputerSettingCallback callback = new ComputerSettingCallback(settingView, 1);
         settingView.presenter.showMessage(R.string.mes_loading_from_cc_error, callback);
      }
   }
}
