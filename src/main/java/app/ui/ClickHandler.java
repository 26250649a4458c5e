/*
 * Handles clicks on the display-customization page. Type 0 packs six visibility switches into a
 * bit mask. Only when that mask or the selected display value differs from the stored computer
 * setting does it write the setting and stay on the page; otherwise, or with no setting loaded, it
 * returns to the previous page. Any other type opens the next page with the current display config
 * and a settings listener.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;
import app.sensor.SettingValue;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.SlideSwitch;

public final class ClickHandler implements View.OnClickListener {
	public final int type;
	public final DisplayCustomizationView2 view;

	public ClickHandler(DisplayCustomizationView2 view, int type) {
		this.type = type;
		this.view = view;
	}

	@Override
	public final void onClick(View clicked) {
		switch (this.type) {
			case 0: {
				DisplayCustomizationView2 view = this.view;
				if (view.computerSetting != null) {
					// The low six bits are cleared first so switches that are off drop out, while
					// any bits above 0x3f are kept. For example, with only trip distance and
					// maximum checked, the mask becomes 1 | 8 = 9.
					view.visibleFields &= ~0x3f;
					SlideSwitch altitudeSwitch = (SlideSwitch) view.findViewById(R.id.slide_altitude);
					SlideSwitch tripDistanceSwitch = (SlideSwitch) view.findViewById(R.id.slide_trip_distance);
					view.visibleFields = (tripDistanceSwitch.isChecked() ? 1 : 0) | view.visibleFields;
					SlideSwitch tripDistance2Switch = (SlideSwitch) view.findViewById(R.id.slide_trip_distance2);
					view.visibleFields = (tripDistance2Switch.isChecked() ? 2 : 0) | view.visibleFields;
					SlideSwitch averageSwitch = (SlideSwitch) view.findViewById(R.id.slide_average);
					view.visibleFields = (averageSwitch.isChecked() ? 4 : 0) | view.visibleFields;
					SlideSwitch maximumSwitch = (SlideSwitch) view.findViewById(R.id.slide_maximum);
					view.visibleFields = (maximumSwitch.isChecked() ? 8 : 0) | view.visibleFields;
					SlideSwitch totalDistanceSwitch = (SlideSwitch) view.findViewById(R.id.slide_total_distance);
					view.visibleFields = (totalDistanceSwitch.isChecked() ? 16 : 0) | view.visibleFields;
					SlideSwitch clockTimeSwitch = (SlideSwitch) view.findViewById(R.id.slide_clock_time);
					int flags = (clockTimeSwitch.isChecked() ? 32 : 0) | view.visibleFields;
					view.visibleFields = flags;
					ComputerSetting setting = view.computerSetting;
					byte current = setting.option1;
					byte selected = (byte) view.displayConfig.value;
					// Both values are compared as bytes. When nothing changed, the write is
					// skipped and control falls through to going back. When a write is issued, the
					// method returns without leaving the page.
					if (current != selected || setting.option2 != (byte) flags) {
						setting.option1 = selected;
						setting.option2 = (byte) flags;
						ComputerSettingsListener listener = new ComputerSettingsListener(view);
						view.DataController.writeComputerSetting(setting, listener);
						return;
					}
				}
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
				return;
			}
			default: {
				DisplayCustomizationView2 view = this.view;
				SettingValue settingValue = view.displayConfig;
				PageTransitions.showNextPage(ViewUtils.getParentFlipper(view), false, settingValue,
						new ComputerSettingsListener(view));
				return;
			}
		}
	}
}
