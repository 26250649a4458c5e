/*
 * Routes clicks from calendar cells, list rows, toolbars and many settings pages through one
 * listener. The branch is chosen by the kind fixed at construction, and it acts on the target
 * object. Most settings branches follow one shape. They compare the values edited on the view with
 * the stored or device values, and if nothing differs they return to the previous page of the
 * parent flipper. If something differs, they persist it and then use RideState flags to choose
 * between writing it to the device with a callback, showing a set-error dialog, or just going
 * back. Several branches store per-device integers in SensorStore2's preferences under the device
 * id plus a suffix, but only when the device id itself already has an entry.
 */
package com.fenmeno.cycling.widget;

import app.ui.PageTransitions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.ExternalDisplaySetting;

import app.ble.SensorStore2;

import ble.protocol.TypeFlags;


import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;



import app.trip.CommandDispatcher;

import java.util.ArrayList;
import java.util.Arrays;

import app.trip2.ListSyncTask;
import app.trip2.RideState;
import app.trip2.SettingSender;
import app.trip2.SettingsStore;
import app.trip2.DeviceSettings;

import app.compat.LoaderManagerDelegate;

import app.broadcast.AndroidCompatHelper;

import app.sensor.ByteTriple;
import app.sensor.Channel;
import app.sensor.SensorBlock;
import app.sensor.SettingValue;
import app.sensor.DeviceInfo;

import app.calendar.DateViewFactory;

import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;

import app.ui.ActivityHeaderView;
import app.ui.AccountSettingView;
import app.ui.ActionHost;
import app.ui.ActivitySummaryView2;
import app.broadcast.AndroidCompatHelper;
import app.ui.AvrPowerTimeRadioGroup;
import app.ui.ClockFormatView;
import app.ui.ChoiceListener;
import app.ui.ComputerSettingListener2;
import app.ui.CountdownView;
import app.ui.DialogCallback;
import app.ui.Di2SwitchView;
import app.ui.DisplaySettingView;
import app.ui.DivisionSelectorView;
import app.ui.ExternalDisplayView;
import app.ui.GearInfoRadioGroup;
import app.ui.FunctionListView;
import app.ui.IntervalSettingView;
import app.ui.LdDisplayCustomView;
import app.ui.DestinationView;
import app.ui.MailServiceSelectorView;
import app.ui.MdDisplayCustomView;
import app.ui.MenuDialogCallback;
import app.ui.NightModeView;
import app.ui.RecordingIntervalGroup;
import app.ui.ResultDismissListener;
import app.ui.SaveDialogCallback;
import app.ui.SensorModeView;
import app.ui.SensorSelectView;
import app.ui.SensorSelectView2;
import app.ui.PresetDialogCallbacks;
import app.ui.SoundSettingView;
import app.ui.MonthPagerReceiver;
import app.ui.SummaryView;
import app.ui.SwitchingCallback;
import app.ui.FitFileItemView;
import app.ui.TypeSelectorController;
import app.ui.ValueListener;
import app.ui.ValueLoader;

/**
 * A single click listener shared by many views. `kind` picks the branch, and `target` must be the
 * type that branch casts to, or onClick throws ClassCastException. Kind 1 and any kind outside
 * 0–28 fall to the default branch, which casts target to MailServiceSelectorView.
 */
public final class ClickDispatcher implements View.OnClickListener {

    /**
     * Fixed at construction, so the same instance always runs the same branch.
     */
    public final int kind;

    /**
     * Only read in onClick and never reassigned. The dispatcher itself keeps no per-click state.
     */
    public final Object target;

    /**
     * Arguments come target first, then kind, which is the reverse of the field order. Nothing is
     * checked here, so a mismatched pair fails only when the view is clicked.
     */
    public ClickDispatcher(Object target, int kind) {

        this.kind = kind;

        this.target = target;

    }

