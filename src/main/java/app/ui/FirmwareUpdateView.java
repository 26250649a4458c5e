/*
 * A firmware update screen that shows a device's nickname and current firmware label. When a newer
 * version string is known, it also shows an update-available caption and an update button. Callers
 * set the header, the operation view, the header height and the flags, then call refresh with a
 * DeviceInfo before setup2, because setup2 reads firmwareInfo. While attached, statusReceiver
 * listens on the local broadcaster for device connect, device disconnect and FIT summary actions.
 * setup2 hides the operation view after noting its visibility, and release restores it and removes
 * the click listeners.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;

public final class FirmwareUpdateView extends FrameLayout implements ScreenController {
	public FunctionView functionView;
	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}
	
	public int functionViewHeight;
	public void setFunctionViewHeight(int functionViewHeight) {
		this.functionViewHeight = functionViewHeight;
	}
	
	public void setFunctionListView(FunctionListView functionListView) {}

	public OperationView operationView;
	public void setOperationView(OperationView operationView) {
		this.operationView = operationView;
	}
	
	public final FragmentManagerDelegate deviceSettings;
	
	public boolean strictFlag;
	public void setStrictFlag(boolean strictFlag) {
		this.strictFlag = strictFlag;
	}
	
	public final BaseController firmwareModel;
	
	public FirmwareUpdateView(Context context, FragmentManagerDelegate deviceSettings, BaseController firmwareModel) {
		super(context);
		
		this.deviceSettings = deviceSettings;
		this.firmwareModel = firmwareModel;
		aboutView = new ActionHost(context, deviceSettings, 18);
		
		inflate(getContext(), R.layout.device_peripheral_cc_firmware, this);
		setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
		tripFlag = false;
	}

	public int operationVisibility;

	/**
	 * Created once per view, so the same instance that is registered on attach is unregistered on
	 * detach.
	 */
	public final DispatchReceiver statusReceiver = new DispatchReceiver(this, 19);
	
	public final ActionHost aboutView;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
		filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
		filter.addAction("ACTION_PACKET_FIT_SUMMARY");
		// Paired with unregisterReceiver in onDetachedFromWindow, so repeated attach and detach
		// cycles do not stack receivers.
		AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(statusReceiver, filter);
	}

	@Override
	public void onDetachedFromWindow() {
		AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(statusReceiver);
		super.onDetachedFromWindow();
	}

	public boolean tripFlag;
	public void setTripFlag(boolean tripFlag) {
		this.tripFlag = tripFlag;
	}

	public boolean backEnabled;
	
	@Override
	public void onMove(Direction direction) {
		// Back moves are ignored until a Boolean page event has set backEnabled to true.
		if (direction == Direction.Back && backEnabled) {
			this.goBack();
		}
	}

	public final void goBack() {
		// The fourth transition argument is true only when an operation view was supplied.
		boolean flag = (operationView != null);
		
		PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this),
				Boolean.TRUE, true, flag, false);
	}
	
	public String bleVersion;
	public String apVersion;
	public String ccVersion;
	public String version;
	
	public DeviceInfo firmwareInfo;

	@Override
	public void refresh(Object value) {
		// Values other than a DeviceInfo are ignored, and firmwareInfo keeps its previous value.
		if (value instanceof DeviceInfo) {
			firmwareInfo = (DeviceInfo) value;
			
			getContext();
			
			// In strict mode a refresh also sends the device address to the firmware model and
			// passes a DeviceSettings for that address to the dispatcher's runWhenBound.
			if (strictFlag) {
				this.firmwareModel.sendDevice(firmwareInfo.address);
				String address = firmwareInfo.address;
				this.firmwareModel.dispatcher.runWhenBound(new DeviceSettings(address, 1));
			}
		}
	}

	@Override
	public void onPageEvent(Object value) {
		// Non-Boolean events leave backEnabled unchanged.
		if (value instanceof Boolean) {
			backEnabled = ((Boolean) value).booleanValue();
		}
	}

	@Override
	public void release() {
		this.functionView.setEnabledSimpleMode(false);
		this.functionView.getButton().setOnClickListener(null);
		
		Button button = (Button) findViewById(R.id.button_firmware_update);
		button.setOnClickListener(null);
		
		// Puts back the visibility saved in setup2; with no operation view there is nothing to
		// restore.
		if (this.operationView != null) {
			this.operationView.setVisibility(this.operationVisibility);
		}
	}
	
	private void setAboutTextVisibility(boolean visible) {
		TextView aboutTextView = (TextView) findViewById(R.id.text_about_update);
		// The two messages are joined by a newline, and hiding sets the text to null rather than
		// changing the view's visibility.
		String format = getContext().getString(R.string.mes_firmware_update_available0) + "\n" + getContext().getString(R.string.mes_firmware_update_error3);
		String msg = (visible ? format : null);
		aboutTextView.setText(msg);
	}
	
	private void setButtonVisibility(boolean visible) {
		Button button = (Button) findViewById(R.id.button_firmware_update);
		boolean bit40 = TypeFlags.isBit40Set(firmwareInfo.cedsCharacteristics);
		// The button shows only when visible is true and a newer version is known. Devices with
		// bit 40 of cedsCharacteristics set use apVersion, and other devices use version. Example:
		// bit 40 set and apVersion null give GONE even though visible is true.
		button.setVisibility((visible && (bit40 ? (apVersion != null) : (version != null))) ? View.VISIBLE : View.GONE);
	}
	
	private void setEnabledProgress(boolean enabled) {
		ViewGroup group = (ViewGroup) findViewById(R.id.group_progress);
		
		// Layouts without a progress group are tolerated.
		if (group != null) {
			// INVISIBLE, unlike GONE, keeps the group's space in the layout.
			group.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public void setup2() {
		this.functionView.setTitle(R.string.firmware_update);
		functionView.setEnabledSimpleMode(true);

		View button = functionView.getButton();
		button.setOnClickListener(new DownloadClickListener(this, 0));
		button.setBackgroundResource(R.drawable.i11_btn_back);
		
		functionView.getQuickSettingButton().setVisibility(View.INVISIBLE);
		
		if (this.operationView != null) {
			// Saved so that release can return the operation view to exactly this state.
			operationVisibility = operationView.getVisibility();
			operationView.setVisibility(View.INVISIBLE);
		}
		
		View space = findViewById(R.id.space);
		// The spacer takes the header height supplied through setFunctionViewHeight.
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, functionViewHeight);
		space.setLayoutParams(spaceParams);
		
		TextView captionTextView = (TextView) findViewById(R.id.text_caption);
		String message = getContext().getString(R.string.mes_latest_firmware);
		String str = getContext().getString(R.string.mes_firmware_update_available0);
		// The caption defaults to the latest-firmware message. When a newer version is known, it
		// becomes the update-available message followed by that version, with an AP prefix on
		// bit-40 devices. For example, apVersion 2.1 gives the message, a newline and AP 2.1.
		boolean bit40 = TypeFlags.isBit40Set(firmwareInfo.cedsCharacteristics);
		if (bit40) {
			if (apVersion != null) {
				message = str + "\nAP " + apVersion;
			}
		} else {
			if (version != null) {
				message = str + "\n" + version;
			}
		}
		captionTextView.setText(message);
		
		TextView nicknameTextView = (TextView) findViewById(R.id.text_nickname);
		nicknameTextView.setText(firmwareInfo.nickName);
		
		String msg = getContext().getString(R.string.firmware_version);
		
		TextView versionTextView = (TextView) findViewById(R.id.text_version);
		// The current version label comes from the shared RideState instance, not from
		// firmwareInfo.
		str = RideState.INSTANCE.label;
		str = (bit40 ? new StringBuilder(msg).append("\nAP ").append(str).toString() : new StringBuilder(msg).append("\n").append(str).toString());
		versionTextView.setText(str);
		
		Button updateButton = (Button) findViewById(R.id.button_firmware_update);
		updateButton.setOnClickListener(new DownloadClickListener(this, 1));
		ViewUtils.setBackgroundKeepPadding(updateButton, R.drawable.window_blue);
		// This is the same version test as setButtonVisibility, applied once at setup.
		if (bit40 ? apVersion == null : version == null) {
			updateButton.setVisibility(View.GONE);
		}
		
		// Progress starts visible only when strictFlag is set, which is the mode in which refresh
		// sends a request to the device.
		setEnabledProgress(strictFlag);
		setAboutTextVisibility(false);
	}
	
	/**
	 * These static entry points let other classes drive the private visibility helpers.
	 */
	public static void showAboutText(FirmwareUpdateView view) {
		view.setAboutTextVisibility(true);
	}
	
	public static void hideButton(FirmwareUpdateView view) {
		view.setButtonVisibility(false);
	}
	
	public static void hideProgress(FirmwareUpdateView view) {
		view.setEnabledProgress(false);
	}
}
