/*
 * Shows a three-row settings screen (upper, middle, lower) whose value texts come from three
 * SettingValue fields. DeviceSettings formats them as a sensor label, a timer label and a function
 * description. setup2 wires each row button, the title-bar button and the reset button to a
 * SettingsClickListener2 with modes 0 to 4, and release removes those same listeners. refresh asks
 * the handler to read the computer setting through a ComputerSettingViewFactory, and onPageEvent
 * redraws the value texts when given Boolean true. rows, titleBar, the three SettingValue fields
 * and handler are used without null checks, so they must be set before setup2, resetValues,
 * refresh or release run.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.sensor.SettingValue;
import app.trip2.DeviceSettings;

public final class DisplayCustomizationView extends LinearLayout implements ScreenController {

	public ComputerSetting computerSetting;
	/**
	 * Row label string ids in row order: index 0 upper, 1 middle, 2 lower, the same indices used
	 * for rows.
	 */
	public static final int[] labelIds = new int[] { R.string.upper,
			R.string.middle, R.string.lower };
	public MultiTaskHandler handler;
	public FragmentManagerDelegate controller;
	public FunctionView titleBar;
	public SettingValue upperItem;
	public SettingValue middleItem;
	public SettingValue lowerItem;
	/**
	 * Must hold at least three rows, since indices 0, 1 and 2 are read directly by setup2 and
	 * resetValues.
	 */
	public DisplayListItemView[] rows;
	public int valueColor;

	public DisplayCustomizationView(Context context) {
		super(context);
	}

	/**
	 * Rebuilds every row's table with fillTable(3), then rewrites the three value texts the way
	 * setup2 does, leaving the text colour as already set.
	 */
	public final void resetValues() {
		for (int i = 0; i < rows.length; i++) {
			DisplayListItemView view = rows[i];
			view.fillTable(3);
		}
		TextView upperValue = rows[0].getValuesTextView();
		upperValue.setText(DeviceSettings.getSensorLabel(getContext(), upperItem.value));

		TextView middleValue = rows[1].getValuesTextView();
		middleValue.setText(DeviceSettings.getTimerLabel(getContext(), middleItem.value));

		TextView lowerValue = rows[2].getValuesTextView();
		lowerValue.setText(DeviceSettings.describeFunctions(getContext(), lowerItem.value));
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setFunctionView(FunctionView view) {
		titleBar = view;
	}

	@Override
	public final void release() {
		titleBar.getButton().setOnClickListener(null);

		for (DisplayListItemView row : rows) {
			View button = row.getButton();
			button.setOnClickListener(null);
		}

		Button resetButton = (Button) findViewById(R.id.button_reset);
		resetButton.setOnClickListener(null);
	}

	/**
	 * Accepts a list view but keeps nothing; only setFunctionView stores a view.
	 */
	public void setFunctionListView(FunctionListView view) {}

	@Override
	public final void onMove(Direction direction) {}

	@Override
	public final void refresh(Object data) {
		if (data instanceof DeviceInfo) {
			DeviceInfo info = (DeviceInfo) data;
			String deviceName = info.deviceName;
		}

		ComputerSettingViewFactory factory = new ComputerSettingViewFactory(
				this, 0);
		// Whatever the DeviceInfo branch finds, every refresh call reads the computer setting
		// again through a new factory built for this view with mode 0.
		handler.readComputerSetting(factory);
	}

	@Override
	public final void onPageEvent(Object data) {
		if (data instanceof Boolean) {
			boolean isInitialized = ((Boolean) data).booleanValue();
			// Only Boolean true redraws; false and non-Boolean data are ignored.
			if (isInitialized) {
				resetValues();
			}
		}
	}

	@Override
	public final void setup2() {
		// Mode numbers pair each listener with its control: 1 upper row, 2 middle row, 3 lower
		// row, 4 reset button, and 0 the title-bar back button.
		SettingsClickListener2 deviceListener = new SettingsClickListener2(this,
				1);
		SettingsClickListener2 timerListener = new SettingsClickListener2(this,
				2);
		SettingsClickListener2 functionListener = new SettingsClickListener2(this,
				3);
		SettingsClickListener2 resetListener = new SettingsClickListener2(this,
				4);

		titleBar.setTitle(R.string.display_customization);
		SettingsClickListener2 backListener = new SettingsClickListener2(this,
				0);
		View rightButton = titleBar.getButton();
		rightButton.setOnClickListener(backListener);
		rightButton.setBackgroundResource(R.drawable.i11_btn_back);

		Drawable chevron = ResourceUtil.getDrawable(getContext(),
				R.drawable.i05_bar_grayonly_icon);
		chevron.setBounds(0, 0, chevron.getIntrinsicWidth(),
				chevron.getIntrinsicHeight());

		TextView upperValue = rows[0].getValuesTextView();
		upperValue.setText(DeviceSettings.getSensorLabel(getContext(), upperItem.value));
		upperValue.setTextColor(valueColor);

		TextView middleValue = rows[1].getValuesTextView();
		middleValue.setText(DeviceSettings.getTimerLabel(getContext(), middleItem.value));
		middleValue.setTextColor(valueColor);

		TextView lowerValue = rows[2].getValuesTextView();
		lowerValue.setText(DeviceSettings.describeFunctions(getContext(), lowerItem.value));
		lowerValue.setTextColor(valueColor);

		View btnUpper = rows[0].getButton();
		View btnMiddle = rows[1].getButton();
		View btnLower = rows[2].getButton();

		btnUpper.setOnClickListener(deviceListener);
		btnMiddle.setOnClickListener(timerListener);
		btnLower.setOnClickListener(functionListener);

		// The layout must contain R.id.button_reset, because the lookup result is used without a
		// null check; release looks it up the same way to detach the listener.
		Button resetButton = (Button) findViewById(R.id.button_reset);
		resetButton.setOnClickListener(resetListener);
		ViewUtils.setBackgroundKeepPadding(resetButton, R.drawable.window);
	}
}
