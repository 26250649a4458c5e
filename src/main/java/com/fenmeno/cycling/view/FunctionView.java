/*
 * Builds a header strip from the function layout: a title, optional buttons, sensor and
 * cycle-computer status icons, GPS signal bars, a blinking Bluetooth icon and a tab radio group.
 * setType decides which of four subgroups are visible, and setEnabledSimpleMode locks the tabs and
 * the quick-setting button. While attached to a window it listens for local broadcasts. Each
 * broadcast updates the shared sensorAddresses and sensorFlags arrays, the icon tints, the GPS
 * bars or the visibility of some buttons, and may show or dismiss dialogs through the supplied
 * FragmentManager. The constructor runs setup, which inflates the layout and resolves the child
 * views every other method uses, so those methods must not run before it.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.ble.BluetoothSmartPreferences;
import com.fenmeno.cycling.constant.Actions.Extras;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DeviceKeys.ComputerId;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.constant.DivisionTable.GpsLevels;
import com.fenmeno.cycling.dialog.MessageDialog;
import com.fenmeno.cycling.dialog.ProgressDialogFragment;
import com.fenmeno.cycling.type.CurrentValues;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.TaskScheduler;
import com.fenmeno.cycling.util.ViewUtils;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import static com.fenmeno.cycling.constant.Actions.CC_DISCONNECTED;
import static com.fenmeno.cycling.constant.Actions.CC_LOADED;
import static com.fenmeno.cycling.constant.Actions.CURRENT_VALUES;
import static com.fenmeno.cycling.constant.Actions.LOCATION;
import static com.fenmeno.cycling.constant.Actions.PAIRING_STARTED;
import static com.fenmeno.cycling.constant.Actions.PAIRING_STOPPED;
import static com.fenmeno.cycling.constant.Actions.SATELLITE_SNR;
import static com.fenmeno.cycling.constant.Actions.SENSOR_CONNECTED;
import static com.fenmeno.cycling.constant.Actions.SENSOR_DISCONNECTED;
import static com.fenmeno.cycling.constant.DeviceKeys.CADENCE;
import static com.fenmeno.cycling.constant.DeviceKeys.CADENCE_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.COMPUTER;
import static com.fenmeno.cycling.constant.DeviceKeys.COMPUTER_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.CSC_A;
import static com.fenmeno.cycling.constant.DeviceKeys.CSC_A_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.CSC_B;
import static com.fenmeno.cycling.constant.DeviceKeys.CSC_B_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.DI2;
import static com.fenmeno.cycling.constant.DeviceKeys.DI2_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.HEART_RATE;
import static com.fenmeno.cycling.constant.DeviceKeys.HEART_RATE_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_A;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_A_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_B;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_B_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_C;
import static com.fenmeno.cycling.constant.DeviceKeys.POWER_C_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.SENSOR_COUNT;
import static com.fenmeno.cycling.constant.DeviceKeys.SPEED;
import static com.fenmeno.cycling.constant.DeviceKeys.SPEED_INDEX;
import static com.fenmeno.cycling.constant.DeviceKeys.STB1000;
import static com.fenmeno.cycling.constant.DeviceKeys.STB1000_INDEX;
import static com.fenmeno.cycling.constant.TaskTags.Blink.BLINK_SCHEDULER;
import static com.fenmeno.cycling.constant.TaskTags.Blink.BLINK_TASK_STOP;

public class FunctionView extends LinearLayout {
    private static final String TAG = FunctionView.class.getSimpleName();

    /**
     * Static, so every FunctionView shares one scheduler. Any instance's detach or disable cancels
     * the BLINK_TASK_STOP entry for all of them.
     */
    private static final TaskScheduler scheduler = new TaskScheduler(BLINK_SCHEDULER);

    /**
     * Each constant except Tab picks a combination of divider, sensors group and CC-file group for
     * setType. Tab shows only the tab group, and None shows all four.
     */
    public static enum Type {
        None, Title, TitleAndDivider, TitleAndCCFile, Sensors, SensorsAndCCFile, Tab
    }

    private FrameLayout mainGroup;
    private View divider;
    private FrameLayout sensorsGroup;
    private LinearLayout ccFileGroup;
    private RadioGroup tabGroup;
    private View bluetoothView;

    private Type type;
    private boolean simpleMode;
    /**
     * Holds one int per Type constant, indexed by ordinal(), so adding a constant to Type grows
     * the array without other changes.
     */
    private int[] typeValues = new int[EnumSet.allOf(Type.class).size()];
    private int titleTextSize;

    /**
     * Created on the constructing thread. The scheduler's periodic job posts blinkTask through it,
     * so visibility changes run on that thread's looper rather than on the scheduler's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Per-sensor capability bits, indexed by the DeviceKeys *_INDEX constants. updateSensorFlags
     * ORs them all together to decide the tint of the heart rate, speed, cadence and power icons.
     */
    private int[] sensorFlags = new int[SENSOR_COUNT];
    /**
     * Last connected address per sensor slot. A disconnect only counts when its address matches
     * the stored one, so a stale disconnect from another device leaves the slot alone.
     */
    private String[] sensorAddresses = new String[SENSOR_COUNT];

    public final int getTypeValue(Type type) {
        return typeValues[type.ordinal()];
    }

    public final void setTypeValue(Type type, int value) {
        typeValues[type.ordinal()] = value;
    }

    /**
     * Toggles bluetoothView on each run. The first run makes it visible, the next invisible, and
     * so on, giving a blink with a 500 ms step when driven by setEnabledBluetoothIcon.
     */
    private Runnable blinkTask = new Runnable() {
        private boolean hidden;

        public final void run() {
            bluetoothView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            hidden = !hidden;
        }
    };

    public RadioGroup getRadioGroup() {
        return tabGroup;
    }

    public TextView getCCDeviceTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_device);
    }

    public TextView getCCInfoTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_info);
    }

    public TextView getCCCaptionTextView() {
        return (TextView) ccFileGroup.findViewById(R.id.text_caption);
    }

    public Button getButton() {
        return (Button) mainGroup.findViewById(R.id.button);
    }

    public void setRightButtonVisibility(int visibility) {
        Button button = (Button) mainGroup.findViewById(R.id.button_right);
        button.setVisibility(visibility);
    }

    public Button getRightButton() {
        return (Button) mainGroup.findViewById(R.id.button_right);
    }

    public TextView getTextView() {
        return (TextView) mainGroup.findViewById(R.id.text);
    }

    public TextView getRightTextView() {
        return (TextView) mainGroup.findViewById(R.id.text_right);
    }

    public TextView getBottomTextView() {
        return (TextView) mainGroup.findViewById(R.id.text2);
    }

    public Button getQuickSettingButton() {
        return (Button) mainGroup.findViewById(R.id.button_quick_setting);
    }

    public TextView getFlagTextView() {
        return (TextView) mainGroup.findViewById(R.id.text_flag);
    }

    public Type getType() {
        return type;
    }

    /**
     * Total height minus the sensors and tab group heights. Like any getHeight call it returns
     * useful values only after layout has run.
     */
    public int getUpperPartHeight() {
        return getHeight() - sensorsGroup.getHeight() - tabGroup.getHeight();
    }

    public void setType(Type type) {
        // Repeating the current type does nothing. Since type starts as null, the first call
        // always applies a visibility set.
        if (this.type != type) {
            if (type == Type.None) {
                divider.setVisibility(View.VISIBLE);
                sensorsGroup.setVisibility(View.VISIBLE);
                ccFileGroup.setVisibility(View.VISIBLE);
                tabGroup.setVisibility(View.VISIBLE);
            } else if (type == Type.Title) {
                divider.setVisibility(View.GONE);
                sensorsGroup.setVisibility(View.GONE);
                ccFileGroup.setVisibility(View.GONE);
                tabGroup.setVisibility(View.GONE);
            } else if (type == Type.TitleAndDivider) {
                divider.setVisibility(View.VISIBLE);
                sensorsGroup.setVisibility(View.GONE);
                ccFileGroup.setVisibility(View.GONE);
                tabGroup.setVisibility(View.GONE);
            } else if (type == Type.TitleAndCCFile) {
                divider.setVisibility(View.VISIBLE);
                sensorsGroup.setVisibility(View.GONE);
                ccFileGroup.setVisibility(View.VISIBLE);
                tabGroup.setVisibility(View.GONE);
            } else if (type == Type.Sensors) {
                divider.setVisibility(View.VISIBLE);
                sensorsGroup.setVisibility(View.VISIBLE);
                ccFileGroup.setVisibility(View.GONE);
                tabGroup.setVisibility(View.GONE);
            } else if (type == Type.SensorsAndCCFile) {
                divider.setVisibility(View.VISIBLE);
                sensorsGroup.setVisibility(View.VISIBLE);
                ccFileGroup.setVisibility(View.VISIBLE);
                tabGroup.setVisibility(View.GONE);
            } else if (type == Type.Tab) {
                divider.setVisibility(View.GONE);
                sensorsGroup.setVisibility(View.GONE);
                ccFileGroup.setVisibility(View.GONE);
                tabGroup.setVisibility(View.VISIBLE);
            }
            this.type = type;
        }
    }

    public void setEnabledSimpleMode(boolean enabled) {
        // Disabling a ViewGroup does not disable its children in Android, so each radio button is
        // disabled in the loop below as well.
        tabGroup.setEnabled(!enabled);
        for (int i = 0, count = tabGroup.getChildCount(); i < count; i++)
            tabGroup.getChildAt(i).setEnabled(!enabled);

        getQuickSettingButton().setEnabled(!enabled);
        this.simpleMode = enabled;
    }

    public void setEnabledBluetoothIcon(boolean enabled) {
        if (enabled) {
            // Clears any earlier BLINK_TASK_STOP job first, so calling this twice in a row does
            // not leave two periodic jobs posting blinkTask.
            scheduler.cancel(BLINK_TASK_STOP);
            // Starts at once (delay 0) and repeats every 500 ms. Each tick only posts blinkTask to
            // the handler so the view is touched on the handler's thread.
            scheduler.schedule(BLINK_TASK_STOP, new Runnable() {
                public final void run() {
                    handler.post(blinkTask);
                }
            }, 0L, 500L, TimeUnit.MILLISECONDS);

            // Tints the icon opaque blue (ARGB 0xFF0000FF) while blinking is on.
            ViewUtils.setTint(bluetoothView, 0xFF0000FF);
        } else {
            // Disabling stops the periodic job and drops any blinkTask already queued. It then
            // resets the tint to 0 and forces the icon visible, so it never stays in the hidden
            // half of a blink.
            scheduler.cancel(BLINK_TASK_STOP);
            handler.removeCallbacks(blinkTask);
            ViewUtils.setTint(bluetoothView, 0);
            bluetoothView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        applyTitle(title, true);
    }

    public void setTitle(int titleId) {
        ShrinkedTextView textView = (ShrinkedTextView) mainGroup.findViewById(R.id.text);
        textView.setText(titleId);
        textView.shrinkToFit(titleTextSize);
    }

    /**
     * With alarm true, the text is set and then shrinkToFit is called with the large title size.
     * With alarm false, the view's shrinking field is set to true before the text goes in and
     * shrinkToFit is not called.
     */
    final void applyTitle(CharSequence title, boolean alarm) {
        ShrinkedTextView textView = (ShrinkedTextView) mainGroup.findViewById(R.id.text);
        if (!alarm)
            textView.shrinking = true;

        textView.setText(title);
        if (alarm)
            textView.shrinkToFit(titleTextSize);
    }

    public void setTitleShrinkage(boolean enabled) {
        setShrinkage(enabled);
    }

    ProgressDialogFragment progressDialog;
    FragmentManager fragmentManager;

    public FunctionView(Context context, FragmentManager fragmentManager) {
        super(context);

        this.fragmentManager = fragmentManager;
        setup(context);
    }

    /**
     * Only reacts to the computer sensor type, and only when a loading dialog is open. Clearing
     * the reference lets showLoadingDialog create a fresh one on the next load.
     */
    private void hideCcDialog(String type) {
        if (COMPUTER.equals(type)) {
            if (progressDialog != null) {
                ProgressDialogFragment.dismiss(getContext(), fragmentManager);
                progressDialog = null;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string selects the branch. Actions not listed in onAttachedToWindow's
            // filter never reach this method.
            if (action.equals(SENSOR_CONNECTED)) {
                String address = intent.getStringExtra(Extras.ADDRESS);
                String sensorType = intent.getStringExtra(Extras.TYPE);
                int flags = intent.getIntExtra(Extras.FLAGS, 0);
                int status = intent.getIntExtra(Extras.STATUS, 0);

                // Stores the address and flags first so icon tints are current before the
                // connected message dialog appears.
                updateSensorFlags(address, sensorType, flags, true);
                showConnectedDialog(address, sensorType, status);
            } else if (action.equals(SENSOR_DISCONNECTED)) {
                String address = intent.getStringExtra(Extras.ADDRESS);
                String sensorType = intent.getStringExtra(Extras.TYPE);

                // Flags are passed as 0, so a matching disconnect clears that slot's capability
                // bits and may grey out the shared icons.
                updateSensorFlags(address, sensorType, 0, false);
                hideCcDialog(sensorType);
            } else if (action.equals(SATELLITE_SNR)) {
                intent.getShortArrayExtra("snr");
            } else if (action.equals(LOCATION)) {
                intent.getParcelableExtra("location");
            } else if (action.equals(CURRENT_VALUES)) {
                // The cast assumes the extra is a CurrentValues. Its gpsPower field is mapped to 0
                // to 3 bars by setGpsPower2.
                CurrentValues currentValues = (CurrentValues) intent
                        .getSerializableExtra("currentValues");
                setGpsPower2(currentValues.gpsPower);
            } else if (action.equals(PAIRING_STARTED)) {
                boolean pairing = intent.getBooleanExtra("pairing", false);
                setStb1000Visible(pairing);
            } else if (action.equals(PAIRING_STOPPED)) {
                boolean pairing = intent.getBooleanExtra("pairing", false);
                setDi2Visible(pairing);
            } else if (action.equals(CC_DISCONNECTED)) {
                intent.getStringExtra("address");
                hideCcDialog(COMPUTER);
            }
        }
    };

    private void showLoadingDialog() {
        // Guarded by the null check, so repeated CC_LOADED events while a dialog is up show only
        // one loading dialog. It is non-cancelable and is closed only through hideCcDialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.create(
                    getContext().getString(R.string.mes_loading_from_cc), null);
            progressDialog.setCancelable(false);
            progressDialog.show(getContext(), fragmentManager);
        }
    }

    private void showConnectedDialog(String address, String type, int status) {
        // Any bit of ComputerId.MASK set in the status means reset. For example, a status with
        // none of those bits gives reset false and skips the waiter.
        boolean reset = (status & ComputerId.MASK) != 0;
        if (COMPUTER.equals(type) && reset) {
            final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.LOADING);
            // The listener stops the waiter on the first CC_LOADED it sees, so later broadcasts of
            // that action do not open the loading dialog again.
            waiter.addListener(CC_LOADED, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    waiter.stop();
                    showLoadingDialog();
                }
            });
            waiter.start();
        }

        // Shown for every connected sensor, not just the computer, using the nickname stored for
        // that address in the preferences.
        BluetoothSmartPreferences preferences = BluetoothSmartPreferences.getInstance();
        String nickName = preferences.getNickName(address);
        MessageDialog.create(getContext().getString(R.string.mes_connected_device, nickName))
                .show(getContext(), fragmentManager);
    }

    // Flag bits: 1 = speed, 2 = cadence, 8 = heart rate, 0x10 = power
    private void updateSensorFlags(String address, String type, int flags, boolean connected) {
        new StringBuilder("--------------- ").append(type).append(" ").append(flags).append(" ").append(connected);

        // Set only when this call changes the slot: a connect, or a disconnect whose address
        // matches the stored one.
        boolean changed = false;
        // The computer, STB1000 and DI2 types tint their own button directly and do not touch
        // sensorFlags. Note that the stored address is not cleared on disconnect.
        if (type.equals(COMPUTER)) {
            if (connected) {
                sensorAddresses[COMPUTER_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[COMPUTER_INDEX], address)) {
                changed = true;
            }
            if (changed)
                setButtonTint(R.id.button_cc, connected ? 0 : 0x80000000);
        } else if (type.equals(STB1000)) {
            if (connected) {
                sensorAddresses[STB1000_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[STB1000_INDEX], address)) {
                changed = true;
            }
            if (changed)
                setButtonTint(R.id.button_stb1000, connected ? 0 : 0x80000000);
        } else if (type.equals(DI2)) {
            if (connected) {
                sensorAddresses[DI2_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[DI2_INDEX], address)) {
                changed = true;
            }
            if (changed)
                setButtonTint(R.id.button_di2, connected ? 0 : 0x80000000);
        } else if (type.equals(HEART_RATE)) {
            if (connected) {
                sensorAddresses[HEART_RATE_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[HEART_RATE_INDEX], address)) {
                changed = true;
            }
            // Keeps only the heart-rate bit, so a heart-rate sensor reporting 0x18 still
            // contributes just 8 to the icon tints.
            if (changed)
                sensorFlags[HEART_RATE_INDEX] = flags & 8;
        } else if (type.equals(SPEED)) {
            if (connected) {
                sensorAddresses[SPEED_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[SPEED_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[SPEED_INDEX] = flags & 1;
        } else if (type.equals(CADENCE)) {
            if (connected) {
                sensorAddresses[CADENCE_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[CADENCE_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[CADENCE_INDEX] = flags & 2;
        } else if (type.equals(POWER_A)) {
            if (connected) {
                sensorAddresses[POWER_A_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[POWER_A_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[POWER_A_INDEX] = flags & 0x10;
        } else if (type.equals(POWER_B)) {
            if (connected) {
                sensorAddresses[POWER_B_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[POWER_B_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[POWER_B_INDEX] = flags & 0x10;
        } else if (type.equals(POWER_C)) {
            if (connected) {
                sensorAddresses[POWER_C_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[POWER_C_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[POWER_C_INDEX] = flags & 0x10;
        } else if (type.equals(CSC_B)) {
            if (connected) {
                sensorAddresses[CSC_B_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[CSC_B_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[CSC_B_INDEX] = flags & 3;
        } else if (type.equals(CSC_A)) {
            if (connected) {
                sensorAddresses[CSC_A_INDEX] = address;
                changed = true;
            } else if (TextUtils.equals(sensorAddresses[CSC_A_INDEX], address)) {
                changed = true;
            }
            if (changed)
                sensorFlags[CSC_A_INDEX] = flags & 3;
        }

        // Unions all slots' bits, so an icon stays lit while any sensor still supplies that
        // capability. For example, power B disconnecting leaves the power icon lit if power A
        // still holds 0x10.
        int f = 0;
        for (int x : sensorFlags)
            f |= x;

        // These four tints are recomputed on every call, including calls for the computer, STB1000
        // and DI2 types or ones where nothing changed.
        setButtonTint(R.id.button_hr, (f & 8) != 0 ? 0 : 0x80000000);
        setButtonTint(R.id.button_sp, (f & 1) != 0 ? 0 : 0x80000000);
        setButtonTint(R.id.button_cd, (f & 2) != 0 ? 0 : 0x80000000);
        setButtonTint(R.id.button_pw, (f & 0x10) != 0 ? 0 : 0x80000000);
    }

    private void setButtonBackground(int id, int resId) {
        Button button = (Button) findViewById(id);
        // Padding is saved because setting a background resource can replace the view's padding
        // with the drawable's own padding. It is restored after the swap.
        int topPadding = button.getPaddingTop();
        int bottomPadding = button.getPaddingBottom();
        int leftPadding = button.getPaddingLeft();
        int rightPadding = button.getPaddingRight();
        // The icon becomes the background, and compound drawables are cleared so no second icon is
        // drawn beside the text.
        button.setBackgroundResource(resId);
        button.setCompoundDrawables(null, null, null, null);
        button.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private void setup(Context context) {
        setOrientation(VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and height fitted to the
        // inflated content.
        setLayoutParams(new LayoutParams(-1, -2));
        inflate(context, R.layout.function, this);
        setBackgroundColor(getResources().getColor(R.color.semitransparent));

        BluetoothSmartPreferences.getInstance();
        // The STB1000 button starts visible only in legacy pairing mode. The DI2 button always
        // starts visible.
        setStb1000Visible(BluetoothSmartPreferences.isLegacyPairing());
        setDi2Visible(true);

        setButtonBackground(R.id.button_cc, ButtonStyles.IconResources.CC);
        setButtonBackground(R.id.button_hr, ButtonStyles.IconResources.HEART_RATE);
        setButtonBackground(R.id.button_sp, ButtonStyles.IconResources.SPEED);
        setButtonBackground(R.id.button_cd, ButtonStyles.IconResources.CADENCE);
        setButtonBackground(R.id.button_pw, ButtonStyles.IconResources.POWER);
        setButtonBackground(R.id.button_di2, ButtonStyles.IconResources.DI2);
        setButtonBackground(R.id.button_stb1000, ButtonStyles.IconResources.STB1000);

        // Every status button starts greyed with ARGB 0x80000000 until a SENSOR_CONNECTED
        // broadcast tints it with 0.
        setButtonTint(R.id.button_cc, 0x80000000);
        setButtonTint(R.id.button_hr, 0x80000000);
        setButtonTint(R.id.button_sp, 0x80000000);
        setButtonTint(R.id.button_cd, 0x80000000);
        setButtonTint(R.id.button_pw, 0x80000000);
        setButtonTint(R.id.button_di2, 0x80000000);
        setButtonTint(R.id.button_stb1000, 0x80000000);

        // The three GPS bars start hidden. These calls work before the field lookups because they
        // search this view's tree directly.
        setGpsPower(0);

        // Fields are resolved only here, after inflation. Getters, setType, setTitle and the blink
        // code all dereference them, so calling them earlier would fail.
        mainGroup = (FrameLayout) findViewById(R.id.group_main);
        divider = findViewById(R.id.group_divider);
        sensorsGroup = (FrameLayout) findViewById(R.id.group_sensors);
        ccFileGroup = (LinearLayout) findViewById(R.id.group_ccfile);
        tabGroup = (RadioGroup) findViewById(R.id.group_tab);
        bluetoothView = findViewById(R.id.view_bt);

        // The right-hand button and text start invisible but still take layout space. Callers
        // reveal them through setRightButtonVisibility or the getters.
        setRightButtonVisibility(View.INVISIBLE);
        getRightTextView().setVisibility(View.INVISIBLE);

        titleTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_large);
    }

    /**
     * Applies the same color to the button's background and its text through ViewUtils, so both
     * change together.
     */
    private void setButtonTint(int id, int color) {
        Button button = (Button) findViewById(id);
        ViewUtils.setTint((View) button, color);
        ViewUtils.setTextTint(button, color);
    }

    private void setStb1000Visible(boolean pairing) {
        Button button = (Button) findViewById(R.id.button_stb1000);
        button.setVisibility(pairing ? View.VISIBLE : View.GONE);
    }

    private void setDi2Visible(boolean pairing) {
        Button button = (Button) findViewById(R.id.button_di2);
        button.setVisibility(pairing ? View.VISIBLE : View.GONE);
    }

    private void setGpsPower(int power) {
        View b1 = findViewById(R.id.image_level1);
        View b2 = findViewById(R.id.image_level2);
        View b3 = findViewById(R.id.image_level3);
        b1.setVisibility(power > 0 ? View.VISIBLE : View.INVISIBLE);
        b2.setVisibility(power > 1 ? View.VISIBLE : View.INVISIBLE);
        b3.setVisibility(power > 2 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Counts satellites with SNR above 25 and maps the count to bars. For example, SNR values {30,
     * 28, 40, 10, 26} give 4 strong satellites, which is at least 3 but under 5, so 1 bar. Seven
     * or more give 3 bars.
     */
    private void setGpsPower(short[] snr) {
        int count = 0;
        for (int i = 0; i < snr.length; i++)
            count += (snr[i] > 25) ? 1 : 0;

        int power;
        // Thresholds are checked from highest to lowest, so the first satisfied one wins. An empty
        // array counts 0 and yields 0 bars.
        if (count >= 7)
            power = 3;
        else if (count >= 5)
            power = 2;
        else if (count >= 3)
            power = 1;
        else
            power = 0;

        setGpsPower(power);
    }

    private void setGpsPower2(float gpsPower) {
        int power;
        // The GpsLevels limits are tested in the order level 3, level 2, level 1. The first limit
        // gpsPower falls below decides the bar count, and a value below none of them gives 0 bars.
        if (gpsPower < GpsLevels.LEVEL3_LIMIT)
            power = 3;
        else if (gpsPower < GpsLevels.LEVEL2_LIMIT)
            power = 2;
        else if (gpsPower < GpsLevels.LEVEL1_LIMIT)
            power = 1;
        else
            power = 0;

        setGpsPower(power);
    }

    private void setShrinkage(boolean enabled) {
        FrameLayout layout = (FrameLayout) mainGroup;
        ShrinkedTextView textView = (ShrinkedTextView) layout.findViewById(R.id.text);
        // Disabling only sets the view's shrinking field. Enabling calls shrinkToFit with the
        // large title size and leaves that field as it is.
        if (!enabled)
            textView.shrinking = true;
        else {
            textView.shrinkToFit(titleTextSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SENSOR_CONNECTED);
        intentFilter.addAction(SENSOR_DISCONNECTED);
        intentFilter.addAction(SATELLITE_SNR);
        intentFilter.addAction(LOCATION);
        intentFilter.addAction(CURRENT_VALUES);
        intentFilter.addAction(PAIRING_STARTED);
        intentFilter.addAction(PAIRING_STOPPED);
        intentFilter.addAction(CC_DISCONNECTED);

        // Registered on attach and removed on detach, so broadcasts only reach this view while it
        // is in a window.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super.onDetachedFromWindow stops broadcasts from updating views of
        // a detached header. Cancelling the shared blink job also stops ticks for other instances.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        scheduler.cancel(BLINK_TASK_STOP);

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view itself, so taps on empty
        // parts of the header do not fall through to views behind it.
        return true;
    }
}
