/*
 * A flipper page for editing a cycle computer's target altitude. The altitude button opens a
 * NumberPickerDialog whose result comes back through a BroadcastWaiter and AltitudeResultListener.
 * The done button compares the stored altitude with the value captured in bindData and, depending
 * on the device's state flags, syncs or saves through DeviceSyncController before going back to
 * the previous page. Callers must set the function view and type, call setupLayout, and bind a
 * Device before activate, because activate reads the inflated views, the function view's button
 * and the device name.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.dialog.NumberPickerDialog;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.DeviceInfo;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Device;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.ViewUtils;

public class DevicePeripheralCCTargetAltitudeView<T extends RideDataSource & DestinationHost> extends LinearLayout implements ViewFlipperChild.FlipPage {
    private static final String TAG = DevicePeripheralCCTargetAltitudeView.class.getSimpleName();

    public enum Type {
        Device,
        QuickSetting,
    }

    FragmentManager fragmentManager;
    /**
     * Set in setupLayout to true only when the unit system equals 1; drives the units label and
     * the picker's unit text.
     */
    boolean useFeet;
    DeviceSyncController saver;
    DeviceInfo deviceSettings;
    /**
     * Holds the target altitude read when a Device was bound; the done button only contacts the
     * device when the current value differs from it.
     */
    int lastDistanceUnit;
    private Device device;
    private FunctionView functionView;
    private Type type = Type.Device;
    T model;

    public DevicePeripheralCCTargetAltitudeView(Context context, FragmentManager fm, T model) {
        super(context);

        this.fragmentManager = fm;
        this.model = model;

        // Shares the fragment manager and model; used for syncing, saving settings and showing the
        // error message.
        this.saver = new DeviceSyncController<>(context, fm, this.model);

        setup(context);
    }

    /**
     * Rewrites the units label and the altitude button from the current singleton values; needs
     * the layout inflated by setupLayout, or findViewById returns null.
     */
    final void updateValueViews() {
        AppModel model = AppModel.getInstance();

        TextView unitTextView = (TextView) findViewById(R.id.text_units);
        unitTextView.setText(useFeet ? R.string.feet : R.string.m);

        Button distButton = (Button) findViewById(R.id.button_distance);
        distButton.setText("" + model.getTargetAltitude());
    }

    private void setup(Context context) {
    }

    /*
     * interface FlipPage
     */

    @Override
    public final void onAnimationFinished(ViewFlipperChild.AnimationType type) {
        // nothing to do
    }

    @Override
    public final void prepareWithData(Object data) {
    }

    @Override
    public final void bindData(Object data) {
        // Data of any other type leaves the previously bound device and baseline in place.
        if(data instanceof Device) {
            this.device = (Device) data;
            this.deviceSettings = new DeviceInfo(this.device.address);
            this.lastDistanceUnit = AppModel.getInstance().getTargetAltitude();
        }
    }

    @Override
    public final void activate() {
        final Button sendButton = this.functionView.getButton();
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // An unchanged altitude skips all device work and just returns to the previous
                // page.
                if(AppModel.getInstance().getTargetAltitude() != lastDistanceUnit) {
                    int flags = 0;
                    DeviceInfo devInfo = deviceSettings;
                    // Flags stay 0 unless the device reports the FC3505 computer bit; for such a
                    // device whose stored flags lack FLAG_MATCH, FLAG_PREFERRED is added. Example:
                    // stored flags of FLAG_AUTO alone become FLAG_AUTO|FLAG_PREFERRED, which leads
                    // to sync(true) below.
                    if(devInfo != null) {
                        boolean computerSupported = (devInfo.getComputerType() & DeviceKeys.ComputerId.FC3505) != 0;
                        if(computerSupported) {
                            flags = AppPreferences.getInstance().getStateFlags(devInfo.address);
                        }

                        if(computerSupported && (flags & AppPreferences.FLAG_MATCH) == 0) {
                            flags = flags | AppPreferences.FLAG_PREFERRED;
                        }
                    }

                    getContext();
                    // With FLAG_AUTO set, only FLAG_PREFERRED starts a sync and FLAG_MATCH is not
                    // checked; without FLAG_PREFERRED, control falls through to the page change.
                    if((AppPreferences.FLAG_AUTO & flags) != 0) {
                        if((AppPreferences.FLAG_PREFERRED & flags) != 0) {
                            saver.sync(true, new SaveDoneListener(DevicePeripheralCCTargetAltitudeView.this));
                            return;
                        }
                    }
                    else {
                        // Without FLAG_AUTO, FLAG_MATCH takes precedence over FLAG_PREFERRED: the
                        // computer setting is saved and ChoiceListener decides what follows. Each
                        // branch returns, so the page is then left only through its listener.
                        if((AppPreferences.FLAG_MATCH & flags) != 0) {
                            ComputerSetting2 compSettings = deviceSettings.getComputerSetting();
                            saver.saveSetting(compSettings, new ChoiceListener(DevicePeripheralCCTargetAltitudeView.this));
                            return;
                        }
                        else if((AppPreferences.FLAG_PREFERRED & flags) != 0) {
                            saver.sync(false, new SaveDoneListener(DevicePeripheralCCTargetAltitudeView.this));
                            return;
                        }
                    }
                }

                // Reached when the altitude is unchanged or no flag combination chose a device
                // action, for example a device without the FC3505 bit, whose flags stay 0.
                ViewFlipperChild.showPreviousWithData(ViewUtils.findViewFlipperChild(DevicePeripheralCCTargetAltitudeView.this), null);
            }
        });

        sendButton.setBackgroundResource(ButtonStyles.IconResources.DONE);
        AppModel.getInstance();
        this.functionView.setTitle(R.string.target_altitude);

        TextView textView = (TextView) findViewById(R.id.text);
        String deviceName = getResources().getString(R.string.colon);
        String functionName = getResources().getString(R.string.target_altitude);
        // Built from the device name, the colon string and the function title, then hidden on the
        // next line.
        textView.setText(this.device.name + deviceName + functionName);
        textView.setVisibility(GONE);

        final Button distButton = (Button) findViewById(R.id.button_distance);
        distButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View view) {
                AppModel model = AppModel.getInstance();

                // A new waiter and listener are made on each click; the listener unregisters the
                // waiter after the first result.
                BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.NUMBER_PICKER);
                waiter.addListener(Actions.NUMBER_PICKER_RESULT, new AltitudeResultListener(DevicePeripheralCCTargetAltitudeView.this,
                        model, waiter));
                waiter.register();

                String title = getContext().getString(R.string.dialog_done);
                String negativeText = getContext().getString(R.string.dialog_cancel);
                String units = getContext().getString(useFeet ? R.string.feet : R.string.m);
                // The picker starts at the currently stored target altitude.
                NumberPickerDialog picker = NumberPickerDialog.newInstance(NumberPickerDialog.Type.N0_9999, model.getTargetAltitude(),
                        title, negativeText, units);
                picker.show(getContext(), fragmentManager);
            }
        });

        updateValueViews();
    }

    /**
     * Removes both click listeners set in activate, so a deactivated page ignores taps until
     * activate runs again.
     */
    @Override
    public final void deactivate() {
        this.functionView.getButton().setOnClickListener(null);
        Button distButton = (Button) findViewById(R.id.button_distance);
        distButton.setOnClickListener(null);
    }

    /**
     * For QuickSetting, a Space whose height is the function view's Sensors value is added above
     * the inflated layout, so setFunctionView and setType must be called first; the unit flag is
     * captured here as well.
     */
    public final void setupLayout() {
        this.setOrientation(VERTICAL);
        if(this.type == Type.QuickSetting) {
            Space space = new Space(getContext());
            addView(space, new LayoutParams(LayoutParams.MATCH_PARENT,
                    this.functionView.getTypeValue(FunctionView.Type.Sensors)));
        }
        inflate(getContext(), R.layout.device_peripheral_cc_target_altitude, this);
        setBackgroundColor(getResources().getColor(R.color.base));
        this.useFeet = AppModel.getInstance().getUnitSystem() == 1;
    }

    /*
     * OVERRIDE to LinearLayout
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /*
     * PUBLIC
     */

    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
