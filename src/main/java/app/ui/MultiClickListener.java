/*
 * Handles clicks on several settings pages. Some kinds open a NumberPickerDialogFragment whose
 * result comes back as a local broadcast, and others move to the next page in a flipper or save
 * and confirm. The picker kinds follow a fixed order: they create a LocalReceiverManager, register
 * a handler for ACTION_NUMBER_PICKER_DIALOG_RESULT, register the manager with the system, and only
 * then show the dialog. The handler is built with that same manager, and its kind number chooses
 * which page it serves.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.ble.DeviceCommandCallback;
import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.dialog.NumberPickerDialogFragment;
import app.sensor.DeviceInfo;
import app.trip2.AccountService;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import app.util.TypedHandler;
import ble.protocol.BleConstants;

/**
 * Handles clicks for several screens, picked by kind. Each kind casts group and target to its own
 * pair: 0 DeviceView/DeviceInfo, 1 CountdownView/RadioGroup, 2
 * DestinationPlanView/Destination, 3 NightModeView/RadioGroup, 4 DeviceSettingsView/DeviceInfo, 5
 * AutoLapView/RadioGroup, 6 DestinationView/DeviceSettings, and any other kind
 * NotificationSettingsView/MailAccount. A mismatched pair throws ClassCastException on click.
 */
