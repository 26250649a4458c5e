/*
 * Shows the odometer screen for one device. refresh records the device and checks its ride state
 * flags. If the device is not active, refresh shows a loading error through the presenter and
 * stops; otherwise it asks the presenter to read the computer setting, handing over a
 * ComputerSettingCallback. setup2 titles the header, builds a hidden device label and wires the
 * header and distance buttons to DistanceClickListener, and release removes those listeners.
 * setup2 reads info, so refresh with a DeviceInfo must come first, and setFunctionView must
 * precede both setup2 and release.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

public final class OdometerSettingView extends LinearLayout implements ScreenController {
	/**
	 * Shown as is by updateDistanceText; useMiles changes only the unit label there, not the
	 * number.
	 */
	public long distance;
	public int odoDigits;
	public long odoTime;
	public DeviceInfo info;
	public boolean useMiles;
	public ComputerSetting setting;
	public final FragmentManagerDelegate controller; public final MultiTaskHandler presenter; public static final int NONE = 0; public FunctionView functionView;
	/**
	 * Constructor
	 */
	public OdometerSettingView(Context context, FragmentManagerDelegate controller, DeviceSettingsManager store) {
		super(context);
		this.controller = controller;
		this.presenter = new MultiTaskHandler(context, controller, store, 4);
		setup(context);
	}
		
		/**
		 * Static helper that writes the mile or km label and the distance as plain digits.
		 */
		public static void updateDistanceText(OdometerSettingView view) {
			TextView ufm = (TextView) view.findViewById(R.id.text_units);
			ufm.setText(view.useMiles ? R.string.mile : R.string.km);
			
			TextView wtm = (TextView) view.findViewById(R.id.button_distance);
			wtm.setText(view.distance + "");
		}
		/**
		 * Setups views.
		 */
		private void setup(Context context) {
			setOrientation(VERTICAL);
			View.inflate(context, R.layout.device_peripheral_cc_odometer, this);
			
			int bgcolor = ResourceUtil.getColor(getContext(), R.color.base);
			setBackgroundColor(bgcolor);
		}

	@Override
	public final void setup2() {
		View btn = functionView.getButton();
		btn.setOnClickListener(new DistanceClickListener(this, 0));
		btn.setBackgroundResource(R.drawable.i11_btn_back);
		functionView.setTitle(R.string.odometer);
		
		TextView text = (TextView) findViewById(R.id.text);
		String c = getResources().getString(R.string.colon);
		String e = getResources().getString(R.string.odometer);
		// The label joins the device name, the colon string and the odometer string, and is then
		// hidden at once.
		text.setText(this.info.deviceName + c + e);
		text.setVisibility(GONE);
		
		Button b = (Button) findViewById(R.id.button_distance);
		b.setOnClickListener(new DistanceClickListener(this, 1));
			
	}

	/**
	 * Loads the settings from the computer, or shows an error when it cannot be read.
	 */@Override
	public final void refresh(Object value) {
		if (value instanceof DeviceInfo) {
			this.info = (DeviceInfo) value;
		}
    	// Needs a DeviceInfo from this call or an earlier one.
    	long flags = RideState.INSTANCE.computeFlags(info.address);
    	boolean notActive = (flags & RideState.FLAG_NOT_ACTIVE) != NONE;
    	if (notActive) {
    		// The same callback class is built with 1 on this error path and with 0 on the read
    		// path below.
    		ComputerSettingCallback errorCallback = new ComputerSettingCallback(this, 1);
    		this.presenter.showMessage(R.string.mes_loading_from_cc_error, errorCallback);
    		return;
    	}

    	ComputerSettingCallback callback = new ComputerSettingCallback(this, 0);
    	this.presenter.readComputerSetting(callback);
	}

	@Override
	public final void onPageEvent(Object page) {
		;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void release() {
		View b = functionView.getButton();
		b.setOnClickListener(null);
		
		Button c = (Button) findViewById(R.id.button_distance);
		c.setOnClickListener(null);
	}

	public void setFunctionView(FunctionView functionView) {
		// Must come before setup2 or release, since both use functionView.
		this.functionView = functionView;
	}

	@Override
	public final void onMove(Direction dir) {
		;
	}

	public void setOdoDigits(int odoDigits) {
		this.odoDigits = odoDigits;
	}
}
