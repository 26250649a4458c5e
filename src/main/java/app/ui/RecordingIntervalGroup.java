/*
 * Lets the user pick a recording interval of 1, 2 or 5 seconds from a radio group. The interval
 * comes from the device's own settings when refresh has received a DeviceInfo, and from the global
 * recording_interval preference otherwise. setup2 checks the matching button, and a
 * SettingsCheckListener handles later changes. release removes the listeners that setup2 attached.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class RecordingIntervalGroup extends RadioGroup implements ScreenController {

    public DeviceSettings currentSetting;
    public FunctionView functionView;
    /**
     * Helper built with code 4; MenuDialogCallback uses it to show the save error.
     */
    public final MultiTaskHandler pageList;
    public final BaseController settingsStore;
    public int recordingInterval;

    public RecordingIntervalGroup(Context context, FragmentManagerDelegate fragmentManager, BaseController settingsStore) {
        super(context);
        this.settingsStore = settingsStore;
        this.pageList = new MultiTaskHandler(context, fragmentManager, settingsStore, 4);
        this.setOrientation(1);
        // Vertical layout with the general top padding; the inflated layout supplies the three
        // buttons that setup2 looks up.
        this.setPadding(0, this.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
        inflate(this.getContext(), R.layout.general_interval, this);
    }

    // ScreenController interface
    @Override
    public void setup2() {
        functionView.setTitle(R.string.recording_interval);
        final View backBtn = functionView.getButton();
        backBtn.setOnClickListener(new ClickDispatcher(this, 26));
        backBtn.setBackgroundResource(R.drawable.i11_btn_back);
        final Resources res = this.getResources();
        final String sec = res.getString(R.string.sec);

        final int check;
        final RadioButton btn1sec = (RadioButton) this.findViewById(R.id.button_1_sec);
        btn1sec.setText("" + 1 + " " + sec);
        ViewUtils.setBackgroundKeepPadding(btn1sec, R.drawable.window_top);

        final RadioButton btn2sec = (RadioButton) this.findViewById(R.id.button_2_sec);
        btn2sec.setText("" + 2 + " " + sec);
        ViewUtils.setBackgroundKeepPadding(btn2sec, R.drawable.window_center);

        final RadioButton btn5sec = (RadioButton) this.findViewById(R.id.button_5_sec);
        btn5sec.setText("" + 5 + " " + sec);
        ViewUtils.setBackgroundKeepPadding(btn5sec, R.drawable.window_bottom);

        final SettingsStore settingsStore = SettingsStore.INSTANCE;
        // The listener is attached before check is called below, so the initial selection also
        // reaches it whenever that call changes the checked button.
        this.setOnCheckedChangeListener(new SettingsCheckListener(this, settingsStore, 3));

        int interval;
        // A DeviceSettings set by refresh takes priority; without one, the stored preference is
        // read, defaulting to 1 second when nothing is stored.
        if (currentSetting != null) {
            interval = this.currentSetting.getRecordingInterval();
        } else {
            interval = settingsStore.prefs.getInt("recording_interval", 1);
        }
        // Only 1, 2 and 5 map to a button, for example a stored 5 checks button_5_sec; any other
        // interval passes 0 to check.
        if (interval == 1) {
            check = R.id.button_1_sec;
        } else if (interval == 2) {
            check = R.id.button_2_sec;
        } else if (interval == 5) {
            check = R.id.button_5_sec;
        } else {
            check = 0;
        }
        this.check(check);
    }

    @Override
    public void refresh(final Object object) {
        if (object instanceof DeviceInfo) {
            final DeviceInfo deviceInfo = (DeviceInfo) object;
            // A new DeviceSettings for the device address, built with code 2, replaces any earlier
            // one; objects that are not a DeviceInfo leave the state unchanged.
            final DeviceSettings deviceSettings = new DeviceSettings(deviceInfo.address, 2);
            this.currentSetting = deviceSettings;
            this.recordingInterval = deviceSettings.getRecordingInterval();
        }
    }

    @Override
    public void onPageEvent(Object object) {

    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void release() {
        // Mirrors setup2, so it expects functionView to have been set.
        functionView.getButton().setOnClickListener((View.OnClickListener)null);
        this.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)null);
    }

    // View##life-cycle
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
}