    /**
     * v is the clicked view. Only kinds 0 and 24 read it, casting it to CButton and CheckBox.
     * Every other branch acts on target alone.
     */
    @Override
    public final void onClick(View v) {

        switch (kind) {

            // Opens the day page for a tapped calendar cell. The button label supplies the day
            // number, and the grid's year and month fields complete the values passed on.
            case 0: {

                CalendarGrid view = (CalendarGrid) target;

                // With no listener set, the tap does nothing.
                if (view.clickListener != null) {

                    // The label is trimmed before parsing. A blank or non-numeric label makes
                    // parseInt throw NumberFormatException.
                    String str = ((CButton) v).getText().toString().trim();

                    OnDayClickListener listener = view.clickListener;

                    int column = view.year;
                    int row = view.month;

                    int value = Integer.parseInt(str);

                    // The listener must be a MonthPagerReceiver. Its owner summary view is used
                    // both to find the parent flipper and to build the new page.
                    MonthPagerReceiver cellListener = (MonthPagerReceiver) listener;

                    int sharedState = ActivitySummaryView2.defaultIndex;

                    ActivitySummaryView2 summaryView = cellListener.owner;

                    // Moves forward, not back, to a page built by DateViewFactory from the owner
                    // view, year, month and parsed day.
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(summaryView), false, null, new DateViewFactory(summaryView, column, row, value));

                }

                break;

            }

            case 2: {

                // The Runnable runs synchronously inside the click, on the same thread.
                Runnable callback = (Runnable) target;

                callback.run();

                break;

            }

            case 3: {

                Toolbar toolbar = (Toolbar) target;

                // The collapse happens only when an item is expanded.
                toolbar.collapseActionView();

                break;

            }

            case 4: {

                AccountSettingView view = (AccountSettingView) target;

                // Delegates entirely to the static goBack helper, passing the view.
                AccountSettingView.goBack(view);

                break;

            }

            case 5:	{

                // Kinds 5, 6 and 7 do the same toggle on three view types, each needing its own
                // cast to reach slideView.
                ActivitySummaryView2 view = (ActivitySummaryView2) target;

                view.slideView.toggle();

                break;

            }

            case 6: {

                SummaryView view = (SummaryView) target;

                view.slideView.toggle();

                break;

            }

            case 7: {

                ActivityHeaderView view = (ActivityHeaderView) target;

                view.slideView.toggle();

                break;

            }

            case 8:	{

                AvrPowerTimeRadioGroup view = (AvrPowerTimeRadioGroup) target;

                DeviceSettings store = view.computerSettings;

                SensorStore2 sensorStore = SensorStore2.INSTANCE;

                // The stored value defaults to 5 when the key is absent. So a device with no saved
                // entry whose view also shows 5 counts as unchanged, and nothing is written.
                int command = sensorStore.prefs.getInt(store.deviceId + "-CustomAvrPowerTimeForCC", 5);

                boolean changed = false;

                // Example: stored 5 and view 10 makes command 10, which is saved. The setting is
                // then sent only if the device is the connected one.
                if (command != view.avrPowerTime) {

                    DeviceSettings store2 = view.computerSettings;

                    command = view.avrPowerTime;

                    // only devices already registered in the preferences keep their own value
                    if (sensorStore.prefs.getString(store2.deviceId, null) != null) {
                        // commit() writes synchronously before returning, so the stored value is
                        // in place before any device write starts.
                        SharedPreferences.Editor editor = sensorStore.prefs.edit();
                        editor.putInt(store2.deviceId + "-CustomAvrPowerTimeForCC", command);
                        editor.commit();
                    }

                    ComputerSetting setting = view.setting;

                    // Without a loaded ComputerSetting, the new value is only kept in preferences
                    // and the page closes.
                    if (setting != null) {

                        // apiFlags is replaced rather than combined. The power time itself travels
                        // in the height field.
                        setting.apiFlags = 0x2000;
                        setting.height = view.avrPowerTime;

                        // A device write happens only for the device that RideState reports as
                        // connected. For any other device the change stays in preferences.
                        changed = view.computerSettings.deviceId.equals(RideState.INSTANCE.connectedAddress);

                    }

                }

                if (changed) {

                    ComputerSetting setting = view.setting;

                    // CommandDispatcher kind 23 receives the view and handles the write result.
                    // The page is not closed here.
                    CommandDispatcher listener = new CommandDispatcher(view, 23);

                    view.connector.writeComputerSetting(setting, listener);

                } else {

                    // Also reached when the value changed but no setting is loaded or the device
                    // is not connected. The new value has already been stored by then.
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                }

                break;

            }

            case 9:	{

                ClockFormatView view = (ClockFormatView) target;

                ComputerSetting setting = view.setting;

                boolean selected = false;

                if (setting != null) {

                    // Bit 1 (value 2) of flags holds the 12-hour choice. selected is true only
                    // when a setting is loaded and that bit disagrees with the view.
                    selected = view.use12Hour != ((setting.flags & 2) != 0);

                }

                if (selected) {

                    // & binds tighter than |, so the bit is cleared and then set from the view.
                    // Example: flags 0x05 with use12Hour true gives 0x07, and flags 0x07 with
                    // false gives 0x05. The other bits are kept.
                    setting.flags = (byte) (setting.flags & ~2 | (view.use12Hour ? 2 : 0));

                    ComputerSettingListener2 listener = new ComputerSettingListener2(view);
                    // ComputerSettingListener2 takes over after the write, and the page stays
                    // open.
                    view.settingsStore.writeComputerSetting(setting, listener);

                } else {

                    // Nothing is written when no setting is loaded or the bit already matches.
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
                }

                break;

            }

            case 10: {

                CountdownView view = (CountdownView) target;

                // The stored countdown is compared with the edited one field by field. Only
                // enabled, mode, distance and time count, so differences elsewhere close the page
                // without sending.
                Countdown savedCountdown = SettingsStore.INSTANCE.getCountdown();

                boolean modify = savedCountdown.enabled != view.countdown.enabled;

                modify |= savedCountdown.mode != view.countdown.mode;

                modify |= savedCountdown.distance != view.countdown.distance;

                modify |= savedCountdown.time != view.countdown.time;

                if (modify) {

                    String deviceType = view.countdownSetting.deviceId;

                    // computeFlags gives the ride state for this device id. A known type that is
                    // not selected is forced to FLAG_RUNNING, so it always ends in the set-error
                    // dialog.
                    int state = RideState.INSTANCE.computeFlags(deviceType);

                    if (TypeFlags.isKnownType(view.countdownSetting.getDeviceType()) && (state & RideState.FLAG_SELECTED) == 0) {
                        state |= RideState.FLAG_RUNNING;
                    }

                    // FLAG_NOT_ACTIVE is checked first. A device that is not active and not
                    // running falls through to showPrevious without writing, even if FLAG_SELECTED
                    // is set.
                    if ((state & RideState.FLAG_NOT_ACTIVE) != 0) {

                        if ((state & RideState.FLAG_RUNNING) != 0) {

                            DialogCallback listener = new DialogCallback(view, 0);

                            // true marks the not-active case. The running-only case further down
                            // passes false.
                            view.unitsHolder.showSetError(true, listener);

                            // break skips view.showPrevious(), leaving the dialog callback to
                            // decide what follows.
                            break;

                        }

                    } else if ((state & RideState.FLAG_SELECTED) != 0) {

                        // Unknown device types get the countdown sent as an
                        // ExternalDisplaySetting. It is built from the stored countdown read
                        // above, not from view.countdown.
                        if (!TypeFlags.isKnownType(view.countdownSetting.getDeviceType())) {

                            // Disabled gives 0. Enabled with mode 0, 1 or 2 gives 1, 2 or 3, and
                            // any other mode gives 0. Example: enabled with mode 1 gives 2, which
                            // the shift below stores as 0x80 in options.
                            int targetVal = savedCountdown.enabled ? (savedCountdown.mode == 0 ? 1 : (savedCountdown.mode == 1 ? 2 : (savedCountdown.mode == 2 ? 3 : 0))) : 0;

                            ExternalDisplaySetting setting = view.displaySetting;
                            // features is set to 16 outright, replacing any earlier bits.
                            setting.features = 16;
                            // the countdown mode is kept in bits 6-7
                            setting.options = (short) ((short) (setting.options & ~0xc0) | (targetVal << 6));

                            // Both unit variants get the same value, the distance times 100.
                            // Example: 25 becomes 2500.
                            setting.countdownDistanceImperial = setting.countdownDistanceMetric = savedCountdown.distance * 100;

                            // time is read as hours times 100 plus minutes. Example: 130 gives
                            // 1*60+30 = 90 minutes, stored below as 90*60 = 5400.
                            int minutes = (savedCountdown.time / 100 * 60) + (savedCountdown.time % 100);

                            setting.countdownTime = minutes * 60;

                            // Both altitude fields carry the calorie count of the stored
                            // countdown.
                            setting.countdownAltitudeMetric = setting.countdownAltitudeImperial = savedCountdown.calories;

                            view.getContext();

                            String.format("%04x", setting.features);

                            String.format("%04x", setting.options);

                            // DialogCallback kind 1 handles the write result, and the break keeps
                            // the page open.
                            view.unitsHolder.writeExternalDisplaySetting(setting, new DialogCallback(view, 1));

                            break;

                        } else {

                            // Known types are written as ComputerSetting2 only when bit 2 of the
                            // device features is set. Otherwise nothing is sent and the page
                            // closes below.
                            if ((SensorStore2.INSTANCE.getFeatures(view.countdownSetting.deviceId) & 2L) != 0L) {

                                ComputerSetting2 setting = view.countdownSetting.buildComputerSetting2();

                                view.unitsHolder.writeComputerSetting2(setting, new DialogCallback(view, 2));

                                break;

                            }

                        }

                    } else if ((state & RideState.FLAG_RUNNING) != 0) {

                        DialogCallback listener = new DialogCallback(view, 0);

                        view.unitsHolder.showSetError(false, listener);

                        break;
                    }

                }

                // Reached when nothing changed, when a not-active device is not running, when a
                // known selected device lacks feature bit 2, or when no flag applies.
                view.showPrevious();

                break;

            }

            case 11: {

                LdDisplayCustomView view = (LdDisplayCustomView) target;

                SettingValue setting = view.settings;

                // The edited SettingValue is handed back to the previous page as its result. Kinds
                // 12 and 14 do the same for their views.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), setting, false, false, false);

                break;

            }

            case 12: {

                MdDisplayCustomView view = (MdDisplayCustomView) target;

                SettingValue setting = view.settings;

                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), setting, false, false, false);

