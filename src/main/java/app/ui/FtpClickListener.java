/*
 * Handles clicks on the FTP setting screen: kind 0 applies a changed watt value and any other kind
 * opens a 0 to 9999 watt number picker showing the current value. Applying stores the value in
 * preferences for a known sensor and fills the computer setting. The setting is written through
 * the presenter when the device is the selected one; otherwise the flipper returns to the previous
 * page.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.NumberPickerDialogFragment;
import app.ble.SensorStore2;
import app.trip2.DeviceSettings;
import app.trip2.RideState;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

public final class FtpClickListener implements View.OnClickListener {
	public final FtpSettingView owner;
	public final int kind;

	public FtpClickListener(FtpSettingView owner, int kind) {
		super();

		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
		case 0:
			FtpSettingView view = owner;
			boolean cable = false;
			
			if( view.ftpModel.getFtpValue()!=view.watt ) {
				DeviceSettings settings = view.ftpModel;
				SensorStore2 store = SensorStore2.INSTANCE;
				SharedPreferences preferences = store.prefs;
				String key = settings.deviceId;

				// only stored for devices that are already registered
				if( preferences.getString(key, null)!=null ) {
					SharedPreferences.Editor editor = store.prefs.edit();

					// Saved under deviceId with an -FTPValue suffix; commit writes synchronously
					// before the device write is attempted.
					editor.putInt(key + "-FTPValue", view.watt);
					editor.commit();
				}
				
				ComputerSetting setting = view.setting;
				
				if( setting!=null ) {
					setting.apiFlags = 32768;
					setting.target = view.watt;
					
					RideState state = RideState.INSTANCE;
					
					// Only the selected device is written; a changed value for another device is
					// just saved locally.
					cable = settings.deviceId.equals(state.selectedAddress);
				}
			}
			if( cable==true ) {
				view.presenter.writeComputerSetting(view.setting, new SwitchingCallback(view, 1));
			} else {
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
			}		
			break;
		default:
			FtpSettingView owner = this.owner;
			LocalReceiverManager manager = new LocalReceiverManager(owner.getContext(), "Activity");
	        
			// Registered before the dialog opens, so the result broadcast finds its receiver.
			manager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new DispatchHandler(owner, manager, 0x1a));
			manager.registerWithSystem();
			
			final String done = owner.getContext().getString(R.string.dialog_done);
			final String cancel = owner.getContext().getString(R.string.dialog_cancel);
			final String suffix = "watt";
			 
			final NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_9999, owner.ftpModel.getFtpValue(), null, done, cancel, suffix);

			fragment.showIn(owner.getContext(), owner.controller);
		}		
	}
}
