/*
 * Handles clicks on the odometer setting screen: kind 0 confirms a changed distance and any other
 * kind opens a number picker for it. On confirm, the distance is converted into both the kilometre
 * and mile fields of the computer setting, scaled by a million, using the exact 1.609344 factor or
 * a rounded 1.609 depending on device flags. If the device qualifies, the setting is written, or
 * the set error is shown when the device is not active; otherwise the flipper returns to the
 * previous page. The picker path registers a local receiver for the dialog result before showing
 * the dialog.
 */
package app.ui;

import android.view.View;

import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.NumberPickerDialogFragment;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;

public final class DistanceClickListener implements View.OnClickListener {
	public final OdometerSettingView owner;
	public final int kind;
	
	public DistanceClickListener(OdometerSettingView owner, int kind) {
		super();		
		
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
		case 0:
			OdometerSettingView view = owner;
			boolean cable = false;
			
			// Nothing is written unless a setting is loaded and distance differs from odoTime.
			if( view.setting!=null && view.distance!=view.odoTime ) {
				final int flags = view.info.cedsCharacteristics;

				cable = true;

				final boolean rad1 = (flags & 4) != 0;
				final boolean rad2 = (flags & 16) != 0;
				final boolean rad3 = TypeFlags.isKnownType(flags);
				final long meter;
				final long feet;
				
				if( view.useMiles==true ) {
					meter = view.distance * 1000000L;				
				
					if( rad1==false && rad2==false && rad3==false ) {
						// Without bits 4 or 16 and with an unknown type, the rounded factor
						// applies: 10 miles gives 16090000 instead of the exact 16093440.
						feet = ((view.distance * 16090000000L) / 10000L);
					} else {
						feet = ((view.distance * 1609344000000L) + 500000L) / 1000000L;
					}
					
					if( rad3==true ) {
						view.setting.mode |= 0x01;
					}
				} else {
					feet = view.distance * 1000000L;
					
					if( rad1==false && rad2==false && rad3==false ) {
						meter = ((view.distance * 10000000000L) / 16090L);
					} else {
						// Adding 804672, half of 1609344, rounds to the nearest value: 10 km gives
						// 6213712.
						meter = ((view.distance * 1000000000000L) + 804672L) / 1609344L;
					}
					
					if( rad3==true ) {
						view.setting.mode &= ~0x01;	
					}
				}
				
				// In both branches feet holds the kilometre value and meter the mile value, each
				// in millionths.
				view.setting.kilometer = feet;
				view.setting.mile = meter;
			
				if( rad3==true ) {
					RideState state = RideState.INSTANCE;
					// Known device types also need the address to equal the ride state's device
					// name and, when the ride state's type is known, bit 8 of its flags; other
					// types stay eligible.
					boolean matched = view.info.address.equals(state.deviceName);

					if( TypeFlags.isKnownType(state.typeCode) ) {
						matched = matched && (state.flags & 8) != 0;
					}
					cable = matched;
				}
			}
			if( cable==true ) {
				RideState state = RideState.INSTANCE;
				
				// An inactive device gets the set error, whose dismissal (callback 3) goes back; an
				// active one is written directly through callback 2.
				if( (state.computeFlags(owner.info.address)&RideState.FLAG_NOT_ACTIVE)!=0 ) {
					view.presenter.showSetError(true, new ComputerSettingCallback(view, 3));
				} else {
					view.presenter.writeComputerSetting(view.setting, new ComputerSettingCallback(view, 2));
				}
			} else {
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
			}		
			break;
		default:	
			OdometerSettingView owner = this.owner;
			// The receiver is registered before the dialog is shown, so the picker's result
			// broadcast has a handler when it arrives.
			LocalReceiverManager manager = new LocalReceiverManager(owner.getContext(), "Activity");
	        
			manager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new ActionHost(owner, manager, 0x05));
			manager.registerWithSystem();
			
			final String done = owner.getContext().getString(R.string.dialog_done);
			final String cancel = owner.getContext().getString(R.string.dialog_cancel);
			final String suffix = owner.getContext().getString(owner.useMiles==true ? R.string.mile : R.string.km);
			 
			// Six odometer digits allow 0 to 999999; any other count allows 0 to 99999.
			final NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance((owner.odoDigits==6) ? NumberPickerDialogFragment.PickerType.N0_999999 : NumberPickerDialogFragment.PickerType.N0_99999, (int)owner.distance, null, done, cancel, suffix);

			fragment.showIn(owner.getContext(), owner.controller);
		}		
	}	
}