                break;

            }

            case 13: {

                DivisionSelectorView view = (DivisionSelectorView) target;

                // Maps the checked radio button to a division code. The codes are not in button
                // order: div2b gives 11, div3b 9, div4b 12 and div6b 10. No checked button, id -1,
                // gives 0.
                RadioGroup group = view.findViewById(R.id.group_div);

                int id = group.getCheckedRadioButtonId();

                int value = 0;

                if (id == R.id.button_div1) {
                    value = 1;
                } else if (id == R.id.button_div2) {
                    value = 2;
                } else if (id == R.id.button_div2b) {
                    value = 11;
                } else if (id == R.id.button_div3) {
                    value = 3;
                } else if (id == R.id.button_div3b) {
                    value = 9;
                } else if (id == R.id.button_div4) {
                    value = 4;
                } else if (id == R.id.button_div4b) {
                    value = 12;
                } else if (id == R.id.button_div5) {
                    value = 5;
                } else if (id == R.id.button_div6) {
                    value = 6;
                } else if (id == R.id.button_div6b) {
                    value = 10;
                } else if (id == R.id.button_div7) {
                    value = 7;
                } else if (id == R.id.button_div8) {
                    value = 8;
                }

                // Only a changed code rebuilds channelData, keeping its length. The first
                // remapIndex(value) bytes survive and the rest are zero. Example: 8 bytes with
                // remapIndex returning 3 keeps bytes 0 to 2 and clears bytes 3 to 7.
                if (value != view.settings.channelByteB) {

                    byte[] formulaData = new byte[view.settings.channelData.length];

                    Arrays.fill(formulaData, (byte) 0);

                    int length = Channel.remapIndex(value);

                    int i = 0;

                    // The second bound stops the copy at the array end, whatever remapIndex
                    // returns.
                    while (i < length && i < view.settings.channelData.length) {

                        formulaData[i] = view.settings.channelData[i];

                        i++;

                    }

                    view.settings.channelByteB = (byte) value;

                    // A new array replaces the old one rather than the old one being edited in
                    // place.
                    view.settings.channelData = formulaData;

                }

                // Boolean.TRUE is passed as the result whether or not the code changed.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), Boolean.TRUE, false, false, false);

                break;

            }

            case 14: {

                SensorSelectView view = (SensorSelectView) target;

                SettingValue setting = view.sensorSet;

                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), setting, false, false, false);

                break;

            }

            case 15:	{

                ExternalDisplayView view = (ExternalDisplayView) target;

                if (view.displaySetting != null) {

                    boolean selected;

                    // Bit 0x400 of options is made to mirror switch 0x800 of the settings model.
                    // The edit lands on the shared setting object before any comparison, so it
                    // stays in memory even if the page then closes unsent.
                    if ((selected = view.settingsModel.hasSwitch(0x800)) == false) {

                        view.displaySetting.options &= ~0x400;

                    } else if (selected) {

                        view.displaySetting.options |= 0x400;

                    }

                    selected = false;

                    // A write is considered only for the connected device, and only if options now
                    // differ from displayMode. Example: options 0 with switch 0x800 on becomes
                    // 0x0400, which differs from a displayMode of 0 and is sent.
                    if (view.settingsModel.deviceId.equals(RideState.INSTANCE.connectedAddress)) {

                        ExternalDisplaySetting setting = view.displaySetting;

                        selected = setting.options != view.displayMode;

                    }

                    if (selected) {

                        ExternalDisplaySetting originalSetting = view.displaySetting;

                        view.getContext();

                        String.format("%04x", originalSetting.features);

                        String.format("%04x", originalSetting.options);

                        SwitchingCallback listener = new SwitchingCallback(view, 4);
                        // SwitchingCallback kind 4 handles the write result. The page is not
                        // closed here.
                        view.presenter.writeExternalDisplaySetting(originalSetting, listener);

                    } else {

                        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                    }

                } else {

                    // With no display setting loaded, the page just closes.
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                }

                break;

            }

            case 16:	{

                DisplaySettingView view = (DisplaySettingView) target;

                // The option is turned into 0 or 1 so it can be compared with the int
                // view.shortFormat.
                int selected = view.settings.hasSwitch(0x800) ? 1 : 0;

                // A change in either the short-format switch or the language choice triggers the
                // state check. Otherwise the page closes.
                boolean modified = selected != view.shortFormat || view.settings.getLanguage() != view.selectedOption;

                if (modified) {

                    String deviceType = view.settings.deviceId;

                    // Same state rule as the countdown branch: a known type that is not selected
                    // is forced to running and always gets the set-error dialog.
                    int deviceState = RideState.INSTANCE.computeFlags(deviceType);

                    if (TypeFlags.isKnownType(view.settings.getDeviceType()) && (deviceState & RideState.FLAG_SELECTED) == 0) {
                        deviceState |= RideState.FLAG_RUNNING;
                    }

                    // Not active and not running falls through and closes the page without
                    // sending.
                    if ((deviceState & RideState.FLAG_NOT_ACTIVE) != 0) {

                        if ((deviceState & RideState.FLAG_RUNNING) != 0) {

                            ResultDismissListener listener = new ResultDismissListener(view, 2);

                            view.settingsStore.showSetError(true, listener);

                            break;

                        }

                    } else if ((deviceState & RideState.FLAG_SELECTED) != 0) {

                        ComputerSetting2 setting = view.settings.buildComputerSetting2();

                        // ResultDismissListener kind 0 handles the write, while both error paths
                        // use kind 2.
                        ResultDismissListener listener = new ResultDismissListener(view, 0);

                        view.settingsStore.writeComputerSetting2(setting, listener);

                        break;

                    } else if ((deviceState & RideState.FLAG_RUNNING) != 0) {

                        ResultDismissListener listener = new ResultDismissListener(view, 2);

                        view.settingsStore.showSetError(false, listener);

                        break;

                    }

                }

                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                break;

            }

            case 17:	{

                NightModeView view = (NightModeView) target;

                ComputerSetting computerSetting = view.computerSetting;

                // Without a loaded ComputerSetting, the view saves on its own and nothing is sent.
                if (computerSetting == null) {

                    view.saveSettings();

                } else {

                    // apiFlags is replaced, not combined. The same value is applied again after
                    // rebuilding below.
                    computerSetting.apiFlags = 16392;

                    // Bit 3 (value 8) of mode follows state.active, and the other mode bits are
                    // kept.
                    computerSetting.mode = view.state.active ? (byte) (computerSetting.mode | 8) : (byte) (computerSetting.mode & ~8);

                    // count and index are split into hundreds and remainder. Example: count 2130
                    // gives 21 and 30, and index 615 gives 6 and 15. The byte cast wraps any part
                    // above 127 to a negative value.
                    computerSetting.trip0 = (byte) (view.state.count / 100);
                    computerSetting.trip1 = (byte) (view.state.count % 100);

                    computerSetting.trip2 = (byte) (view.state.index / 100);
                    computerSetting.trip3 = (byte) (view.state.index % 100);

                    // limit is cut to its low byte.
                    computerSetting.weight = (byte) view.state.limit;

                    // Storing and sending happen only when state differs from draft in one of
                    // these five fields. With no difference the view just saves.
                    if (view.state.active != view.draft.active || view.state.paused != view.draft.paused || view.state.count != view.draft.count || view.state.index != view.draft.index || view.state.limit != view.draft.limit) {

                        // Switch 64 mirrors active and switch 4096 mirrors paused in the settings
                        // store before the setting is rebuilt below.
                        view.settingsStore.setSwitch(64, view.state.active);
                        view.settingsStore.setSwitch(4096, view.state.paused);

                        SensorStore2 sensorStore = SensorStore2.INSTANCE;

                        String storeId = view.settingsStore.deviceId;

                        // Each of the three keys is written in its own commit, and only when the
                        // device id already has an entry.
                        if (sensorStore.prefs.getString(storeId, null) != null) {
                            SharedPreferences.Editor editor = sensorStore.prefs.edit();
                            editor.putInt(storeId + "-NightModeStartTime", view.state.count);
                            editor.commit();
                        }

                        storeId = view.settingsStore.deviceId;

                        if (sensorStore.prefs.getString(storeId, null) != null) {
                            SharedPreferences.Editor editor = sensorStore.prefs.edit();
                            editor.putInt(storeId + "-NightModeEndTime", view.state.index);
                            editor.commit();
                        }

                        storeId = view.settingsStore.deviceId;

                        if (sensorStore.prefs.getString(storeId, null) != null) {
                            SharedPreferences.Editor editor = sensorStore.prefs.edit();
                            editor.putInt(storeId + "-NightModeLightingTime", view.state.limit);
                            editor.commit();
                        }

                        int state = RideState.INSTANCE.computeFlags(view.settingsStore.deviceId);

                        if (TypeFlags.isKnownType(view.settingsStore.getDeviceType()) && (state & RideState.FLAG_SELECTED) == 0) {
                            state |= RideState.FLAG_RUNNING;
                        }

                        view.getContext();

                        // Flags are checked in the same order as the other branches. Every path
                        // that does not break ends in saveSettings.
                        if ((state & RideState.FLAG_NOT_ACTIVE) != 0) {

                            if ((state & RideState.FLAG_RUNNING) != 0) {

                                ChoiceListener listener = new ChoiceListener(view, 0);

                                view.actions.showSetError(true, listener);

                                break;

                            }

                        } else if ((state & RideState.FLAG_SELECTED) != 0) {

                            // The setting is rebuilt after the switches above were changed, and it
                            // replaces view.computerSetting. Only apiFlags and the mode bit are
                            // applied to it again; its other fields are whatever
                            // buildComputerSetting returns.
                            computerSetting = view.settingsStore.buildComputerSetting();

                            view.computerSetting = computerSetting;

                            computerSetting.apiFlags = 16392;

                            computerSetting.mode = view.state.active ?
                                    (byte) (computerSetting.mode | 8) : (byte) (computerSetting.mode & ~8);

                            ChoiceListener listener = new ChoiceListener(view, 3);

                            // ChoiceListener kind 3 handles the write, while both error paths use
                            // kind 0.
                            view.actions.writeComputerSetting(computerSetting, listener);

                            break;

                        } else if ((state & RideState.FLAG_RUNNING) != 0) {

                            ChoiceListener listener = new ChoiceListener(view, 0);

                            view.actions.showSetError(false, listener);

                            break;

                        }

                    }

                    // Reached when nothing differs, when a not-active device is not running, or
                    // when no state flag applies.
                    view.saveSettings();

                }

                break;

            }

            case 18: {

                SensorSelectView2 view = (SensorSelectView2) target;

                String[] devices = view.savedValues;

                boolean selected = false;

                // Null picks are skipped. savedValues holds the picks (DrawableSelectListener), in
                // step with values, the names that refresh read; the picks are stored.
                for (int i = 0; i < devices.length; i++) {

                    if (devices[i] != null && !devices[i].equals(view.values[i])) {
                        selected = true;
                        break;
                    }

                }

                if (selected) {

                    // The three saves read savedValues 0, 1 and 2, so it must hold at least three
                    // entries, and a null entry is passed on as it is. The picks are stored before
                    // the state check, so they stay saved even when the set-error dialog appears
                    // instead of a send.
                    SensorStore2.INSTANCE.saveSpdSensor(view.selected.address, view.savedValues[0]);
                    SensorStore2.INSTANCE.saveCdcSensor(view.selected.address, view.savedValues[1]);
                    SensorStore2.INSTANCE.saveHrSensor(view.selected.address, view.savedValues[2]);

                    String deviceType = view.presenter.deviceId;

                    int state = RideState.INSTANCE.computeFlags(deviceType);

                    if (TypeFlags.isKnownType(view.presenter.getDeviceType()) && (state & RideState.FLAG_SELECTED) == 0) {
                        state |= RideState.FLAG_RUNNING;
                    }

                    if ((state & RideState.FLAG_NOT_ACTIVE) != 0) {

                        if ((state & RideState.FLAG_RUNNING) != 0) {

                            PresetDialogCallbacks listener = new PresetDialogCallbacks(view);

                            view.helper.showSetError(true, listener);

                            break;

                        }

                    } else if ((state & RideState.FLAG_SELECTED) != 0) {

                        // refresh runs before the two lists are read. The lists are sent through
                        // the model before the progress dialog appears, and showSaveProgress gets
                        // no list here.
                        SensorStore2.INSTANCE.refresh();

                        ArrayList commands = SensorStore2.INSTANCE.accessorySensors;
                        ArrayList commands2 = SensorStore2.INSTANCE.sensorSets;

                        view.model.sendLists(commands, commands2);

                        PresetDialogCallbacks listener = new PresetDialogCallbacks(view);

                        view.helper.showSaveProgress(null, listener);

                        break;

                    } else if ((state & RideState.FLAG_RUNNING) != 0) {

                        PresetDialogCallbacks listener = new PresetDialogCallbacks(view);

                        view.helper.showSetError(false, listener);

                        break;

                    }

                }

                // Reached when no pick changed, when a not-active device is not running, or when
                // no flag applies.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                break;

            }

            case 19: {

                SoundSettingView view = (SoundSettingView) target;

                if (view.setting == null) {

                    view.close();

                } else {

                    SoundSettingView.saveSoundSettings(view);

                }

                break;

            }

            case 20: {

                SensorModeView view = (SensorModeView) target;

                int position = view.mode;

                DeviceInfo setting = view.target;

                boolean modify = position != setting.command;

                if (modify) {

                    int command = view.mode;

                    // The new mode goes into the DeviceInfo object first. The preference copy
                    // under the id plus -Command is written only when the id already has an entry.
                    setting.command = command;

                    String id = setting.address;

                    SensorStore2 sensorStore = SensorStore2.INSTANCE;

                    if (sensorStore.prefs.getString(id, null) != null) {
                        SharedPreferences.Editor editor = sensorStore.prefs.edit();
                        editor.putInt(id + "-Command", command);
                        editor.commit();
                    }

                    // refresh runs after the commit. The accessory list is then both sent and
                    // handed to showSaveProgress with SwitchingCallback kind 9.
                    sensorStore.refresh();

                    ArrayList commands = sensorStore.accessorySensors;

                    view.settings.sendLists(commands, sensorStore.sensorSets);

                    SwitchingCallback listener = new SwitchingCallback(view, 9);

                    view.adapter.showSaveProgress(commands, listener);

                } else {

                    // An unchanged mode closes the page with no result.
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                }

                break;

            }

            case 21: {

                GearInfoRadioGroup view = (GearInfoRadioGroup) target;

                String deviceType = RideState.INSTANCE.connectedAddress;

                // Only a record named DI2 is synced to the device after a change. For others the
                // change is stored and the page closes.
                boolean selected = "DI2".equals(view.selectedRecord.sensorName);

                String id = view.selectedRecord.address;

                SensorBlock setting = SensorStore2.INSTANCE.loadDi2Setting(id);

                SensorStore2.INSTANCE.getDi2SwitchInformation(id);

                // Bit 1 (value 2) of blockByteB is turned into 0 or 1 so it can be compared with
                // the int gearRatioEnabled. Example: blockByteB 0x03 with gearRatioEnabled 0
                // counts as changed and clears the bit, giving 0x01.
                int flags = (setting.blockByteB & 2) != 0 ? 1 : 0;

                boolean changed = flags != view.gearRatioEnabled;

                if (changed) {

                    // Only bit 0 of gearRatioEnabled decides the new bit.
                    if ((view.gearRatioEnabled & 1) != 0) {
                        setting.blockByteB |= 2;
                    } else {
                        setting.blockByteB &= ~2;
                    }

                    SensorStore2.INSTANCE.saveDi2Setting(id, setting);

                }

                if (selected && changed) {

                    SensorStore2.INSTANCE.refresh();

                    ArrayList commands = SensorStore2.INSTANCE.accessorySensors;
                    ArrayList commands2 = SensorStore2.INSTANCE.sensorSets;

                    view.settings.sendLists(commands, commands2);

                    SwitchingCallback listener = new SwitchingCallback(view, 11);

                    // SwitchingCallback kind 11 handles the result, and the page stays open.
                    view.connector.showSaveProgress(commands, listener);

                } else {

                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                }

                break;

            }

            case 22: {

                Di2SwitchView view = (Di2SwitchView) target;

                String deviceType = RideState.INSTANCE.connectedAddress;

                boolean selected = "DI2".equals(view.device.sensorName);

                String id = view.device.address;

                SensorBlock setting = SensorStore2.INSTANCE.loadDi2Setting(id);

                SensorStore2.INSTANCE.getDi2SwitchInformation(id);

                // Bit 0 of blockByteB holds the slide switch. A change there, or in any compared
                // triple, triggers the save.
                boolean connected = (setting.blockByteB & 1) != 0;

                ByteTriple[] triples = setting.triples;

                boolean notify = connected != view.slideOn;

                if (!notify) {

                    int index = 0;

                    // Triples are compared in pairs up to the shorter array, and extra entries on
                    // either side are ignored. Example: 4 stored and 3 edited compares, and later
                    // copies, only the first 3.
                    while (index < triples.length && index < view.switchSettings.length) {

                        ByteTriple current = triples[index];
                        ByteTriple edited = view.switchSettings[index];

                        if (current.tripleByteA != edited.tripleByteA || current.tripleByteB != edited.tripleByteB || current.tripleByteC != edited.tripleByteC) {
                            notify = true;
                            break;
                        }

                        ++index;

                    }

                }

                if (notify) {

                    if (view.slideOn) {
                        setting.blockByteB |= 1;
                    } else {
                        setting.blockByteB &= ~1;
                    }

                    // The block is saved once with the new bit and again after the triples are
                    // copied into its own triples array, so the second save carries both changes.
                    SensorStore2.INSTANCE.saveDi2Setting(id, setting);

                    int index = 0;

                    while (index < triples.length && index < view.switchSettings.length) {

                        ByteTriple current = triples[index];
                        ByteTriple edited = view.switchSettings[index];

                        // Values are copied into the existing ByteTriple objects rather than
                        // replacing them.
                        current.tripleByteA = edited.tripleByteA;
                        current.tripleByteB = edited.tripleByteB;
                        current.tripleByteC = edited.tripleByteC;

                        ++index;

                    }

                    SensorStore2.INSTANCE.saveDi2Setting(id, setting);

                }

                if (notify && selected) {

                    SensorStore2.INSTANCE.refresh();

                    ArrayList commands = SensorStore2.INSTANCE.accessorySensors;
                    ArrayList commands2 = SensorStore2.INSTANCE.sensorSets;

                    // ListSyncTask is queued before the switch commands are written.
                    SettingSender.instance.dispatcher.runWhenBound(new ListSyncTask(commands, commands2, 0));

                    SaveDialogCallback listener = new SaveDialogCallback(view);
                    // syncSensors gets the accessory list and a SaveDialogCallback, and the page
                    // stays open.
                    view.helper.syncSensors(commands, listener);

                } else {

                    // When nothing changed or the device is not DI2, the page closes with
                    // Boolean.TRUE as the result. Whether view.view is set goes in as the fourth
                    // argument.
                    boolean enabled = view.view != null;
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), Boolean.TRUE, true, enabled, false);

                }

                break;
            }

            case 23:	{

                TypeSelectorController view = (TypeSelectorController) target;

                // Any state other than VISIBLE, including GONE, becomes VISIBLE. Hiding uses
                // INVISIBLE, so the selector keeps its layout space.
                if (view.typeSelector.getVisibility() != View.VISIBLE) {

                    view.typeSelector.setVisibility(View.VISIBLE);

                } else {

                    view.typeSelector.setVisibility(View.INVISIBLE);

                }

                break;

            }

            case 24:	{

                // Here the clicked view itself is the CheckBox. By the time onClick runs,
                // isChecked already reports the toggled state.
                CheckBox view = (CheckBox) v;

                boolean checked = view.isChecked();

                Intent intent = new Intent("ACTION_CHECKBOX_CLICKED");

                FitFileItemView lapsView = (FitFileItemView) target;

                intent.putExtra("index", lapsView.position);

                intent.putExtra("checked", checked);

                // Sent through the local broadcaster for the row's context, carrying the row
                // position and the new checked state.
                AndroidCompatHelper.getLocalBroadcaster(lapsView.getContext()).sendBroadcast(intent);

                break;

            }

            case 25:	{

                FunctionListView view = (FunctionListView) target;

                ValueListener callback = view.listener;

                if (callback != null) {
                    // -1 is passed as the changed value. With no listener, the click does nothing.
                    callback.onValueChanged(-1);
                }

                break;
            }

            case 26:	{

                RecordingIntervalGroup view = (RecordingIntervalGroup) target;

                int state;

                DeviceSettings store = view.currentSetting;

                // A missing currentSetting counts as a change, but its state is then 0, so no flag
                // matches and the page just closes.
                if (store == null || store.getRecordingInterval() != view.recordingInterval) {

                    if (view.currentSetting != null) {

                        String deviceType = view.currentSetting.deviceId;

                        boolean knownType = TypeFlags.isKnownType(view.currentSetting.getDeviceType());

                        // Unlike the other branches, computeFlags is consulted only for known
                        // types. Unknown types get state 0 and close without writing, while known
                        // types that are not selected always get the set-error dialog.
                        state = knownType ? RideState.INSTANCE.computeFlags(deviceType) : 0;

                        if (knownType && (state & RideState.FLAG_SELECTED) == 0) {
                            state |= RideState.FLAG_RUNNING;
                        }

                    } else {

                        state = 0;

                    }

                    if ((state & RideState.FLAG_NOT_ACTIVE) != 0) {

                        if ((state & RideState.FLAG_RUNNING) != 0) {

                            MenuDialogCallback listener = new MenuDialogCallback(view, 2);

                            view.pageList.showSetError(true, listener);

                            break;

                        }

                    } else if ((state & RideState.FLAG_SELECTED) != 0) {

                        ComputerSetting2 setting = view.currentSetting.buildComputerSetting2();

                        MenuDialogCallback listener = new MenuDialogCallback(view, 0);

                        // MenuDialogCallback kind 0 handles the write, while both error paths use
                        // kind 2.
                        view.pageList.writeComputerSetting2(setting, listener);

                        break;

                    } else if ((state & RideState.FLAG_RUNNING) != 0) {

                        MenuDialogCallback listener = new MenuDialogCallback(view, 2);

                        view.pageList.showSetError(false, listener);

                        break;

                    }

                }

                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                break;
            }

            case 27:	{

                IntervalSettingView view = (IntervalSettingView) target;

                // Closes the page with no result and saves nothing.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                break;

            }

            case 28:	{

                DestinationView view1 = (DestinationView) target;

                // An existing account makes the button delete. The receiver for
                // ACTION_SIMPLE_DIALOG_RESULT is registered before the dialog is shown, so the
                // answer reaches ActionHost kind 14, which is given both the view and the
                // receiver.
                if (view1.mailAccount != null) {

                    LocalReceiverManager receiver = new LocalReceiverManager(view1.getContext(), "Activity");
                    receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost((Object) view1, (Object) receiver, 14));
                    receiver.registerWithSystem();

                    // Message, confirm label and cancel label come from string resources and are
                    // passed to newInstance in that order.
                    String mes1 = view1.getContext().getString(R.string.mes_account_delete_alert);

                    String mes2 = view1.getContext().getString(R.string.dialog_delete);
                    String mes3 = view1.getContext().getString(R.string.dialog_cancel);

                    SimpleDialogFragment.newInstance(mes1, mes2, mes3).showNowIn(view1.getContext(), view1.viewHost);

                } else if (view1.serviceIndex >= 0) {

                    String email = ((EditText) view1.findViewById(R.id.edit_email)).getText().toString();

                    String password = ((EditText) view1.findViewById(R.id.edit_password)).getText().toString();

                    String name = ((EditText) view1.findViewById(R.id.edit_description)).getText().toString();

                    String hostname = "";
                    // In the short layout the email doubles as the username and the hostname stays
                    // empty. The extended layout reads both from their own fields.
                    String username = email;

                    if (view1.extendedLayout) {

                        hostname = ((EditText) view1.findViewById(R.id.edit_hostname)).getText().toString();

                        username = ((EditText) view1.findViewById(R.id.edit_username)).getText().toString();

                    }

                    // The check is on toString() results, so empty fields pass and go on to the
                    // loader.
                    if (username != null && password != null) {

                        // The progress dialog cannot be cancelled and is shown before the loader
                        // starts.
                        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(0, null, null);

                        progress.setCancelable(false);

                        progress.showNowIn(view1.getContext(), view1.viewHost);

                        LoaderManagerDelegate loader = view1.settingsHost.bridge;

                        ValueLoader task = new ValueLoader(view1, view1.getContext(), hostname, username, password, loader, name, email);

                        // Loader id 3 runs the ValueLoader, which gets the same loader delegate
                        // along with hostname, username, password, description and email.
                        loader.startLoader(3, null, task);

                    }

                }

                break;

            }

            default: {

                MailServiceSelectorView view = (MailServiceSelectorView) target;

                // Only closes the page, and no result object is passed.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);

                break;

            }

        }

    }

}
