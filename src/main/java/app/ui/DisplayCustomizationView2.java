/*
 * A scrolling settings screen where the user picks what the upper display shows and which ride
 * fields are visible. setFunctionView must supply the title bar before setup2 runs. setup2 wires
 * the back and upper-display buttons, styles the grouped rows, restores the altitude switch from
 * the shared preferences, and then paints the current choices through updateSelection. release
 * detaches the listeners that setup2 attached. refresh asks DataController to read the computer
 * setting when it receives a DeviceInfo, and hands the result to a ComputerSettingsListener bound
 * to this view.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.SlideSwitch;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import app.core.MultiTaskHandler;
import app.sensor.DeviceInfo;
import app.sensor.SettingValue;
import app.core2.ViewUtils;
import app.res.ResourceUtil;

public final class DisplayCustomizationView2 extends ScrollView implements ScreenController
{
	/**
	 * Its value field picks the upper-display label in updateSelection; it must be assigned before
	 * setup2, which reads it.
	 */
	public SettingValue displayConfig;
	/**
	 * Bit mask of the optional field switches decoded by updateSelection, one bit per switch from
	 * 0x01 up to 0x20.
	 */
	public int visibleFields;
	
	public static final int DEFAULT_INDEX = 0;
	
	/**
	 * Set through setFunctionView; setup2 and release dereference it without a null check, so it
	 * must be set before either runs.
	 */
	public FunctionView titleBar;
	public DeviceSettingsManager deviceSettings;
	public MultiTaskHandler DataController;
	public ComputerSetting computerSetting;
	
	public DisplayCustomizationView2(Context context)
	{
		super(context);
	}
	
	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	
	@Override
	public final void release()
	{
		// Clears each listener that setup2 installed, so this view is not held by those views
		// after the page is left.
		titleBar.getButton().setOnClickListener(null);
		final Button btnUpperDisplay = (Button)findViewById(R.id.button_upper_display);
		btnUpperDisplay.setOnClickListener(null);
		
		final SlideSwitch altitudeSwitch = (SlideSwitch)findViewById(R.id.slide_altitude);
		altitudeSwitch.setListener(null);
	}
	
	public void setFunctionView(FunctionView functionView)
	{
		titleBar = functionView;
	}
	
	@Override
	public final void setup2()
	{
		titleBar.setTitle(R.string.display_customization);
		final View btnBack = titleBar.getButton();
		// Kind 0 is the back action; the upper-display button below uses kind 1 on the same
		// handler class.
		btnBack.setOnClickListener(new ClickHandler(this, 0));
		btnBack.setBackgroundResource(R.drawable.i11_btn_back);
		
		// 上段表示選択ボタンの画像
		final Drawable listMarkIcon = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
		// setCompoundDrawables draws using the drawable's own bounds, so without this step the
		// icon would have zero size and would not appear.
		listMarkIcon.setBounds(0, 0, listMarkIcon.getIntrinsicWidth(), listMarkIcon.getIntrinsicHeight());
		
		// 上段表示選択ボタン
		final Button btnUpperDisplay = (Button)findViewById(R.id.button_upper_display);
		btnUpperDisplay.setOnClickListener(new ClickHandler(this, 1));
		btnUpperDisplay.setCompoundDrawables(null, null, listMarkIcon, null);
		// The upper button stands alone with a full window frame; the rows that follow use top,
		// center and bottom frames so they render as one stacked group.
		ViewUtils.setBackgroundKeepPadding(btnUpperDisplay, R.drawable.window);
		ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_elapsed_time), R.drawable.window_top);
		ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_current), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((Button)findViewById(R.id.button_power), R.drawable.window_center);

		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_altitude), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_trip_distance), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_trip_distance2), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_average), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_maximum), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_total_distance), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_clock_time), R.drawable.window_bottom);
		
		final SlideSwitch altitudeSwitch = (SlideSwitch)findViewById(R.id.slide_altitude);
		final SharedPreferences prefs = RideState.INSTANCE.preferences;
		// If the preference has never been written, the switch starts on.
		altitudeSwitch.setChecked(prefs.getBoolean("altitude_availability", true));
		altitudeSwitch.setListener(new ComputerSettingsListener(this));
		
		// Runs last so the label and switches reflect displayConfig and visibleFields after all
		// other setup is done.
		updateSelection(displayConfig.value, visibleFields);
	}

	@Override
	public final void refresh(Object data)
	{
		// Other refresh payloads, including the null sent by PageTransitions.callCurrentPage, are
		// ignored here.
		if (data instanceof DeviceInfo)
		{
			final ComputerSettingsListener listener = new ComputerSettingsListener(this);
			DataController.readComputerSetting(listener);
		}
	}
	
	@Override
	public final void onMove(Direction direction)
	{
	}
	
	@Override
	public final void onPageEvent(Object param)
	{
		if (param instanceof Integer)
		{
			
		}
	}

	public final void updateSelection(int settingValue, int slideFlags)
	{
		final Button btnUpperDisplay = (Button)findViewById(R.id.button_upper_display);
		int descriptionId;
		// Maps 1 to speed, 2 to cadence and 3 to heart rate; any other value, including 0, falls
		// back to speed.
		if (settingValue == 1)
			descriptionId = R.string.speed;
		else if (settingValue == 2)
			descriptionId = R.string.cadence;
		else if (settingValue == 3)
			descriptionId = R.string.heart_rate;
		else
			descriptionId = R.string.speed;
		btnUpperDisplay.setText(descriptionId);
		
		final SlideSwitch altitudeSwitch = (SlideSwitch)findViewById(R.id.slide_altitude);
		
		final SlideSwitch tripDistance = (SlideSwitch)findViewById(R.id.slide_trip_distance);
		// Each switch tests one bit; for example slideFlags 0x05 turns on the first trip distance
		// and the average switches and turns the others off.
		tripDistance.setChecked((slideFlags & 0x01) != 0);
		
		final SlideSwitch tripDistance2 = (SlideSwitch)findViewById(R.id.slide_trip_distance2);
		tripDistance2.setChecked((slideFlags & 0x02) != 0);
		
		final SlideSwitch averageValue = (SlideSwitch)findViewById(R.id.slide_average);
		averageValue.setChecked((slideFlags & 0x04) != 0);
		
		final SlideSwitch maximumValue = (SlideSwitch)findViewById(R.id.slide_maximum);
		maximumValue.setChecked((slideFlags & 0x08) != 0);
		
		final SlideSwitch totalDistance = (SlideSwitch)findViewById(R.id.slide_total_distance);
		totalDistance.setChecked((slideFlags & 0x10) != 0);
		
		final SlideSwitch clockTime = (SlideSwitch)findViewById(R.id.slide_clock_time);
		clockTime.setChecked((slideFlags & 0x20) != 0);
	}
}
