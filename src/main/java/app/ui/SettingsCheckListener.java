/*
 * Serves as one RadioGroup listener for six settings panels. The type picks the panel class and
 * the class that settingsHolder is cast to. Types 0 and 2 map the checked button to a code from 0
 * to 2, store it in SharedPreferences and queue a task. Type 1 toggles the map and history groups
 * and may ask for contacts consent. Types 3, 4 and the default redraw check marks on their buttons
 * and store an interval or a battery percentage. The casts fail with ClassCastException if panel
 * or settingsHolder do not match the type.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ble.SensorStore2;
import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;
import app.trip2.AccountService;
import app.trip2.DeviceController;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.SettingChannel;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.R;

// Shared radio group listener; type selects which settings panel it serves
public final class SettingsCheckListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * 0 is countdown, 1 destination plan, 2 auto-lap, 3 recording interval, 4 mail fetch interval,
     * and any other value is battery percentage.
     */
    public final int type;
    public final LinearLayout panel;

    /**
     * A SettingsStore for types 0, 2 and 3, a RadioGroup for type 1, and a DeviceSettings for type
     * 4 and the default.
     */
    public final Object settingsHolder;

    public SettingsCheckListener(LinearLayout panel, Object settingsHolder, int type) {
        this.type = type;
        this.panel = panel;
        this.settingsHolder = settingsHolder;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (type) {
            case 0: {
                CountdownView view = (CountdownView) panel;
                // An id outside the three buttons leaves -1, which is still displayed and stored.
                // For example, button_time gives 1.
                int value = -1;
                if (checkedId == R.id.button_distance) {
                    value = 0;
                } else if (checkedId == R.id.button_time) {
                    value = 1;
                } else if (checkedId == R.id.button_altitude) {
                    value = 2;
                }
                RadioButton selected = (RadioButton) group.findViewById(checkedId);
                // Work continues only when the button named by checkedId is actually checked.
                if (!selected.isChecked()) {
                    break;
                }
                CountdownView.updateDisplay(view, value);
                SettingsStore settings = (SettingsStore) settingsHolder;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("countdown_type", value);
                // commit writes synchronously, so the new countdown_type is stored before the task
                // is handed to runWhenBound.
                editor.commit();
                DeviceSettingsManager manager = view.settings;
                // The number passed here differs from the one in the auto-lap branch, which passes
                // 26.
                androidx.emoji2.text.c_2 task = new androidx.emoji2.text.c_2(25);
                manager.dispatcher3.runWhenBound(task);
                break;
            }
            case 1: {
                DestinationPlanView view = (DestinationPlanView) panel;
                RadioGroup radioGroup = (RadioGroup) settingsHolder;
                int value = -1;
                if (checkedId == R.id.button_map) {
                    value = 0;
                } else if (checkedId == R.id.button_history) {
                    value = 1;
                } else if (checkedId == R.id.button_contacts) {
                    value = 2;
                }
                RadioButton selected = (RadioButton) group.findViewById(checkedId);
                if (!selected.isChecked()) {
                    break;
                }
                // Choosing contacts is not applied. The group is set back to map, a consent dialog
                // is shown and value becomes 0, so the map layout is shown below. If radioGroup is
                // the group this listener watches, check() re-enters this method with button_map
                // first.
                if (value == 2) {
                    int defaultValue = DestinationPlanView.DEFAULT_VALUE;
                    radioGroup.check(R.id.button_map);
                    view.getContext();
                    LocalReceiverManager receiver = new LocalReceiverManager(view.getContext(), "Activity");
                    // The receiver is registered before the dialog is shown so that the allow or
                    // deny result reaches PermissionReceiver.
                    receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new PermissionReceiver(view, receiver, 0));
                    receiver.registerWithSystem();
                    String message = view.getContext().getString(R.string.mes_consent_to_use_contacts_alert,
                            view.getContext().getString(R.string.app_name));
                    String positive = view.getContext().getString(R.string.dialog_allow);
                    String negative = view.getContext().getString(R.string.dialog_deny);
                    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(message, positive, negative);
                    // The user cannot dismiss the dialog without choosing allow or deny.
                    dialog.setCancelable(false);
                    dialog.showNowIn(view.getContext(), view.host);
                    value = 0;
                }
                View groupDestination = (ViewGroup) view.findViewById(R.id.group_destination);
                View groupHistory = (ViewGroup) view.findViewById(R.id.group_history);
                SettingsStore settings = SettingsStore.INSTANCE;
                // Visibility 4 is INVISIBLE, which keeps the hidden group's space in the layout,
                // and 0 is VISIBLE. Map mode shows the destination group and calls saveLapData.
                if (value == 0) {
                    groupHistory.setVisibility(4);
                    groupDestination.setVisibility(0);
                    view.mapController.saveLapData();
                    // The location button may be absent, so it is only shown or hidden when
                    // present.
                    if (view.myLocationButton != null) {
                        view.myLocationButton.setVisibility(0);
                    }
                    break;
                }
                // History mode shows the history group, hides the destination group and calls
                // saveTripData instead.
                if (value == 1) {
                    groupHistory.setVisibility(0);
                    groupDestination.setVisibility(4);
                    settings.getAutoLapTime();
                    view.mapController.saveTripData();
                    if (view.myLocationButton != null) {
                        view.myLocationButton.setVisibility(4);
                    }
                    break;
                }
                // An unmatched id, value -1, leaves the layout unchanged.
                if (value != 2) {
                    break;
                }
                groupHistory.setVisibility(0);
                groupDestination.setVisibility(4);
                view.mapController.saveTripData();
                if (view.myLocationButton != null) {
                    view.myLocationButton.setVisibility(4);
                }
                break;
            }
            case 2: {
                AutoLapView view = (AutoLapView) panel;
                int value = -1;
                // The same scheme as the countdown branch, except that button_map maps to 2 and
                // the key is auto_lap_type.
                if (checkedId == R.id.button_distance) {
                    value = 0;
                } else if (checkedId == R.id.button_time) {
                    value = 1;
                } else if (checkedId == R.id.button_map) {
                    value = 2;
                }
                RadioButton selected = (RadioButton) group.findViewById(checkedId);
                if (!selected.isChecked()) {
                    break;
                }
                AutoLapView.updateLapView(view, value);
                SettingsStore settings = (SettingsStore) settingsHolder;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("auto_lap_type", value);
                editor.commit();
                DeviceController controller = view.lapSettings;
                androidx.emoji2.text.c_2 task = new androidx.emoji2.text.c_2(26);
                // The task is queued on the controller's bus rather than on a settings manager
                // dispatcher.
                controller.bus.runWhenBound(task);
                break;
            }
            case 3: {
                RecordingIntervalGroup view = (RecordingIntervalGroup) panel;
                Object settings = settingsHolder;
                RadioButton btn1 = (RadioButton) view.findViewById(R.id.button_1_sec);
                RadioButton btn2 = (RadioButton) view.findViewById(R.id.button_2_sec);
                RadioButton btn5 = (RadioButton) view.findViewById(R.id.button_5_sec);
                // Each button shows the check drawable on its right side only while it is checked,
                // so the mark follows the selection.
                int check1 = btn1.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn1.setCompoundDrawablesWithIntrinsicBounds(0, 0, check1, 0);
                int check2 = btn2.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn2.setCompoundDrawablesWithIntrinsicBounds(0, 0, check2, 0);
                int check5 = btn5.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn5.setCompoundDrawablesWithIntrinsicBounds(0, 0, check5, 0);
                // Unknown ids store 0. For example, button_5_sec stores 5.
                int interval = 0;
                if (checkedId == R.id.button_1_sec) {
                    interval = 1;
                } else if (checkedId == R.id.button_2_sec) {
                    interval = 2;
                } else if (checkedId == R.id.button_5_sec) {
                    interval = 5;
                }
                // When a device is set, the value goes under a per-device key, for example
                // deviceId A1 gives A1-RecordingInterval. That key is written only if the sensor
                // store already holds an entry keyed by the bare deviceId.
                DeviceSettings deviceSettings = view.currentSetting;
                if (deviceSettings != null) {
                    SensorStore2 sensorStore = SensorStore2.INSTANCE;
                    String deviceId = deviceSettings.deviceId;
                    if (sensorStore.prefs.getString(deviceId, null) != null) {
                        SharedPreferences.Editor editor = sensorStore.prefs.edit();
                        String key = deviceId + "-RecordingInterval";
                        editor.putInt(key, interval);
                        editor.commit();
                    }
                } else {
                    // Without a device, the global recording_interval key is written and the
                    // setting channel is told the new interval.
                    SharedPreferences.Editor editor = ((SettingsStore) settings).prefs.edit();
                    editor.putInt("recording_interval", interval);
                    editor.commit();
                    SettingChannel channel = (SettingChannel) view.settingsStore;
                    channel.onProgress(interval);
                }
                break;
            }
            case 4: {
                IntervalSettingView view = (IntervalSettingView) panel;
                Object settings = settingsHolder;
                RadioButton btn5 = (RadioButton) view.findViewById(R.id.button_min_5);
                RadioButton btn10 = (RadioButton) view.findViewById(R.id.button_min_10);
                RadioButton btn15 = (RadioButton) view.findViewById(R.id.button_min_15);
                int flag5 = btn5.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn5.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag5, 0);
                int flag10 = btn10.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn10.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag10, 0);
                int flag15 = btn15.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn15.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag15, 0);
                DeviceSettings deviceSettings = (DeviceSettings) settings;
                // An unmatched id leaves the interval unchanged, but the notifications are still
                // rebuilt and saved.
                if (checkedId == R.id.button_min_5) {
                    deviceSettings.setMailFetchInterval(5);
                } else if (checkedId == R.id.button_min_10) {
                    deviceSettings.setMailFetchInterval(10);
                } else if (checkedId == R.id.button_min_15) {
                    deviceSettings.setMailFetchInterval(15);
                }
                ((AccountService) view.spec).saveNotificationsAsync(deviceSettings.buildNotifications());
                break;
            }
            default: {
                PercentRadioGroup view = (PercentRadioGroup) panel;
                RadioButton btn10 = (RadioButton) view.findViewById(R.id.button_percent_10);
                RadioButton btn20 = (RadioButton) view.findViewById(R.id.button_percent_20);
                RadioButton btn30 = (RadioButton) view.findViewById(R.id.button_percent_30);
                RadioButton btn40 = (RadioButton) view.findViewById(R.id.button_percent_40);
                RadioButton btn50 = (RadioButton) view.findViewById(R.id.button_percent_50);
                // Same check mark redraw as above, here across the five percentage buttons.
                int flag10 = btn10.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn10.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag10, 0);
                int flag20 = btn20.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn20.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag20, 0);
                int flag30 = btn30.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn30.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag30, 0);
                int flag40 = btn40.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn40.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag40, 0);
                int flag50 = btn50.isChecked() ? R.drawable.i05_bar_balloon_check : 0;
                btn50.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag50, 0);
                DeviceSettings deviceSettings = (DeviceSettings) settingsHolder;
                // Maps the button to a battery level from 10 to 50; an unmatched id leaves the
                // level as it was.
                if (checkedId == R.id.button_percent_10) {
                    deviceSettings.setBatteryLevel(10);
                } else if (checkedId == R.id.button_percent_20) {
                    deviceSettings.setBatteryLevel(20);
                } else if (checkedId == R.id.button_percent_30) {
                    deviceSettings.setBatteryLevel(30);
                } else if (checkedId == R.id.button_percent_40) {
                    deviceSettings.setBatteryLevel(40);
                } else if (checkedId == R.id.button_percent_50) {
                    deviceSettings.setBatteryLevel(50);
                }
                ((AccountService) view.config).saveNotifications(deviceSettings.buildNotifications());
                break;
            }
        }
    }
}
