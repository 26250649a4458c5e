/*
 * Click listener for a DivisionGridView whose action depends on mode. Mode 0 compares the pending
 * screen layout with the current one and uses the device's ride flags to pick one outcome: show a
 * set error, write the pending layout as a one-item ScreenSetting, or fall back to the import
 * hint. Any other mode moves the parent flipper to the next page, carrying the pending layout.
 */
package app.ui;

import android.view.View;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.sensor.Channel;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.type.ScreenSetting;

import java.util.Objects;

public final class ButtonClickListener2 implements android.view.View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
		final int mode = this.mode;
		switch (mode) {
			
			case 0:
	{
		final DivisionGridView this2 = owner;
		final Channel layout, layoutPending;
		final DeviceSettings holder;
		
		layoutPending = this2.screenLayoutPending;
		layout        = this2.screenLayout;
		holder        = this2.screenSettingsHolder;
		
		// Acts only when the pending layout differs from the current one and the view's set id
		// still matches the holder's; otherwise control drops straight to showImportHint below.
		if(MultiTaskHandler.sameEntries(layoutPending, layout) == false && this2.screenSetId == holder.getScreenSetId())
		{
			int flags;
			
			flags = RideState.INSTANCE.computeFlags(this2.screenSettingsHolder.deviceId);
			// A set device-type flag makes the device count as running, unless the selected flag
			// is already present.
			if(TypeFlags.isSet(this2.screenSettingsHolder.getDeviceType()) && (flags & RideState.FLAG_SELECTED) == 0)
			{
				flags |= RideState.FLAG_RUNNING;
			}
			
			if((flags & RideState.FLAG_NOT_ACTIVE) != 0)
			{
				// Not active and running shows the error with true and returns; not active and not
				// running falls through to the import hint.
				if((flags & RideState.FLAG_RUNNING) != 0)
				{
					this2.settingsStore.showSetError(true, new DisplayPageBuilder(this2, 1));
					return;
				}
			}
			else
			{
				if((flags & RideState.FLAG_SELECTED) != 0)
				{
					final ScreenSetting set;
					Objects.toString(layoutPending);
					// Capacity is 5, but count is 1 and only item 0 is filled, so exactly one
					// channel is written.
					set = new ScreenSetting(5);
					set.count = 1;
				
					set.items[0].enabledFlag     = layoutPending.enabledFlag;
					set.items[0].channelByteA    = layoutPending.channelByteA;
					set.items[0].channelByteB    = layoutPending.channelByteB;
					// The loop runs for as many entries as item 0 holds, so
					// layoutPending.channelData must be at least that long.
					for(int i=0; i<set.items[0].channelData.length; i++)
					{
						set.items[0].channelData[i] = layoutPending.channelData[i];
					}
					
					this2.settingsStore.writeScreenSetting(set, new DisplayPageBuilder(this2, 3));
					return;
				}
				
				// Active, not selected but running gives the error with false; active with neither
				// flag set reaches the hint.
				if((flags & RideState.FLAG_RUNNING) != 0)
				{
					this2.settingsStore.showSetError(false, new DisplayPageBuilder(this2, 1));
					return;
				}
			}
		}
		
		this2.showImportHint();
	}
	break;
	
		default:
	{
		final DivisionGridView this2 = owner;
		final Channel layoutPending;
		
		layoutPending = this2.screenLayoutPending;
		PageTransitions.showNextPage(ViewUtils.getParentFlipper(this2), false, layoutPending, new DisplayPageBuilder(this2, 2));
	}
	
		}
	}
			
 public ButtonClickListener2(DivisionGridView owner, int mode) { this.mode=mode; this.owner=owner; }
	public final int mode;
public final DivisionGridView owner;
	
};