public final class MultiClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; every value above 6 goes to the mail-account branch.
     */
    public final int kind;
    public final ViewGroup group;
    /**
     * Public and mutable. The two-argument constructor leaves it null, and every kind reads it, so
     * it must be assigned before the first click.
     */
    public Object target;


    public MultiClickListener(ViewGroup group, int kind) {
        this.kind = kind;
        this.group = group;
    }

    public MultiClickListener(LinearLayout layout, Object target, int kind) {
        this.kind = kind;
        this.group = layout;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        int id = -1;
        // id starts at -1 and stays there in kinds 1 and 5 when none of the expected radio buttons
        // is checked.
        switch(this.kind) {
            case 0: {
                DeviceView owner = (DeviceView) this.group;
                DeviceInfo item = (DeviceInfo) this.target;

                boolean ready;
                // Only "CC" devices need an availability check: the connected one is ready; every
                // other type counts as ready.
                if (("CC").equals(item.sensorName)) {
                    ready = item.address.equals(RideState.INSTANCE.connectedAddress);
                } else {
                    ready = true;
                }

                // The readiness result goes to the controller before the page change, and
                // lastPairedAddress records the address of the tapped device.
                owner.controller.sendFlags(ready, true);
                owner.lastPairedAddress = item.address;
                // The next page gets the tapped DeviceInfo as its event, with a kind 18
                // DispatchHandler built from the same view and item.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, item, new DispatchHandler(owner, item, 18));
                break;
            }
            case 1: {
                // Maps the checked button to a countdown type: distance gives 0, time 1 and
                // altitude 2.
                if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_distance) {
                    id = 0;
                } else if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_time) {
                    id = 1;
                } else if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_altitude) {
                    id = 2;
                }

                LocalReceiverManager localReceiverManager = new LocalReceiverManager(((CountdownView) group).getContext(), "Activity");
                // The kind 7 handler is built with the type id from this click, the view and the
                // manager, so the picked number is tied to the type chosen here.
                localReceiverManager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new TypedHandler(((CountdownView) group), id, localReceiverManager, 7));
                localReceiverManager.registerWithSystem();
                SettingsStore settingsStore = SettingsStore.INSTANCE;
                String scaleText = ((CountdownView) group).getContext().getString(R.string.dialog_done);
                String cancelText = ((CountdownView) group).getContext().getString(R.string.dialog_cancel);
                NumberPickerDialogFragment.PickerType pickerType = NumberPickerDialogFragment.PickerType.Clock;
                String title;
                int value;

                // Distance uses the 0–999 picker titled mile or km by the view's enabled flag.
                // Time uses the clock picker with an empty title and a stored default of 1.
                // Altitude uses 0–9999 titled feet or m. With id -1 the clock picker opens at 0
                // with a null title.
                if(id == 0) {
                    title = ((CountdownView) group).getContext().getString(((CountdownView) group).enabled ? R.string.mile : R.string.km);
                    pickerType = NumberPickerDialogFragment.PickerType.N0_999;
                    value = settingsStore.getCountdownDistance();
                } else if(id == 1) {
                    value = settingsStore.prefs.getInt("countdown_time", 1);
                    title = "";
                } else if(id == 2) {
                    title = ((CountdownView) group).getContext().getString(((CountdownView) group).enabled ? R.string.feet : R.string.m);
                    pickerType = NumberPickerDialogFragment.PickerType.N0_9999;
                    value = settingsStore.getCountdownAltitude();
                } else {
                    value = 0;
                    title = null;
                }

                NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(pickerType, value, null, scaleText, cancelText, title);
                fragment.showIn(((CountdownView) group).getContext(), ((CountdownView) group).context);
                break;
            }
            case 2: {
                Destination item2 = (Destination) this.target;

                // Shows the chosen destination's marker, fits the map to the markers, and then
                // switches the type group to the map button.
                DestinationPlanView destinationMapView = (DestinationPlanView) group;
                DestinationPlanView.showDestinationMarker(destinationMapView, item2, true, true);
                DestinationPlanView.fitMapToMarkers(destinationMapView);
                ((RadioGroup) destinationMapView.findViewById(R.id.group_types)).check(R.id.button_map);
                break;
            }
            case 3: {
                int checkedId = ((RadioGroup) target).getCheckedRadioButtonId();

                // The picker opens for the higher modes, or when no adjustment is active
                if(NightModeView.modeForButton(checkedId) >= 2 || !((NightModeView) this.group).isAdjustmentEnabled()) {
                    LocalReceiverManager localReceiverManager = new LocalReceiverManager(((NightModeView) this.group).getContext(), "Activity");
                    localReceiverManager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new ActionHost((Object) this.group, (Object) localReceiverManager, 4));
                    localReceiverManager.registerWithSystem();
                    // The mode is read again from the view's own mode group rather than from
                    // target, and this value picks the picker type.
                    int button = ((RadioGroup) ((NightModeView) group).getModeGroup()).getCheckedRadioButtonId();
                    int mode = NightModeView.modeForButton(button);


                    String doneText = ((NightModeView) group).getContext().getString(R.string.dialog_done);
                    String cancelText = ((NightModeView) group).getContext().getString(R.string.dialog_cancel);
                    NumberPickerDialogFragment dialog;
                    // For mode 2 on a known device type, the 5–10 picker also offers the
                    // always_lighting string, and a stored value of 0 is passed as 11. Mode 2 on
                    // other types uses the plain 5–10 picker, and every other mode uses the clock
                    // picker.
                    if (mode == 2) {
                        if (BleConstants.TypeFlags.isKnownType(((NightModeView) group).settings.cedsCharacteristics)) {
                            int value = ((NightModeView) group).getDisplayValue(mode);
                            int shownValue = value == 0 ? 11 : value;
                            dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N5_10_AND_STRING,
                                    shownValue, ((NightModeView) group).getContext().getString(R.string.always_lighting), doneText, cancelText, "");
                        } else {
                            dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N5_10,
                                    ((NightModeView) group).getDisplayValue(mode), null, doneText, cancelText, "");
                        }
                    } else {
                        dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.Clock,
                                ((NightModeView) group).getDisplayValue(mode), null, doneText, cancelText, "");
                    }

                    dialog.showIn(((NightModeView) group).getContext(), ((NightModeView) group).deviceLink);
                }
                break;
            }
            case 4: {
                int defaultFlags = DeviceSettingsView.DEFAULT_FLAGS;
                DeviceSettingsView view = (DeviceSettingsView) this.group;

                // The sensor is enabled when the view is not connected and disabled when it is. A
                // kind 5 DeviceCommandCallback for the settings store is then handed to
                // runWhenBound.
                boolean disconnectSensor = !view.connected;

                DeviceSettingsManager deviceSettingsManager = view.deviceManager;
                String address = ((DeviceInfo) this.target).address;
                SensorStore settingStore = deviceSettingsManager.settingStore;

                SensorStore2.INSTANCE.setSensorEnabled(address, disconnectSensor);

                DeviceCommandCallback callback = new DeviceCommandCallback(settingStore, 5);
                settingStore.sensorStore.runWhenBound(callback);
                break;
            }
            case 5: {
                if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_distance) {
                    id = 0;
                } else if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_time) {
                    id = 1;
                } else if(((RadioGroup) target).getCheckedRadioButtonId() == R.id.button_map) {
                    id = 2;
                }

                LocalReceiverManager localReceiverManager = new LocalReceiverManager(((AutoLapView) group).getContext(), "Activity");
                localReceiverManager.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new TypedHandler(((AutoLapView) group), id, localReceiverManager, 12));
                localReceiverManager.registerWithSystem();
                NumberPickerDialogFragment dialog = null;

                SettingsStore settingsStore = SettingsStore.INSTANCE;
                String scaleText = ((AutoLapView) group).getContext().getString(R.string.dialog_done);
                String cancelText = ((AutoLapView) group).getContext().getString(R.string.dialog_cancel);

                // Only distance (0–999 picker, mile or km title by milesMode) and time (clock
                // picker, null title) build a dialog. For id 2 or -1 the dialog stays null and
                // nothing is shown.
                if(id == 0) {

                    String title = ((AutoLapView) group).getContext().getString(((AutoLapView) group).milesMode ? R.string.mile : R.string.km);
                    int value = settingsStore.getAutoLapDistance();

                    dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_999,
                            value, null, scaleText, cancelText, title);
                }
                else if(id == 1) {
                    dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.Clock, settingsStore.getAutoLapTime(), null, scaleText, cancelText, null);
                }

                if(dialog != null) {
                    dialog.showIn(((AutoLapView)this.group).getContext(), ((AutoLapView)this.group).screenHost);
                }
                break;
            }
            case 6: {
                DestinationView accountPageView = (DestinationView) group;
                // Saves only while busy is true. Notifications are built from target, the
                // description field is copied into the mail account, and the account is updated
                // and saved before the notifications are saved asynchronously. confirm runs in
                // both cases.
                if(accountPageView.busy) {
                    Notifications notifications = ((DeviceSettings) this.target).buildNotifications();

                    EditText text = (EditText) accountPageView.findViewById(R.id.edit_description);
                    accountPageView.mailAccount.description = text.getText().toString();

                    // settingsHost must be an AccountService, or this cast throws.
                    AccountService accountService = (AccountService) accountPageView.settingsHost;
                    accountService.updateAccount(accountPageView.mailAccount);
                    accountService.saveAccounts();
                    accountService.saveNotificationsAsync(notifications);
                }

                accountPageView.confirm();
                break;
            }
            default: {
                MailAccount mailAccount = (MailAccount) this.target;
                NotificationSettingsView notificationPageView = (NotificationSettingsView) this.group;

                // The next page gets the view's settings as its event and a factory that builds it
                // for this mail account.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(notificationPageView), false, notificationPageView.settings,
                        new MailAccountViewFactory(notificationPageView, mailAccount));
                break;
            }

        }

    }


}
