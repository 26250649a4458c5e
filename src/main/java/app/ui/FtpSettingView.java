/*
 * Shows a device's FTP value in watts, with the texts that explain it. refresh builds a
 * DeviceSettings for the given device and copies its FTP value and computer setting into fields.
 * setup2 runs once functionView is set: it titles the header, fills the explanatory texts and
 * wires the header button and the watt button to FtpClickListener. domain writes the stored watt
 * onto the button, and release removes both listeners.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.MultiTaskHandler;
import app.compat.FragmentManagerDelegate;
import app.intent.Utils;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

public final class FtpSettingView extends LinearLayout implements ScreenController {
    public ComputerSetting setting;
    public DeviceSettings ftpModel;
    /**
     * Last value read by refresh; it stays 0 until then, and domain shows it as plain digits.
     */
    public int watt;
    public final FragmentManagerDelegate controller; public final DeviceSettingsManager store; public final MultiTaskHandler presenter; public static final int NONE = 0; public FunctionView functionView;
	/**
	 * Constructor
	 */
	public FtpSettingView(Context context, FragmentManagerDelegate controller, DeviceSettingsManager store) {
		super(context);
		this.controller = controller;
		this.store = store;
		this.presenter = new MultiTaskHandler(context, controller, store, 4);
		setup(context);
	}
	
	/**
	 * Setups views.
	 */
	private void setup(Context context) {
		setOrientation(VERTICAL);
		View.inflate(context, R.layout.device_peripheral_cc_ftp_setting, this);
		
		int bgcolor = ResourceUtil.getColor(getContext(), R.color.base);
		setBackgroundColor(bgcolor);
	}

	@Override
	public final void setup2() {
		View btn = functionView.getButton();
		// The same listener class is attached here with code 0 and on the watt button with code 1.
		btn.setOnClickListener(new FtpClickListener(this, 0));
		btn.setBackgroundResource(R.drawable.i11_btn_back);
		functionView.setTitle(R.string.ftp_value);	
		
		final View tborder = findViewById(R.id.text);
		TextView t1 = (TextView) tborder;
		t1.setText(getResources().getString(R.string.your_ftp_value));

		TextView t2 = (TextView) findViewById(R.id.text_about_ftp_value);
		// The explanation is followed on a new line by the range sentence, formatted with the
		// bounds 1 and 1999.
		t2.setText(Utils.newBuilderWith(getResources().getString(R.string.mes_about_ftp_value) + "\n")
				.append(getResources().getString(R.string.mes_setting_range_for_watt, 1, 1999)).toString());
		domain();
	
		Button b = (Button) findViewById(R.id.button_watt);
		b.setOnClickListener(new FtpClickListener(this, 1));
	}
	/**
	 * ボタンにwatt数値とテキストを入れる
	 */
	public final void domain() {
		TextView ufm = (TextView) findViewById(R.id.text_units);
		ufm.setText("watt");
		
		TextView wtm = (TextView) findViewById(R.id.button_watt);
		wtm.setText(watt + "");
		
	}

	/**
	 * Loads the FTP value and the settings of the device.
	 */@Override
	public final void refresh(Object value) {
		if (value instanceof DeviceInfo) {
			DeviceInfo deviceInfo = (DeviceInfo) value;
			// Only a DeviceInfo replaces the model; any other value reuses the previous one, so
			// the first call must pass a DeviceInfo.
			this.ftpModel = new DeviceSettings(deviceInfo.address, 2);
		}
		
		// Only fields change here; the button text follows when domain next runs.
		this.watt = ftpModel.getFtpValue();
		this.setting = ftpModel.buildComputerSetting();
	}

	@Override
	public final void onMove(Direction direction) {
		;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void release() {
		View b = functionView.getButton();
		// Removes the two listeners that setup2 attached.
		b.setOnClickListener(null);
		
		Button c = (Button) findViewById(R.id.button_watt);
		c.setOnClickListener(null);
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
	 * Must be called before setup2 or release, since both use functionView.
	 */
	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}
}
