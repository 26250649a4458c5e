/*
 * Routes broadcasts to many app components through one receiver class. The int kind, chosen at
 * construction, selects a branch of onReceive, and target holds the component that branch casts to
 * and updates: the main activity, ride state, sensor stores, upload and backup services, or one of
 * many settings and list views. Most branches copy intent extras into the target or into shared
 * singletons such as RideState.INSTANCE, SensorStore2.INSTANCE and DriveBackupManager.instance.
 * Several branches send further local broadcasts that other kinds of this receiver handle, such as
 * ACTION_CC_CONNECTED, ACTION_CC_DISCONNECTED and ACTION_BLUETOOTH_SMART_DEVICE_CHANGED. Where a
 * dialog is shown, a LocalReceiverManager is first built, given a handler for the dialog's result
 * action and registered with the system, and only then is the dialog shown. Kind 10 takes such a
 * manager as its target and forwards each action to its first matching registration.
 */
package app.cycling.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.FirmwareNoticeReceiver;
import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripV3;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import app.action.CodedAction;

import app.ble.CallbackAdapter;
import app.ble.GattManager;
import app.ble.SensorStore;
import app.ble.SensorStore2;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.CdtsTripSync;
import app.broadcast.DeviceSession;
import app.broadcast.ServiceBinding;
import app.broadcast.SyncState;

import app.cache.ActionDispatcher;

import ble.protocol.BatteryServiceUuids;
import ble.protocol.StringResolver;
import ble.protocol.TypeFlags;

import app.core.MultiRoleHelper;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverRegistration;

import app.dialog.AutoPauseDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

import app.drive.DriveBackupManager;
import app.drive.DriveSyncTask;
import app.drive.DriveUploadTask;

import app.intent.Utils;

import app.cycling.core.LogMessage;
import app.cycling.core.MessageQueue;



import app.sensor.ActivitySummary;
import app.sensor.ByteTriple;
import app.sensor.CurrentTripData;
import app.sensor.SensorBlock;
import app.sensor.SensorSlot;
import app.sensor.FileMetadata;

import app.task.BlinkTask;


import app.trip2.ActivityHolder;
import app.trip2.ActivityLoader;
import app.trip2.BackupLoader;
import app.trip2.DeviceController;
import app.trip2.DeviceSettings;
import app.trip2.FitInfoRegistry;
import app.trip2.FitReader;
import app.trip2.ListSyncTask;
import app.trip2.RecordState;
import app.trip2.RemoteCall;
import app.trip2.RideState;
import app.trip2.SettingSender;
import app.trip2.SettingsStore;
import app.trip2.TrackState;
import app.trip2.BaseController;
import app.trip2.AppPreferences;
import app.trip2.CacheStore;
import app.trip2.TripDelegate;
import app.trip2.TripFileStore;

import app.ui.ActionHost;
import app.ui.ActivitySummaryView;
import app.ui.AltitudePresetView;
import app.ui.AutoLapView;
import app.ui.BackupRestoreView;
import app.ui.ButtonState;
import app.ui.CcActivityListView;
import app.ui.ChartView;
import app.ui.CountdownView;
import app.ui.DestinationPlanView;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.FileListView;
import app.ui.FirmwareUpdateView;
import app.ui.FlipperPanel;
import app.ui.FunctionView;
import app.ui.GeneralHomeView;
import app.ui.ImportButtonHelper;
import app.ui.DialogResultReceiver;
import app.ui.PageTransitions;
import app.ui.ScreenFlipperView;
import app.ui.SecuritySettingsView;
import app.ui.SensorSelectView2;
import app.ui.SwitchHolder;
import app.ui.TimelineListView;
import app.ui.TripItemView;
import app.ui.TripSummaryView;
import app.ui.ViewMode;

/**
 * Receiver shared by many components: {@code kind} selects which broadcasts are handled and
 * {@code target} is the component they are applied to.
 */
public final class DispatchReceiver extends android.content.BroadcastReceiver {
    /**
     * Chooses the branch of onReceive and never changes after construction. Values 0 to 28 each
     * expect one target type, and any other value falls to the default branch, which treats the
     * target as a CcActivityListView. A kind paired with a target of the wrong type throws
     * ClassCastException on the first broadcast that reaches a cast.
     */
    public final int kind;
    /**
     * Component that the branch for kind works on; it is cast anew in each branch. It is not final
     * because kind 9 sets it to null after unregistering itself, which turns later deliveries into
     * no-ops.
     */
    public Object target;

    /**
     * Pairs a target with the kind whose branch expects that target's type. Nothing is checked
     * here; the cast happens only when a broadcast arrives.
     */
    public DispatchReceiver(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a kind 9 receiver with no target. Until target is set to a Context, the kind 9 branch
     * sees null and returns without doing anything.
     */
    public DispatchReceiver() {
        super();
        this.kind = 9;
    }

    @Override
    public final void onReceive(android.content.Context context, Intent intent) {
        switch (this.kind) {
            // Main activity branch: launches activities on behalf of other components, tracks
            // whether the activity is started, and handles the cycle computer's connection,
            // settings, firmware and storage broadcasts.
            case 0: {
                String action = intent.getAction();
                boolean isStartForResult = action.equals("ACTION_START_ACTIVITY_FOR_RESULT");
                MainActivity mainActivity = (MainActivity) this.target;
                if (isStartForResult) {
                    // The intent to launch comes from the "intent" extra first. Only when that
                    // extra is absent is an intent built: from the "activity" class name if
                    // present, otherwise from the "action" extra, with the optional "uri" extra as
                    // data.
                    Intent intent2 = (Intent) AndroidCompatHelper.getParcelableExtraCompat(intent, "intent", Intent.class);
                    if (intent2 == null) {
                        String stringExtra = intent.getStringExtra("activity");
                        if (stringExtra != null) {
                            intent2 = new Intent();
                            try {
                                // The class is loaded by name and bound to the receiver's context.
                                // If the class cannot be found, the stack trace is printed and the
                                // new intent goes on with no component.
                                intent2.setClass(context, Class.forName(stringExtra));
                                // 1073741824 is 0x40000000, Intent.FLAG_ACTIVITY_NO_HISTORY, so
                                // the launched activity does not stay on the back stack once the
                                // user leaves it.
                                intent2.setFlags(1073741824);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Uri uri = (Uri) AndroidCompatHelper.getParcelableExtraCompat(intent, "uri", Uri.class);
                            intent2 = uri != null ? new Intent(intent.getStringExtra("action"), uri) : new Intent(intent.getStringExtra("action"));
                        }
                    }
                    // The bundle and type extras are applied however the intent was obtained.
                    // Intent.setType clears any data URI, so an intent built with a uri and also
                    // given a type loses its uri here.
                    Bundle bundleExtra = intent.getBundleExtra("bundle");
                    if (bundleExtra != null) intent2.putExtras(bundleExtra);
                    String stringExtra2 = intent.getStringExtra("type");
                    if (stringExtra2 != null) intent2.setType(stringExtra2);
                    // When the requestCode extra is missing, the launch uses request code 0.
                    MainActivity.launchForResult(mainActivity, intent2, intent.getIntExtra("requestCode", 0));
                    return;
                }
                if (action.equals("ACTION_ACTIVITY_START")) {
                    // stateFlag is false while the activity is started and true after it stops.
                    // The settings-overwrite and software-revision branches below act only while
                    // it is false.
                    mainActivity.stateFlag = false;
                    return;
                }
                if (action.equals("ACTION_ACTIVITY_STOP")) {
                    mainActivity.stateFlag = true;
                    return;
                }
                // Runs only when units is 0 or more and the ccSensors list is present. Otherwise
                // the broadcast is consumed with no change.
                if (action.equals("ACTION_CC_RD500B_SETTINGS")) {
                    Objects.toString(mainActivity);
                    String stringExtra3 = intent.getStringExtra("address");
                    // units defaults to -1. That is the value that makes the check below skip the
                    // whole branch when the extra is missing.
                    int intExtra2 = intent.getIntExtra("units", -1);
                    int intExtra3 = intent.getIntExtra("fileCount", 0);
                    boolean booleanExtra = intent.getBooleanExtra("dialog", false);
                    int intExtra4 = intent.getIntExtra("CEDSCharacteristics", 0);
                    // Four sensor lists arrive. ccSensors is required below. ccOnlySensors is
                    // uploaded directly in the path without a dialog. diffSensors and
                    // appOnlySensors reach only the dialog's result receiver.
                    ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("ccSensors");
                    ArrayList parcelableArrayListExtra2 = intent.getParcelableArrayListExtra("diffSensors");
                    ArrayList parcelableArrayListExtra3 = intent.getParcelableArrayListExtra("appOnlySensors");
                    ArrayList parcelableArrayListExtra4 = intent.getParcelableArrayListExtra("ccOnlySensors");
                    Objects.toString(parcelableArrayListExtra);
                    if (intExtra2 >= 0 && parcelableArrayListExtra != null) {
                        MainActivity activity = MainActivity.instance;
                        RideState rideState = RideState.INSTANCE;
                        // When the ride is in AutoPause at this moment, the two stored pause flags
                        // decide the follow-up. Both set runs ServiceCallback(false, 0). Only
                        // paused set runs CodedAction(22). Paused not set sends a local
                        // stop-recording result of OK with caller CC; a kind 5 receiver turns that
                        // into cleared laps and gears and the Ready state.
                        if (rideState.state == RecordState.AutoPause) {
                            boolean paused = rideState.paused;
                            boolean started = rideState.started;
                            if (paused) {
                                if (started) {
                                    mainActivity.serviceConnector.runWhenBound(new ServiceCallback(false, 0));
                                } else {
                                    mainActivity.serviceConnector.runWhenBound(new CodedAction(22));
                                }
                            } else {
                                Intent stopIntent = new Intent("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
                                stopIntent.putExtra("result", "OK");
                                stopIntent.putExtra("caller", "CC");
                                AndroidCompatHelper.getLocalBroadcaster(mainActivity).sendBroadcast(stopIntent);
                            }
                        }
                        ServiceBinding serviceBinding = mainActivity.serviceConnector;
                        SensorStore sensorStore = mainActivity.loggerHelper;
                        // The computer's address, file count and type code are recorded in
                        // RideState. label is reset to null so that the next
                        // ACTION_CC_SOFTWARE_REVISION fills it in for this connection.
                        rideState.connectedAddress = stringExtra3;
                        rideState.count = intExtra3;
                        rideState.typeCode = intExtra4;
                        rideState.label = null;
                        // With the dialog flag, the sensor lists and service handles go to a
                        // ConnectedReceiver, which is registered for the dialog's result before
                        // the dialog is shown. No ACTION_CC_CONNECTED is sent from this path.
                        if (booleanExtra) {
                            LocalReceiverManager localBroadcaster = new LocalReceiverManager(mainActivity, "Activity");
                            localBroadcaster.register("ACTION_SIMPLE_DIALOG_RESULT", new ConnectedReceiver(parcelableArrayListExtra4, parcelableArrayListExtra2, serviceBinding, sensorStore, intExtra2, parcelableArrayListExtra3, mainActivity, localBroadcaster));
                            localBroadcaster.registerWithSystem();
                            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(mainActivity.getString(R.string.mes_ccsettings_alert, mainActivity.getString(R.string.app_name)), mainActivity.getString(R.string.dialog_cc), mainActivity.getString(R.string.app_name));
                            // The dialog cannot be dismissed by back or by a touch outside it, so
                            // the flow continues only through one of its buttons.
                            dialog.setCancelable(false);
                            androidx.media.a_2.Q(dialog, mainActivity.getFragmentManagerDelegate(), StringResolver.resolve(mainActivity, StringResolver.DEFAULT_KEY));
                        } else {
                            // Without the dialog, sensors known only to the computer are copied
                            // into a fresh list and uploaded together with an empty second list;
                            // if there are none, nothing is uploaded. ACTION_CC_CONNECTED follows
                            // in every case, and kinds 17, 21 and 22 of this receiver handle it.
                            parcelableArrayListExtra4.size();
                            if (parcelableArrayListExtra4.size() > 0) {
                                ArrayList arrayList = new ArrayList();
                                ArrayList arrayList2 = new ArrayList();
                                for (Sensor sensor : (ArrayList<Sensor>) parcelableArrayListExtra4) {
                                    arrayList.add(sensor);
                                }
                                SensorUploader.uploadSensors(serviceBinding, sensorStore, arrayList, arrayList2);
                            }
                            Intent intent3 = new Intent("ACTION_CC_CONNECTED");
                            AndroidCompatHelper.getLocalBroadcaster(mainActivity).sendBroadcast(intent3);
                        }
                    }
                    return;
                }
                // Stores the switch that hasSwitch(32) reports, for a DeviceSettings built from
                // the address, into the auto_pause preference. It then runs a TypedHandler with
                // the type code once the service is bound. A null address skips all of it.
                if (action.equals("ACTION_CC_SYNCHRONIZED_SETTINGS")) {
                    String stringExtra4 = intent.getStringExtra("address");
                    int intExtra5 = intent.getIntExtra("CEDSCharacteristics", 0);
                    MainActivity activity = MainActivity.instance;
                    if (stringExtra4 != null) {
                        DeviceSettings deviceSettings = new DeviceSettings(stringExtra4, 2);
                        ServiceBinding serviceBinding = mainActivity.serviceConnector;
                        SettingsStore settingsStore = SettingsStore.INSTANCE;
                        boolean autoPause = deviceSettings.hasSwitch(32);
                        SharedPreferences.Editor edit = settingsStore.prefs.edit();
                        edit.putBoolean("auto_pause", autoPause);
                        // commit writes synchronously, so the preference is stored before the
                        // handler is queued.
                        edit.commit();
                        serviceBinding.runWhenBound(new app.util.TypedHandler(intExtra5, deviceSettings, mainActivity, 1));
                    }
                    return;
                }
                // Records the device name, then acts only while the activity is started, the ride
                // is Ready and auto pause is off. For a known type code, it listens for the
                // firmware list and asks the service for it. Otherwise, with bit 4 set and an
                // updatable revision, it shows the firmware update dialog directly.
                if (action.equals("ACTION_CC_OVERWROTE_SETTINGS")) {
                    String stringExtra5 = intent.getStringExtra("address");
                    int intExtra6 = intent.getIntExtra("CEDSCharacteristics", 0);
                    MainActivity activity = MainActivity.instance;
                    if (stringExtra5 != null) {
                        RideState rideState = RideState.INSTANCE;
                        String str = rideState.label;
                        rideState.deviceName = stringExtra5;
                        boolean z = rideState.state == RecordState.Ready;
                        boolean autoPauseEnabled = rideState.autoPauseEnabled;
                        // Computed from the type code and the label kept from the last software
                        // revision broadcast, before the gate below is checked.
                        boolean isFirmwareUpdatable = PageTransitions.isFirmwareUpdatable(intExtra6, str);
                        if (!mainActivity.stateFlag && z && !autoPauseEnabled) {
                            if (TypeFlags.isKnownType(intExtra6)) {
                                MainActivity.updateFeatureFlags(stringExtra5, str);
                                LocalReceiverManager localBroadcaster2 = new LocalReceiverManager(mainActivity, "Activity");
                                // The FirmwareNoticeReceiver is registered before the
                                // AccountListAction is queued, so the firmware list packet has a
                                // handler in place.
                                localBroadcaster2.register("ACTION_PACKET_FIRMWARE_LIST", new FirmwareNoticeReceiver(mainActivity, localBroadcaster2, intExtra6, stringExtra5));
                                localBroadcaster2.registerWithSystem();
                                mainActivity.serviceConnector.runWhenBound(new AccountListAction(intExtra6, 0));
                            } else if ((intExtra6 & 4) != 0 && isFirmwareUpdatable) {
                                PageTransitions.showFirmwareUpdateDialog(mainActivity, mainActivity.getFragmentManagerDelegate(), stringExtra5, intExtra6);
                            }
                        }
                    }
                    return;
                }
                // The activity's TrackState is shared by the software revision, FIT summary and
                // heart beat branches. Its width and height hold the computer's used and free trip
                // storage, and the heart beat reads them to decide on a firmware update dialog.
                TrackState trackState = mainActivity.trackState;
                // A new revision clears the stored storage sizes, so the heart beat cannot act on
                // sizes reported before this revision.
                if (action.equals("ACTION_CC_SOFTWARE_REVISION")) {
                    String stringExtra6 = intent.getStringExtra("address");
                    String stringExtra7 = intent.getStringExtra("revision");
                    MainActivity activity = MainActivity.instance;
                    RideState rideState2 = RideState.INSTANCE;
                    // The revision becomes RideState.label, which the settings-overwrite branch
                    // later passes to isFirmwareUpdatable.
                    rideState2.label = stringExtra7;
                    MainActivity.updateFeatureFlags(stringExtra6, stringExtra7);
                    trackState.width = 0;
                    trackState.height = 0;
                    boolean z2 = rideState2.state == RecordState.Ready;
                    boolean autoPauseEnabled2 = rideState2.autoPauseEnabled;
                    if (!mainActivity.stateFlag && z2 && !autoPauseEnabled2) {
                        PageTransitions.isFirmwareUpdatable(rideState2.typeCode, stringExtra7);
                    }
                    return;
                }
                // Only a successful read (status 0) that has an address and a non-empty value is
                // handled.
                if (action.equals("ACTION_PACKET_DI2_SWITCH_INFORMATION")) {
                    int intExtra7 = intent.getIntExtra("status", -1);
                    String stringExtra8 = intent.getStringExtra("address");
                    if (intExtra7 != 0 || stringExtra8 == null) return;
                    byte[] byteArrayExtra = intent.getByteArrayExtra("value");
                    if (byteArrayExtra == null || byteArrayExtra.length == 0) return;
                    SensorStore2 sensorStore2 = SensorStore2.INSTANCE;
                    // The previous value is read before the new one is written, so the comparison
                    // below runs against what was stored last time.
                    byte[] di2SwitchInformation = sensorStore2.getDi2SwitchInformation(stringExtra8);
                    // The new value is saved only for an address that already has an entry in the
                    // sensor preferences.
                    if (sensorStore2.prefs.getString(stringExtra8, null) != null) {
                        SharedPreferences.Editor edit = sensorStore2.prefs.edit();
                        AndroidCompatHelper.putBytesPref(edit, stringExtra8.concat("-Di2SwitchInformation"), byteArrayExtra);
                        edit.commit();
                    }
                    // With no previous value, nothing is reset. With a previous value of the same
                    // length, a match on every byte also returns. For example, old {1, 2} and new
                    // {1, 3} differ at index 1 and go on to the reset. A change in length skips
                    // the comparison and also goes on to the reset.
                    if (di2SwitchInformation == null) return;
                    if (di2SwitchInformation.length == byteArrayExtra.length) {
                        int i3 = 0;
                        while (true) {
                            // Unchanged switch information needs no reset.
                            if (i3 >= byteArrayExtra.length) {
                                return;
                            }
                            if (di2SwitchInformation[i3] != byteArrayExtra[i3]) {
                                break;
                            }
                            i3++;
                        }
                    }
                    ActionHost actionHost = mainActivity.actionHost;
                    SensorStore2 sensorStore22 = SensorStore2.INSTANCE;
                    SensorBlock di2Setting = sensorStore22.loadDi2Setting(stringExtra8);
                    // Every stored switch triple for the device is zeroed and saved. The store is
                    // then refreshed, and its sensor lists are sent to the device and synced
                    // through the activity's action host.
                    for (int i4 = 0; i4 < di2Setting.triples.length; i4++) {
                        ByteTriple byteTriple = di2Setting.triples[i4];
                        byteTriple.tripleByteA = 0;
                        byteTriple.tripleByteB = 0;
                        byteTriple.tripleByteC = 0;
                    }
                    sensorStore22.saveDi2Setting(stringExtra8, di2Setting);
                    SensorStore2 sensorStore23 = SensorStore2.INSTANCE;
                    sensorStore23.refresh();
                    SettingSender settingSender = SettingSender.instance;
                    ArrayList accessorySensors = sensorStore23.accessorySensors;
                    ArrayList sensorSets = sensorStore23.sensorSets;
                    settingSender.dispatcher.runWhenBound(new ListSyncTask(accessorySensors, sensorSets, 0));
                    actionHost.syncSensors(accessorySensors, new CodedAction(24));
                    // The dialog result is routed to an ActionDispatcher for this address. It is
                    // registered before the non-cancelable dialog, which offers settings or later,
                    // is shown.
                    LocalReceiverManager localBroadcaster3 = new LocalReceiverManager(mainActivity, "Activity");
                    localBroadcaster3.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionDispatcher(mainActivity, stringExtra8, localBroadcaster3, 3, false));
                    localBroadcaster3.registerWithSystem();
                    SimpleDialogFragment newInstance = SimpleDialogFragment.newInstance(mainActivity.getString(R.string.mes_di2_switch_changed), mainActivity.getString(R.string.dialog_setting), mainActivity.getString(R.string.dialog_later));
                    newInstance.setCancelable(false);
                    newInstance.showNowIn(mainActivity, mainActivity.getFragmentManagerDelegate());
                    return;
                }
                // For the cycle computer only, the stored CEDS characteristics are updated when
                // they differ and the device is already known. The connection's address and code
                // then become the selected ones in RideState.
                if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    if ("CC".equals(intent.getStringExtra("sensor"))) {
                        String stringExtra10 = intent.getStringExtra("address");
                        int intExtra8 = intent.getIntExtra("CEDSCharacteristics", 0);
                        MainActivity activity = MainActivity.instance;
                        SensorStore2 sensorStore24 = SensorStore2.INSTANCE;
                        // Preferences are keyed by address, and the characteristics sit under the
                        // address plus "-CEDSCharacteristics". They are rewritten only when the
                        // value has changed, which avoids a commit on every connect.
                        if (sensorStore24.getCedsCharacteristics(stringExtra10) != intExtra8 && sensorStore24.prefs.getString(stringExtra10, null) != null) {
                            SharedPreferences.Editor edit2 = sensorStore24.prefs.edit();
                            edit2.putInt(stringExtra10 + "-CEDSCharacteristics", intExtra8);
                            edit2.commit();
                        }
                        RideState rideState3 = RideState.INSTANCE;
                        rideState3.selectedAddress = stringExtra10;
                        rideState3.pairCode = intExtra8;
                    }
                    return;
                }
                // For the cycle computer, the selected device fields are always cleared. The
                // connection fields are cleared only when the disconnected address is the one
                // recorded by the settings broadcast. That same match decides whether
                // ACTION_CC_DISCONNECTED is sent.
                if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    String stringExtra11 = intent.getStringExtra("address");
                    if ("CC".equals(intent.getStringExtra("sensor"))) {
                        MainActivity activity = MainActivity.instance;
                        RideState rideState4 = RideState.INSTANCE;
                        rideState4.selectedAddress = null;
                        rideState4.pairCode = 0;
                        rideState4.deviceName = null;
                        String pendingAddress = rideState4.connectedAddress;
                        if (stringExtra11.equals(pendingAddress)) {
                            rideState4.connectedAddress = null;
                            rideState4.count = 0;
                            rideState4.typeCode = 0;
                            rideState4.label = null;
                            // pendingAddress keeps the address read before the fields were
                            // cleared. If bit 0x20 of its stored switches is set,
                            // ServiceCallback(true, 0) runs once the service is bound.
                            if ((SensorStore2.INSTANCE.getSwitches(pendingAddress) & 0x20) != 0) {
                                mainActivity.serviceConnector.runWhenBound(new ServiceCallback(true, 0));
                            }
                            Intent intent4 = new Intent("ACTION_CC_DISCONNECTED");
                            AndroidCompatHelper.getLocalBroadcaster(mainActivity).sendBroadcast(intent4);
                        }
                    }
                    return;
                }
                if (action.equals("ACTION_REGISTRATION_COMPLETED")) {
                    return;
                }
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON. It is added when flag is
                // true and cleared otherwise, which includes a missing flag extra.
                if (action.equals("ACTION_KEEP_SCREEN")) {
                    boolean booleanExtra2 = intent.getBooleanExtra("flag", false);
                    MainActivity activity = MainActivity.instance;
                    if (booleanExtra2) {
                        mainActivity.getWindow().addFlags(128);
                    } else {
                        mainActivity.getWindow().clearFlags(128);
                    }
                    return;
                }
                // This branch only finishes the activity; nothing here starts it again.
                if (action.equals("ACTION_RESTART_ACTIVITY")) {
                    mainActivity.finish();
                    return;
                }
                // These actions are consumed here and have no effect.
                if (action.equals("ACTION_EVENT_MESSAGE") || action.equals("ACTION_RIDE_LOG_MESSAGE_RAW") || action.equals("ACTION_EVENT_CLEAR")) {
                    return;
                }
                // A visibility of 0 (View.VISIBLE) adds a waiting overlay once. A visibility of 4
                // (View.INVISIBLE) removes it. Any other value changes nothing.
                if (action.equals("ACTION_CHANGE_WAITING_VIEW_VISIBILITY")) {
                    int intExtra9 = intent.getIntExtra("visibility", 0);
                    int intExtra10 = intent.getIntExtra("functionHeight", 0);
                    if (intExtra9 == 0) {
                        if (mainActivity.chartView == null) {
                            mainActivity.functionView.getType();
                            // The operation spacer takes configTemp only while the operation panel
                            // is visible (0), and 0 otherwise. The function spacer uses
                            // functionHeight from the intent. The overlay therefore leaves room
                            // only for the panels that are shown.
                            int operationHeight = mainActivity.operationPanel.getVisibility() == 0 ? mainActivity.configTemp : 0;
                            ChartView chartView = new ChartView(mainActivity);
                            chartView.setOrientation(1);
                            chartView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                            View.inflate(mainActivity, R.layout.waiting, chartView);
                            Space space = (Space) chartView.findViewById(R.id.space_function);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) space.getLayoutParams();
                            layoutParams.height = intExtra10;
                            space.setLayoutParams(layoutParams);
                            Space space2 = (Space) chartView.findViewById(R.id.space_operation);
                            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) space2.getLayoutParams();
                            layoutParams2.height = operationHeight;
                            space2.setLayoutParams(layoutParams2);
                            // Keeping the overlay in chartView makes a repeated VISIBLE request a
                            // no-op and lets a later INVISIBLE request find the overlay to remove
                            // it.
                            mainActivity.chartView = chartView;
                            mainActivity.slidePanel.addView(chartView);
                        }
                    } else if (intExtra9 == 4) {
                        ChartView chartView = mainActivity.chartView;
                        if (chartView != null) {
                            mainActivity.slidePanel.removeView(chartView);
                            mainActivity.chartView = null;
                        }
                    } else {
                        MainActivity activity = MainActivity.instance;
                    }
                    return;
                }
                // The "xml" extra is passed as it stands to AppPreferences.setStravaRefreshToken.
                if (action.equals("ACTION_PACKET_XML")) {
                    intent.getStringExtra("xml");
                    AppPreferences.INSTANCE.setStravaRefreshToken(intent.getStringExtra("xml"));
                    return;
                }
                // totalTripDataSize and freeSpaceSize go into width and height, and a missing
                // extra counts as 0. A freeSpaceSize of 0 later marks the update as strict.
                if (action.equals("ACTION_PACKET_FIT_SUMMARY")) {
                    int intExtra11 = intent.getIntExtra("totalTripDataSize", 0);
                    int intExtra12 = intent.getIntExtra("freeSpaceSize", 0);
                    trackState.width = intExtra11;
                    trackState.height = intExtra12;
                    return;
                }
                // Decides whether a pending firmware update check is ready. Nothing happens while
                // startTime is 0. Within 10,000 ms of startTime, it proceeds only when the check
                // is complete and a free size above 0 has arrived; after that, completeness alone
                // is enough. For example, a complete check with no FIT summary waits at 4 s, then
                // proceeds at 11 s with strict set to true.
                if (action.equals("ACTION_ACTIVITY_HEART_BEAT")) {
                    boolean z4 = false;
                    if (trackState.startTime != 0L) {
                        if (SystemClock.elapsedRealtime() - trackState.startTime > 10000L) {
                            z4 = trackState.isComplete();
                        } else if (trackState.isComplete() && trackState.height > 0) {
                            z4 = true;
                        }
                    }
                    if (z4) {
                        boolean isComplete = trackState.isComplete();
                        RemoteCall remoteCall2 = trackState.max;
                        RemoteCall remoteCall = trackState.min;
                        Intent intent5 = null;
                        if (isComplete) {
                            // The extras carry the address from the track state, with URL and
                            // version pairs taken from min as ap and from max as nr.
                            intent5 = new Intent("ACTION_CHANGE_TO_CC_FIRMWARE_GPS200");
                            intent5.putExtra("address", trackState.label);
                            intent5.putExtra("apUrl", remoteCall.name);
                            intent5.putExtra("apVersion", remoteCall.value);
                            intent5.putExtra("nrUrl", remoteCall2.name);
                            intent5.putExtra("nrVersion", remoteCall2.value);
                            intent5.putExtra("strict", trackState.height == 0);
                        }
                        // For types where isBit40Set holds, storage use is checked first as used *
                        // 100 / (used + free). With 900 used and 100 free that gives 90, so the
                        // storage warning is shown instead of the update dialog. With 800 used and
                        // 200 free it gives 80, and the gps200 update dialog is shown. Other types
                        // go straight to the gps100 dialog.
                        if (TypeFlags.isBit40Set(trackState.index)) {
                            int i5 = trackState.width;
                            int i6 = trackState.height + i5;
                            // Warn when the computer's storage is at least 90% used.
                            if (i6 > 0 && (i5 * 100) / i6 >= 90) {
                                SimpleDialogFragment newInstance2 = SimpleDialogFragment.newInstance(mainActivity.getString(R.string.mes_firmware_update_available0) + "\n" + mainActivity.getString(R.string.mes_firmware_update_error3), mainActivity.getString(R.string.dialog_ok), null);
                                newInstance2.setCancelable(false);
                                newInstance2.showNowIn(mainActivity, mainActivity.getFragmentManagerDelegate());
                            } else if (intent5 != null) {
                                mainActivity.showFirmwareUpdateDialog(intent5, MainActivity.FirmwareModel.gps200);
                            }
                        } else if (intent5 != null) {
                            mainActivity.showFirmwareUpdateDialog(intent5, MainActivity.FirmwareModel.gps100);
                        }
                        // All request state is cleared after any outcome. The dialog is therefore
                        // offered once per check, and the next heart beat finds startTime at 0 and
                        // stops.
                        trackState.startTime = 0L;
                        trackState.label = null;
                        remoteCall.name = null;
                        remoteCall.value = null;
                        remoteCall2.name = null;
                        remoteCall2.value = null;
                        trackState.width = 0;
                        trackState.height = 0;
                    }
                }
                return;
            }
            // Bluetooth adapter state branch: 10 and 12 are BluetoothAdapter.STATE_OFF and
            // STATE_ON. The helper's secondary holds the adapter, and tertiary holds a
            // CallbackAdapter whose scanner needs restoring.
            case 1: {
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    // getExtras is read directly. A missing state extra reads as 0, which matches
                    // neither branch and is forwarded as 0.
                    int i7 = intent.getExtras().getInt("android.bluetooth.adapter.extra.STATE");
                    MultiRoleHelper multiRoleHelper = (MultiRoleHelper) this.target;
                    // When the adapter turns off while a callback adapter is attached, the adapter
                    // is enabled again and the state forwarded below is reported as 12. tertiary
                    // stays set, so the later STATE_ON can reset the scanner.
                    if (i7 == 10) {
                        Object primary = multiRoleHelper.primary;
                        BluetoothAdapter bluetoothAdapter = (BluetoothAdapter) multiRoleHelper.secondary;
                        if (bluetoothAdapter != null && multiRoleHelper.tertiary != null) {
                            bluetoothAdapter.enable();
                            i7 = 12;
                        }
                    } else if (i7 == 12) {
                        Object primary = multiRoleHelper.primary;
                        CallbackAdapter callbackAdapter = (CallbackAdapter) multiRoleHelper.tertiary;
                        if (callbackAdapter != null) {
                            GattManager scanner = callbackAdapter.manager;
                            // Cached slot addresses are cleared under the slots lock, so a scan
                            // callback cannot fill a slot while it is being reset.
                            synchronized (scanner.sensorSlots) {
                                int index = 0;
                                while (true) {
                                    SensorSlot[] slots = scanner.sensorSlots;
                                    if (index >= slots.length) {
                                        break;
                                    }
                                    slots[index].address = null;
                                    index++;
                                }
                            }
                            if (scanner.scanning) {
                                scanner.leScanner.startScan(scanner.scanFilters, scanner.scanSettings, scanner.scanCallback);
                            }
                            scanner.released = false;
                            multiRoleHelper.tertiary = null;
                        }
                    }
                    // The state, possibly rewritten from 10 to 12 above, is forwarded locally as
                    // ACTION_BLUETOOTH_STATE_CHANGED. Other states pass through unchanged.
                    Intent createIntentWithExtra = Utils.createIntentWithExtra(i7, "ACTION_BLUETOOTH_STATE_CHANGED", "android.bluetooth.adapter.extra.STATE");
                    AndroidCompatHelper.getLocalBroadcaster((LoggerService) multiRoleHelper.primary).sendBroadcast(createIntentWithExtra);
                }
                return;
            }
            // Keeps the SensorStore's list of connected addresses. A connect adds an address only
            // if it is absent, so duplicates never enter. A disconnect removes the address's first
            // occurrence. Both lock the list itself.
            case 2: {
                String action2 = intent.getAction();
                if (action2.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    String stringExtra14 = intent.getStringExtra("address");
                    ArrayList arrayList3 = ((SensorStore) this.target).devices;
                    synchronized (arrayList3) {
                        if (((SensorStore) this.target).devices.indexOf(stringExtra14) < 0) {
                            ((SensorStore) this.target).devices.add(stringExtra14);
                        }
                    }
                } else if (action2.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    String stringExtra15 = intent.getStringExtra("address");
                    ArrayList arrayList4 = ((SensorStore) this.target).devices;
                    synchronized (arrayList4) {
                        ((SensorStore) this.target).devices.remove(stringExtra15);
                    }
                }
                // A service-changed broadcast replaces the stored set of service-changed devices
                // with the given addresses, and duplicates collapse in the set. It then returns
                // without sending the device-changed broadcast.
                if (action2.equals("ACTION_BLUETOOTH_SERVICE_CHANGED")) {
                    List stringArrayListExtra = intent.getStringArrayListExtra("addresses");
                    SensorStore2 sensorStore25 = SensorStore2.INSTANCE;
                    sensorStore25.getClass();
                    HashSet<String> hashSet = new HashSet<>();
                    // The addresses extra replaces the stored set rather than merging with it, so
                    // a device absent from this broadcast drops out.
                    for (String address : (List<String>) stringArrayListExtra) {
                        hashSet.add(address);
                    }
                    SharedPreferences.Editor edit3 = sensorStore25.prefs.edit();
                    edit3.putStringSet("service_changed_devices", hashSet);
                    edit3.commit();
                    return;
                }
                // Every other action that reaches this receiver, whether connect, disconnect or
                // unmatched, is followed by ACTION_BLUETOOTH_SMART_DEVICE_CHANGED. Kinds 17 and 21
                // use that broadcast to refresh their device lists.
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(new Intent("ACTION_BLUETOOTH_SMART_DEVICE_CHANGED"));
                return;
            }
            // Wraps each message packet's type and text into a LogMessage and queues it on the
            // target.
            case 3: {
                if (intent.getAction().equals("ACTION_PACKET_MESSAGE")) {
                    LogMessage logMessage = new LogMessage();
                    // A missing type reads as 0 and a missing text as null.
                    logMessage.type = intent.getIntExtra("type", 0);
                    logMessage.text = intent.getStringExtra("text");
                    ((MessageQueue) this.target).enqueue(logMessage);
                }
                return;
            }
            // Refreshes the controller on any action the receiver was registered for.
            case 4: {
                ((BaseController) this.target).refresh();
                return;
            }
            // Mirrors the logger service's recording results and ride packets into RideState. Each
            // result applies only when its result extra is OK. Laps, gears and position change
            // only while the lock of that same list or array is held.
            case 5: {
                String action3 = intent.getAction();
                if (action3.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        ((RideState) this.target).state = RecordState.Run;
                        // A fake start keeps the existing laps and gears, while a real start
                        // clears both.
                        if (!intent.getBooleanExtra("fake", false)) {
                            synchronized (((RideState) this.target).laps) {
                                ((RideState) this.target).laps.clear();
                            }
                            synchronized (((RideState) this.target).gears) {
                                ((RideState) this.target).gears.clear();
                            }
                        }
                    }
                    return;
                } else if (action3.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        // auto selects AutoPause over Pause. The two flags stored with it are what
                        // the CC settings branch of kind 0 reads when the ride is auto-paused.
                        boolean booleanExtra4 = intent.getBooleanExtra("auto", false);
                        ((RideState) this.target).paused = intent.getBooleanExtra("recording", false);
                        ((RideState) this.target).started = intent.getBooleanExtra("pause", false);
                        ((RideState) this.target).state = booleanExtra4 ? RecordState.AutoPause : RecordState.Pause;
                    }
                    return;
                } else if (action3.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        ((RideState) this.target).state = RecordState.Run;
                    }
                    return;
                } else if (action3.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
                    // Stop clears the laps and then the gears, each under its own lock, before the
                    // state becomes Ready.
                    if (intent.getStringExtra("result").equals("OK")) {
                        synchronized (((RideState) this.target).laps) {
                            ((RideState) this.target).laps.clear();
                        }
                        synchronized (((RideState) this.target).gears) {
                            ((RideState) this.target).gears.clear();
                        }
                        ((RideState) this.target).state = RecordState.Ready;
                    }
                    return;
                } else if (action3.equals("ACTION_PACKET_LAP")) {
                    // A single lap is added through RideState.addLap.
                    Lap lap = (Lap) intent.getParcelableExtra("lap");
                    RideState.addLap((RideState) this.target, lap);
                    Context context2 = ((RideState) this.target).context;
                    int i8 = lap.startIndex;
                    return;
                } else if (action3.equals("ACTION_PACKET_LAPS_RESUME")) {
                    // A resumed list replaces the laps wholesale, the lap paces are cleared and
                    // the new list is broadcast. All of this happens under the laps lock, so a
                    // single lap cannot be added partway through.
                    ArrayList parcelableArrayListExtra5 = intent.getParcelableArrayListExtra("laps");
                    synchronized (((RideState) this.target).laps) {
                        ((RideState) this.target).laps.clear();
                        ((RideState) this.target).laps.addAll(parcelableArrayListExtra5);
                        ((RideState) this.target).clearLapPaces();
                        ((RideState) this.target).broadcastLaps();
                    }
                    return;
                } else if (action3.equals("ACTION_PACKET_GEAR")) {
                    Gear gear = (Gear) intent.getParcelableExtra("gear");
                    RideState.addGear((RideState) this.target, gear);
                    Context context3 = ((RideState) this.target).context;
                    byte b2 = gear.gearIndex;
                    return;
                } else if (action3.equals("ACTION_PACKET_GEARS_RESUME")) {
                    // Gears are replaced and broadcast the same way, under the gears lock.
                    ArrayList parcelableArrayListExtra6 = intent.getParcelableArrayListExtra("gears");
                    synchronized (((RideState) this.target).gears) {
                        ((RideState) this.target).gears.clear();
                        ((RideState) this.target).gears.addAll(parcelableArrayListExtra6);
                        ((RideState) this.target).broadcastGears();
                    }
                    return;
                } else if (action3.equals("ACTION_PACKET_LOCATION")) {
                    // The position array holds latitude, longitude and altitude in that order,
                    // with NaN when the fix has no altitude. It is written under its own lock, so
                    // readers see the three values from one fix.
                    Location location = (Location) intent.getParcelableExtra("location");
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    double altitude = location.hasAltitude() ? location.getAltitude() : Double.NaN;
                    RideState rideState;
                    synchronized (((RideState) this.target).position) {
                        rideState = (RideState) this.target;
                        double[] position = rideState.position;
                        position[0] = latitude;
                        position[1] = longitude;
                        position[2] = altitude;
                    }
                    // The last location is also kept as strings in preferences. apply writes
                    // asynchronously, and an absent altitude is stored as "NaN".
                    SharedPreferences.Editor edit4 = rideState.preferences.edit();
                    edit4.putString("last_location_latitude", String.valueOf(latitude));
                    edit4.putString("last_location_longitude", String.valueOf(longitude));
                    edit4.putString("last_location_altitude", String.valueOf(altitude));
                    edit4.apply();
                    return;
                } else if (action3.equals("ACTION_CC_BATTERY_LEVEL")) {
                    // Only a level read with status 0 is kept. That level becomes the current
                    // level and is also appended to pendingItems.
                    int intExtra13 = intent.getIntExtra("status", -1);
                    int intExtra14 = intent.getIntExtra("level", -1);
                    if (intExtra13 == 0) {
                        RideState rideState = (RideState) this.target;
                        rideState.level = intExtra14;
                        rideState.pendingItems.add(Integer.valueOf(intExtra14));
                    }
                    return;
                } else if (action3.equals("ACTION_CC_CCCS_RESPONSE_STATUS")) {
                    ((RideState) this.target).responseCode = (byte) intent.getIntExtra("response", 0);
                    ((RideState) this.target).mode = (byte) intent.getIntExtra("status", 0);
                    ((RideState) this.target).flags = (byte) intent.getIntExtra("flagSet", 0);
                    return;
                } else if (action3.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    ((RideState) this.target).connectingServices = intent.getIntExtra("connectingServices", 0);
                    return;
                } else if (action3.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    ((RideState) this.target).connectingServices = intent.getIntExtra("connectingServices", 0);
                    return;
                } else {
                    return;
                }
            }
            case 6: {
                if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                    ((ActivityHolder) this.target).getClass();
                    throw null;
                }
                return;
            }
            // Keeps the computer session alive and in step. busy is true when the sync connection
            // is in the MCU state, the session state is above 0, or a request is pending. Bit 8 of
            // the last reported flag set shows what the computer last acknowledged.
            case 7: {
                String action4 = intent.getAction();
                DeviceSession session = (DeviceSession) this.target;
                if (action4.equals("ACTION_ACTIVITY_HEART_BEAT")) {
                    long j2 = session.lastTime;
                    if (session.address != null) {
                        CdtsTripSync cdtsTripSync = session.connection;
                        boolean z5 = (cdtsTripSync != null && cdtsTripSync.state == SyncState.MCU) || session.state > 0 || session.pending;
                        boolean z6 = (session.commandCode & 8) != 0;
                        // A command is sent when the last status is more than 1,100 ms old or when
                        // the busy state differs from bit 8. For example, busy with flags 0x00
                        // sends at once, while idle with flags 0x00 sends only after 1.1 s without
                        // a status.
                        if (SystemClock.elapsedRealtime() - session.lastTime > 1100L || z5 != z6) {
                            session.sendCommand(z5);
                        }
                    }
                    // The battery level is read only when there is no sync connection or when it
                    // is Ready or Done. The first heart beat starts the clock. After that, a read
                    // happens whenever more than 60,000 ms have passed, and the clock restarts.
                    if (session.address != null) {
                        CdtsTripSync cdtsTripSync2 = session.connection;
                        if (cdtsTripSync2 != null) {
                            SyncState syncState = cdtsTripSync2.state;
                            if (syncState != SyncState.Ready && syncState != SyncState.Done) {
                                return;
                            }
                        }
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (session.timeout == 0L) {
                            session.timeout = elapsedRealtime;
                        }
                        // Re-read the battery level at most once a minute.
                        if (elapsedRealtime - session.timeout > 60000L) {
                            session.timeout = elapsedRealtime;
                            session.bleManager.readCharacteristic(session.address, BatteryServiceUuids.batteryLevel);
                        }
                    }
                } else if (action4.equals("ACTION_CC_CCCS_RESPONSE_STATUS")) {
                    intent.getIntExtra("response", 0);
                    session.getClass();
                    session.lastCommand = (byte) intent.getIntExtra("status", 0);
                    session.commandCode = (byte) intent.getIntExtra("flagSet", 0);
                    session.lastTime = intent.getLongExtra("time", 0L);
                    CdtsTripSync connection = session.connection;
                    if (connection != null) {
                        byte b3 = session.commandCode;
                        connection.sequenceFlag.set((b3 & 4) != 0 || (b3 & 2) == 0);
                    }
                }
                return;
            }
            // Controls a running upload. Cancel sets a flag on the service, and latch messages
            // open and release a one-shot CountDownLatch.
            case 8: {
                String action5 = intent.getAction();
                if (action5.equals("ACTION_UPLOADER_SERVICE_CANCEL")) {
                    ((UploaderService) this.target).cancelled = true;
                    return;
                }
                if (action5.equals("ACTION_UPLOADER_SERVICE_LATCH")) {
                    // Under the service's monitor, mode 0 creates a latch only when none is held,
                    // and mode 1 counts down the held one. A counted-down latch is not cleared
                    // here, so a later mode 0 keeps it and an await on it returns at once. Other
                    // modes, including the -1 default, do nothing.
                    int intExtra16 = intent.getIntExtra("mode", -1);
                    int[] iArr = UploaderService.acceptedCodes;
                    synchronized (((UploaderService) this.target)) {
                        if (intExtra16 == 0) {
                            if (((UploaderService) this.target).pendingLatch == null) {
                                ((UploaderService) this.target).pendingLatch = new CountDownLatch(1);
                            }
                        } else if (intExtra16 == 1 && ((UploaderService) this.target).pendingLatch != null) {
                            ((UploaderService) this.target).pendingLatch.countDown();
                        }
                    }
                    return;
                }
                return;
            }
            // Waits for connectivity, using a Context target set after construction. It reads
            // ConnectivityManager.getActiveNetworkInfo. A null manager, a null network or a
            // network that is not connected leaves it waiting for the next broadcast.
            case 9: {
                Context syncContext = (Context) this.target;
                if (syncContext != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) syncContext.getSystemService("connectivity");
                    NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
                    // The work runs only once an active, connected network is reported: the token
                    // sync is asked for again through the library's public API.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        FirebaseInstanceId.getInstance().getToken();
                        // Unregisters itself from the target context and drops the reference, so
                        // the token request happens once. The context must be the one the receiver
                        // was registered with.
                        syncContext.unregisterReceiver(this);
                        this.target = null;
                    }
                }
                return;
            }
            // Target is a LocalReceiverManager. Ordinary actions go to the first registration
            // whose group equals the action, and later matches are skipped. The unregister action
            // tears the manager down when its group matches.
            case 10: {
                String action6 = intent.getAction();
                LocalReceiverManager manager = (LocalReceiverManager) this.target;
                if (!"ACTION_LOCAL_BROADCAST_RECEIVER_UNREGISTER".equals(action6)) {
                    // A dialog's -1 is not taken by a manager registered after that dialog was
                    // shown: the one of the dialog that replaced it (SimpleDialogFragment.shown).
                    if (intent.getIntExtra("shown", Integer.MAX_VALUE) <= manager.dialogsShown) return;
                    // An intent without a shown extra gets Integer.MAX_VALUE, which passes the
                    // check above unless dialogsShown is itself Integer.MAX_VALUE.
                    Iterator it3 = manager.registrations.iterator();
                    while (it3.hasNext()) {
                        ReceiverRegistration receiverRegistration = (ReceiverRegistration) it3.next();
                        // The group compared here is the action the registration was made for.
                        if (action6.equals(receiverRegistration.group)) {
                            receiverRegistration.receiver.onReceive(context, intent);
                            return;
                        }
                    }
                    return;
                }
                // The unregister broadcast names a group. Only the manager with that group reacts;
                // a null or different group is ignored.
                String stringExtra16 = intent.getStringExtra("group");
                if (stringExtra16 == null || !stringExtra16.equals(manager.group)) return;
                for (ReceiverRegistration receiverRegistration2 : (ArrayList<ReceiverRegistration>) manager.registrations) {
                    // The first registration under the destroy action receives the intent before
                    // unregisterFromSystem runs.
                    if ("ACTION_LOCAL_BROADCAST_RECEIVER_DESTROY".equals(receiverRegistration2.group)) {
                        receiverRegistration2.receiver.onReceive(context, intent);
                        break;
                    }
                }
                manager.unregisterFromSystem();
                return;
            }
            // Trip summary branch: a units change stores the mile-and-feet choice and redraws the
            // distance and speeds from the current trip.
            case 11: {
                String action7 = intent.getAction();
                TripSummaryView tripSummaryView = (TripSummaryView) this.target;
                if (action7.equals("ACTION_UNITS_CHANGED")) {
                    tripSummaryView.imperialUnits = intent.getBooleanExtra("mileAndFeet", false);
                    tripSummaryView.updateDistance(tripSummaryView.trip.mDistance);
                    TripV3 trip = tripSummaryView.trip;
                    tripSummaryView.updateSpeeds(trip.mSpeedMax, trip.mSpeedAvr);
                } else if (action7.equals("ACTION_PACKET_LAPS") && intent.getBooleanExtra("file", false)) {
                    // Only lap lists read from a file count. The top byte of mFlags is the trip
                    // type; for example, 0x05000000 >> 24 is 5. Summaries and types 5 and 6 get
                    // the lap text with its flag set to false, and every other trip gets it with
                    // true.
                    int lapCount = tripSummaryView.lapCount = intent.getParcelableArrayListExtra("laps").size();
                    TripV3 trip = tripSummaryView.trip;
                    int i9 = trip.mFlags >> 24;
                    tripSummaryView.updateLapText(lapCount, !(trip.mSummary || i9 == 5 || i9 == 6));
                }
                return;
            }
            // Removes the deleted names from the file list, then tells the adapter so the list
            // redraws without them. The adapter must be a BaseAdapter.
            case 12: {
                if (intent.getAction().equals("ACTION_FILES_DELETED")) {
                    String[] stringArrayExtra2 = intent.getStringArrayExtra("deletedFiles");
                    FileListView fileListView = (FileListView) this.target;
                    fileListView.removeEntries(stringArrayExtra2);
                    ((BaseAdapter) fileListView.getAdapter()).notifyDataSetChanged();
                }
                return;
            }
            // Reloads the flipper's data from the trip names held by TripFileStore.INSTANCE,
            // passing their full count.
            case 13: {
                if (intent.getAction().equals("ACTION_FILES_CHANGED")) {
                    ScreenFlipperView screenFlipperView = (ScreenFlipperView) this.target;
                    screenFlipperView.store.getClass();
                    String[] tripNames = TripFileStore.INSTANCE.tripNames;
                    screenFlipperView.eventHandler.setData(tripNames, tripNames.length, true);
                }
                return;
            }
            // Timeline list branch: a checkbox click sets one selection flag. A negative index or
            // an absent flags array is ignored.
            case 14: {
                String action8 = intent.getAction();
                if (action8.equals("ACTION_CHECKBOX_CLICKED")) {
                    int intExtra17 = intent.getIntExtra("index", -1);
                    if (intExtra17 >= 0 && ((TimelineListView) this.target).selectedFlags != null) {
                        boolean booleanExtra6 = intent.getBooleanExtra("checked", false);
                        ((TimelineListView) this.target).selectedFlags[intExtra17] = booleanExtra6;
                        int mode = TimelineListView.DEFAULT_VALUE;
                    }
                    return;
                } else if (action8.equals("ACTION_LISTITEM_LOADED")) {
                    // A loaded item updates every visible TripItemView whose first 15 characters
                    // equal the loaded file name. For example, an item named with 15 characters
                    // plus an extension matches on those 15.
                    String stringExtra17 = intent.getStringExtra("fileName");
                    TimelineListView timelineListView = (TimelineListView) this.target;
                    for (int i10 = 0; i10 < timelineListView.getChildCount(); i10++) {
                        View childAt = timelineListView.getChildAt(i10);
                        if (childAt instanceof TripItemView) {
                            TripItemView tripItemView = (TripItemView) childAt;
                            if (stringExtra17.equals(tripItemView.getFileName().substring(0, 15))) {
                                // The cache lookup returns the trip at index 0 and its bitmap at
                                // index 1. Without a cached trip, the view is left alone.
                                Object[] lookup = CacheStore.INSTANCE.lookup(stringExtra17);
                                Object cachedTrip = lookup[0];
                                if (cachedTrip != null) {
                                    TripV3 tripV3 = (TripV3) cachedTrip;
                                    Bitmap bitmap = (Bitmap) lookup[1];
                                    tripItemView.bindTrip(tripV3, timelineListView.compact);
                                    // The bits of mFlags from 8 upward pick the image. When they
                                    // are 0 or include 64, the cached bitmap is shown, or the
                                    // reload icon if there is no bitmap. Any other value shows the
                                    // reload icon. Summary trips get no image either way.
                                    int i11 = tripV3.mFlags >> 8;
                                    if (i11 == 0 || (i11 & 64) != 0) {
                                        if (!tripV3.mSummary) {
                                            if (bitmap != null) tripItemView.setBitmap(bitmap);
                                            else tripItemView.setImage(R.drawable.reload);
                                        }
                                    } else if (!tripV3.mSummary) {
                                        tripItemView.setImage(R.drawable.reload);
                                    }
                                }
                            }
                        }
                    }
                    return;
                } else if (action8.equals("ACTION_FILTER_CHANGED")) {
                    ViewMode viewMode = (ViewMode) AndroidCompatHelper.getSerializableExtraCompat(intent, "type", ViewMode.class);
                    synchronized ((TimelineListView) this.target) {
                        TimelineListView timelineListView = (TimelineListView) this.target;
                        timelineListView.displayCount = timelineListView.buildDisplayList(timelineListView.displayItems, timelineListView.entries, timelineListView.entryCount, viewMode);
                    }
                    ((TimelineListView) this.target).refresh();
                    return;
                } else if (action8.equals("ACTION_UNITS_CHANGED")) {
                    ((TimelineListView) this.target).compact = intent.getBooleanExtra("mileAndFeet", false);
                    ((TimelineListView) this.target).refresh();
                    return;
                } else if (action8.equals("ACTION_LISTITEM_UPDATE")) {
                    ((TimelineListView) this.target).refresh();
                    return;
                } else {
                    return;
                }
            }
            // Flipper panel branch: the calendar action checks the calendar button. The computer's
            // settings broadcast updates the import button for that type code and address, and the
            // disconnect broadcast updates it for none.
            case 15: {
                String action9 = intent.getAction();
                FlipperPanel flipperPanel = (FlipperPanel) this.target;
                if (action9.equals("ACTION_CHANGE_TO_CALENDAR")) {
                    flipperPanel.functionView.getRadioGroup().check(R.id.button_calendar);
                } else if (action9.equals("ACTION_CC_OVERWROTE_SETTINGS")) {
                    String stringExtra18 = intent.getStringExtra("address");
                    int intExtra18 = intent.getIntExtra("CEDSCharacteristics", 0);
                    // The import helper's current left-button state is passed back unchanged.
                    ImportButtonHelper importButtonHelper = flipperPanel.tripSource;
                    importButtonHelper.updateFor(intExtra18, stringExtra18, importButtonHelper.leftButtonEnabled);
                } else if (action9.equals("ACTION_CC_DISCONNECTED")) {
                    ImportButtonHelper importButtonHelper2 = flipperPanel.tripSource;
                    importButtonHelper2.updateFor(0, null, importButtonHelper2.leftButtonEnabled);
                } else if (action9.equals("ACTION_TOPMENU_CLOSED")) {
                    // pending makes this a one-shot. The first top-menu close shows the
                    // non-cancelable auto pause dialog and loads years and months, and later
                    // closes do nothing.
                    if (!flipperPanel.pending) {
                        flipperPanel.pending = true;
                        AutoPauseDialog autoPauseDialog = new AutoPauseDialog();
                        autoPauseDialog.setCancelable(false);
                        autoPauseDialog.show(flipperPanel.getContext(), flipperPanel.presenter);
                        flipperPanel.settings.loadYearAndMonths();
                    }
                } else if (action9.equals("ACTION_ACTIVITY_LIST_MONTHLY_SUMMARIES")) {
                    Looper mainLooper = Looper.getMainLooper();
                    // A BlinkTask holding this receiver is posted on the main thread 500 ms later.
                    new Handler(mainLooper).postDelayed(new BlinkTask(this, 26), 500L);
                } else if (action9.equals("ACTION_ACTIVITY_LIST_UPDATE")) {
                    flipperPanel.tripSource.notifyFilesChanged();
                    flipperPanel.settings.loadYearAndMonths();
                }
                return;
            }
            // Activity summary branch: a summary packet replaces the shown summary, rebinds it,
            // and posts a BlinkTask on the main thread 500 ms later.
            case 16: {
                String action10 = intent.getAction();
                ActivitySummaryView activitySummaryView = (ActivitySummaryView) this.target;
                if (action10.equals("ACTION_PACKET_ALL_ACTIVITY_SUMMARY")) {
                    activitySummaryView.summary = (ActivitySummary) AndroidCompatHelper.getSerializableExtraCompat(intent, "allActivitySummary", ActivitySummary.class);
                    ActivitySummaryView.bindSummary(activitySummaryView);
                    Looper mainLooper2 = Looper.getMainLooper();
                    new Handler(mainLooper2).postDelayed(new BlinkTask(this, 27), 500L);
                } else if (action10.equals("ACTION_UNITS_CHANGED")) {
                    activitySummaryView.imperial = intent.getBooleanExtra("mileAndFeet", false);
                    ActivitySummaryView.bindSummary(activitySummaryView);
                } else if (action10.equals("ACTION_TOPMENU_CLOSED") && !activitySummaryView.metricUnits) {
                    activitySummaryView.metricUnits = true;
                    AutoPauseDialog autoPauseDialog2 = new AutoPauseDialog();
                    autoPauseDialog2.setCancelable(false);
                    autoPauseDialog2.show(activitySummaryView.getContext(), activitySummaryView.host);
                    TripDelegate tripDelegate = activitySummaryView.model;
                    Context delegateContext = tripDelegate.context;
                    ActivityLoader activityLoader = new ActivityLoader(tripDelegate, delegateContext, 0);
                    tripDelegate.loaderManager.startLoader(1, null, activityLoader);
                }
                return;
            }
            // Device view branch: an availability change enables the pairing button.
            // Device-changed and CC-connected refresh the list and enable each row's button only
            // while no pairing is in progress.
            case 17: {
                String action11 = intent.getAction();
                DeviceView deviceView = (DeviceView) this.target;
                if (action11.equals("ACTION_BLUETOOTH_AVAILABILITY_CHANGED")) {
                    ((Button) deviceView.findViewById(R.id.button_pairing)).setEnabled(RideState.INSTANCE.isBluetoothAvailable());
                } else if (action11.equals("ACTION_BLUETOOTH_SMART_DEVICE_CHANGED")) {
                    deviceView.getContext();
                    deviceView.refreshDeviceList();
                    for (SwitchHolder switchHolder : (ArrayList<SwitchHolder>) deviceView.rowListeners) {
                        switchHolder.button.setEnabled(!deviceView.pairingInProgress);
                    }
                } else if (action11.equals("ACTION_CC_CONNECTED")) {
                    deviceView.refreshDeviceList();
                    for (SwitchHolder switchHolder : (ArrayList<SwitchHolder>) deviceView.rowListeners) {
                        switchHolder.button.setEnabled(!deviceView.pairingInProgress);
                    }
                } else if (action11.equals("ACTION_STB1000_PAIRING_REQUEST")) {
                    // The pairing request only reads the device extra here.
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                } else if (action11.equals("ACTION_CC_BATTERY_LEVEL")) {
                    // A battery level update redraws the device list.
                    deviceView.refreshDeviceList();
                } else if (action11.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    // Connect and disconnect update the row for that address and sensor type.
                    DeviceView.updateConnectionState(deviceView, intent.getStringExtra("address"), intent.getStringExtra("sensor"), true);
                } else if (action11.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    DeviceView.updateConnectionState(deviceView, intent.getStringExtra("address"), intent.getStringExtra("sensor"), false);
                }
                return;
            }
            // Stores the mile-and-feet choice in the countdown view's enabled field.
            case 18: {
                if (intent.getAction().equals("ACTION_UNITS_CHANGED")) {
                    boolean booleanExtra = intent.getBooleanExtra("mileAndFeet", false);
                    ((CountdownView) this.target).enabled = booleanExtra;
                }
                return;
            }
            // Firmware update view branch: a CC disconnect in strict mode sets operationVisibility
            // to 0, and a FIT summary can switch the view to the storage message.
            case 19: {
                String action12 = intent.getAction();
                if (action12.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    intent.getStringExtra("address");
                    "CC".equals(intent.getStringExtra("sensor"));
                } else {
                    boolean isDisconnected = action12.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
                    FirmwareUpdateView firmwareUpdateView = (FirmwareUpdateView) this.target;
                    if (isDisconnected) {
                        intent.getStringExtra("address");
                        if ("CC".equals(intent.getStringExtra("sensor")) && firmwareUpdateView.strictFlag) {
                            firmwareUpdateView.operationVisibility = 0;
                        }
                    } else if (action12.equals("ACTION_PACKET_FIT_SUMMARY")) {
                        // Storage counts as full only for types where isBit40Set holds and used *
                        // 100 / (used + free) is at least 90. For example, 45 used and 5 free give
                        // 90 and count as full. A total of 0 never counts as full.
                        boolean isBit40Set = TypeFlags.isBit40Set(firmwareUpdateView.firmwareInfo.cedsCharacteristics);
                        boolean storageFull = true;
                        if (isBit40Set) {
                            int intExtra19 = intent.getIntExtra("totalTripDataSize", 0);
                            int total = intent.getIntExtra("freeSpaceSize", 0) + intExtra19;
                            if (total <= 0 || intExtra19 * 100 / total < 90) {
                                storageFull = false;
                            }
                        } else {
                            storageFull = false;
                        }
                        // The storage message needs a known version (apVersion for bit-40 devices,
                        // version otherwise) as well as full storage; the update button and the
                        // progress are then hidden.
                        if ((isBit40Set ? firmwareUpdateView.apVersion != null : firmwareUpdateView.version != null) && storageFull) {
                            FirmwareUpdateView.hideButton(firmwareUpdateView);
                            FirmwareUpdateView.hideProgress(firmwareUpdateView);
                            FirmwareUpdateView.showAboutText(firmwareUpdateView);
                        }
                    }
                }
                return;
            }
            // Destination plan branch: a picked contact is looked up and its postal addresses are
            // read. The first address, with its line breaks removed, is then searched.
            case 20: {
                String action13 = intent.getAction();
                DestinationPlanView destinationPlanView = (DestinationPlanView) this.target;
                if (action13.equals("ACTION_UNITS_CHANGED")) {
                    intent.getBooleanExtra("mileAndFeet", false);
                    destinationPlanView.getClass();
                } else if (action13.equals("ACTION_CONTACT")) {
                    Uri uri2 = (Uri) intent.getParcelableExtra("data");
                    if (uri2 != null) {
                        ContentResolver contentResolver = destinationPlanView.getContext().getContentResolver();
                        Cursor cursor = null;
                        try {
                            // A SecurityException, for example from a missing contacts permission,
                            // leaves the cursor null, and the address list ends up empty.
                            cursor = contentResolver.query(uri2, null, null, null, null);
                        } catch (SecurityException e2) {
                        }
                        String[] strArr;
                        if (cursor != null && cursor.moveToFirst()) {
                            String string3 = cursor.getString(cursor.getColumnIndex("_id"));
                            Uri uri3 = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                            // Postal rows are selected where contact_id equals the contact's _id,
                            // joined into the selection as text.
                            String selection = Utils.concat2("contact_id = ", string3);
                            Cursor cursor2 = null;
                            try {
                                cursor2 = contentResolver.query(uri3, null, selection, null, null);
                            } catch (SecurityException e3) {
                            }
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                int count = cursor2.getCount();
                                strArr = new String[count];
                                for (int i13 = 0; i13 < count; i13++) {
                                    // The data1 column of a StructuredPostal row holds its
                                    // formatted address. Each row fills one entry, and the cursors
                                    // that were opened are closed on each path.
                                    strArr[i13] = cursor2.getString(cursor2.getColumnIndex("data1"));
                                    cursor2.moveToNext();
                                }
                                cursor2.close();
                                cursor.close();
                            } else {
                                if (cursor2 != null) cursor2.close();
                                cursor.close();
                                strArr = new String[0];
                            }
                        } else {
                            if (cursor != null) cursor.close();
                            strArr = new String[0];
                        }
                        for (int i14 = 0; i14 < strArr.length; i14++) {
                            strArr[i14].replaceAll("\\r\\n|\\r|\\n", "");
                            destinationPlanView.getContext();
                        }
                        // Only the first address is searched; with no address, no search runs.
                        if (strArr.length > 0) {
                            destinationPlanView.search(null, strArr[0].replaceAll("\\r\\n|\\r|\\n", ""));
                        }
                    } else {
                        destinationPlanView.getContext();
                    }
                }
                return;
            }
            // Sensor select view branch: an availability change enables the pairing button, and
            // device-changed and CC-connected refresh the device list.
            case 21: {
                String action14 = intent.getAction();
                SensorSelectView2 sensorSelectView = (SensorSelectView2) this.target;
                if (action14.equals("ACTION_BLUETOOTH_AVAILABILITY_CHANGED")) {
                    ((Button) sensorSelectView.findViewById(R.id.button_pairing)).setEnabled(RideState.INSTANCE.isBluetoothAvailable());
                } else if (action14.equals("ACTION_BLUETOOTH_SMART_DEVICE_CHANGED")) {
                    sensorSelectView.getContext();
                    sensorSelectView.refreshDevices();
                    for (ButtonState buttonState : (ArrayList<ButtonState>) sensorSelectView.rows) {
                    }
                } else if (action14.equals("ACTION_CC_CONNECTED")) {
                    sensorSelectView.refreshDevices();
                    for (ButtonState buttonState : (ArrayList<ButtonState>) sensorSelectView.rows) {
                    }
                }
                return;
            }
            // Device settings view for one device. A CC connect shows the progress only when the
            // address is this view's device. The connect button is updated for every connect and
            // disconnect.
            case 22: {
                String action15 = intent.getAction();
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) this.target;
                if (action15.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    String stringExtra22 = intent.getStringExtra("address");
                    if ("CC".equals(intent.getStringExtra("sensor"))) {
                        // setProgressVisible receives false when a different computer connects, so
                        // the progress hides in that case.
                        deviceSettingsView.setProgressVisible(deviceSettingsView.device.address.equals(stringExtra22));
                    }
                    DeviceSettingsView.updateConnectButton(deviceSettingsView, stringExtra22, true);
                    return;
                } else if (action15.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    String stringExtra23 = intent.getStringExtra("address");
                    intent.getStringExtra("sensor");
                    DeviceSettingsView.updateConnectButton(deviceSettingsView, stringExtra23, false);
                    return;
                } else if (action15.equals("ACTION_CC_CONNECTED")) {
                    // ACTION_CC_CONNECTED ends the wait for devices that are not advanced, and
                    // ACTION_CC_OVERWROTE_SETTINGS ends it for those that are. Each device type
                    // therefore finishes on exactly one of the two.
                    if (!DeviceSettingsView.isAdvancedDevice(deviceSettingsView.device.cedsCharacteristics)) {
                        deviceSettingsView.setProgressVisible(false);
                        DeviceSettingsView.updateButtonStates(deviceSettingsView, true);
                    }
                    return;
                } else if (action15.equals("ACTION_CC_OVERWROTE_SETTINGS")) {
                    if (DeviceSettingsView.isAdvancedDevice(deviceSettingsView.device.cedsCharacteristics)) {
                        deviceSettingsView.setProgressVisible(false);
                        DeviceSettingsView.updateButtonStates(deviceSettingsView, true);
                    }
                    return;
                } else if (action15.equals("ACTION_CC_DISCONNECTED")) {
                    DeviceSettingsView.updateButtonStates(deviceSettingsView, false);
                    return;
                } else if (action15.equals("ACTION_CC_BATTERY_LEVEL")) {
                    String stringExtra25 = intent.getStringExtra("address");
                    // The battery text changes only for this view's address and a known type,
                    // formatted by RideState.formatPercent. A missing level is shown as 0.
                    if (deviceSettingsView.device.address.equals(stringExtra25) && TypeFlags.isKnownType(deviceSettingsView.device.cedsCharacteristics)) {
                        String formatPercent = RideState.formatPercent(intent.getIntExtra("level", 0));
                        TextView textView = (TextView) deviceSettingsView.findViewById(R.id.text_battery);
                        if (textView != null) {
                            textView.setText(formatPercent);
                        }
                    }
                    return;
                } else {
                    return;
                }
            }
            // Function view branch: connects update the sensor row with its services. A known-type
            // CC also gets a receiver for the message dialog's result. Every connect shows a
            // non-cancelable message naming the device by its nickname.
            case 23: {
                String action16 = intent.getAction();
                FunctionView functionView = (FunctionView) this.target;
                if (action16.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    String stringExtra26 = intent.getStringExtra("address");
                    String stringExtra27 = intent.getStringExtra("sensor");
                    int services = intent.getIntExtra("services", 0);
                    int intExtra21 = intent.getIntExtra("CEDSCharacteristics", 0);
                    FunctionView.updateSensor(functionView, stringExtra26, stringExtra27, services, true);
                    boolean isKnownType = TypeFlags.isKnownType(intExtra21);
                    if ("CC".equals(stringExtra27) && isKnownType) {
                        LocalReceiverManager localBroadcaster5 = new LocalReceiverManager(functionView.getContext(), "Activity");
                        // The ActionHost for the dialog result is registered before the message
                        // dialog is shown.
                        localBroadcaster5.register("ACTION_MESSAGE_DIALOG_RESULT", new ActionHost((Object) functionView, (Object) localBroadcaster5, 10));
                        localBroadcaster5.registerWithSystem();
                    }
                    // The nickname is looked up for every connecting sensor, not only for the
                    // computer.
                    String nickName = SensorStore2.INSTANCE.getNickName(stringExtra26);
                    String message = functionView.getContext().getString(R.string.mes_connected_device, nickName);
                    MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    messageDialogFragment.setArguments(bundle);
                    messageDialogFragment.setCancelable(false);
                    messageDialogFragment.showMessageIn(functionView.getContext(), functionView.controller);
                    return;
                } else if (action16.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    String stringExtra28 = intent.getStringExtra("address");
                    String stringExtra29 = intent.getStringExtra("sensor");
                    // Disconnects clear the row with services set to 0. A CC disconnect also
                    // dismisses an open progress dialog and forgets it.
                    FunctionView.updateSensor(functionView, stringExtra28, stringExtra29, 0, false);
                    if ("CC".equals(stringExtra29)) {
                        ProgressDialogFragment extraListener = functionView.extraListener;
                        if (extraListener != null) {
                            extraListener.dismissIn(functionView.getContext(), functionView.controller);
                            functionView.extraListener = null;
                        }
                    }
                    return;
                } else if (action16.equals("ACTION_PACKET_SNR")) {
                    intent.getShortArrayExtra("snr");
                    return;
                } else if (action16.equals("ACTION_PACKET_LOCATION")) {
                    Location location2 = (Location) AndroidCompatHelper.getParcelableExtraCompat(intent, "location", Location.class);
                    return;
                } else if (action16.equals("ACTION_PACKET_CURRENT_VALUES")) {
                    // Only the GPS power from the current values is applied.
                    FunctionView.applyGpsPower(functionView, ((CurrentTripData) AndroidCompatHelper.getSerializableExtraCompat(intent, "currentValues", CurrentTripData.class)).gpsPower);
                    return;
                } else if (action16.equals("ACTION_STB1000_PAIRING_CHANGED")) {
                    boolean booleanExtra9 = intent.getBooleanExtra("pairing", false);
                    ((Button) functionView.findViewById(R.id.button_stb1000)).setVisibility(!booleanExtra9 ? 8 : 0);
                    return;
                } else if (action16.equals("ACTION_DI2_PAIRING_CHANGED")) {
                    boolean booleanExtra10 = intent.getBooleanExtra("pairing", false);
                    ((Button) functionView.findViewById(R.id.button_di2)).setVisibility(!booleanExtra10 ? 8 : 0);
                    return;
                } else if (action16.equals("ACTION_CC_OVERWROTE_SETTINGS")) {
                    intent.getStringExtra("address");
                    functionView.getClass();
                    // Overwritten settings end the wait: an open progress dialog is dismissed and
                    // forgotten.
                    ProgressDialogFragment extraListener = functionView.extraListener;
                    if (extraListener != null) {
                        extraListener.dismissIn(functionView.getContext(), functionView.controller);
                        functionView.extraListener = null;
                    }
                    return;
                } else {
                    return;
                }
            }
            // Stores the mile-and-feet choice for the altitude preset view.
            case 24: {
                if (intent.getAction().equals("ACTION_UNITS_CHANGED")) {
                    boolean booleanExtra11 = intent.getBooleanExtra("mileAndFeet", false);
                    ((AltitudePresetView) this.target).feetUnits = booleanExtra11;
                }
                return;
            }
            // Stores the mile-and-feet choice for the auto lap view.
            case 25: {
                if (intent.getAction().equals("ACTION_UNITS_CHANGED")) {
                    boolean booleanExtra12 = intent.getBooleanExtra("mileAndFeet", false);
                    ((AutoLapView) this.target).milesMode = booleanExtra12;
                }
                return;
            }
            // Backup and restore view branch: sign-in, drive sync, file creation, restore,
            // download progress and backup archive broadcasts drive the view and
            // DriveBackupManager.instance.
            case 26: {
                String action17 = intent.getAction();
                BackupRestoreView backupRestoreView = (BackupRestoreView) this.target;
                if (action17.equals("ACTION_GOOGLE_SIGN_IN_SUCCESS")) {
                    backupRestoreView.getClass();
                    DriveBackupManager.instance.notifySynchronized();
                    return;
                }
                if (action17.equals("ACTION_GOOGLE_SIGN_IN_FAILED")) {
                    BackupRestoreView.showDriveSyncAlert(backupRestoreView, -1);
                    return;
                } else if (action17.equals("ACTION_GOOGLE_DRIVE_SYNCHRONIZED")) {
                    // A nonzero status shows the sync alert with that code. Status 0 starts a
                    // DriveSyncTask on the manager's executor, but only when a drive is present.
                    int intExtra22 = intent.getIntExtra("status", 0);
                    if (intExtra22 != 0) {
                        BackupRestoreView.showDriveSyncAlert(backupRestoreView, intExtra22);
                        return;
                    }
                    backupRestoreView.settings.getClass();
                    DriveBackupManager driveBackupManager = DriveBackupManager.instance;
                    if (driveBackupManager.drive != null) {
                        Context applicationContext = backupRestoreView.getContext().getApplicationContext();
                        Tasks.call(driveBackupManager.executor, new DriveSyncTask(driveBackupManager, applicationContext));
                    }
                    return;
                } else if (action17.equals("ACTION_GOOGLE_DRIVE_FILE_CREATED")) {
                    // File creation with status 0 only notifies the manager. Any other status
                    // shows its code in an OK dialog, whose result goes to a DialogResultReceiver
                    // that is registered first.
                    int intExtra23 = intent.getIntExtra("status", 0);
                    if (intExtra23 == 0) {
                        backupRestoreView.getClass();
                        DriveBackupManager.instance.notifySynchronized();
                        return;
                    }
                    backupRestoreView.getClass();
                    LocalReceiverManager localBroadcaster6 = new LocalReceiverManager(backupRestoreView.getContext(), "Activity");
                    localBroadcaster6.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(backupRestoreView, localBroadcaster6, 2));
                    localBroadcaster6.registerWithSystem();
                    SimpleDialogFragment.newInstance(backupRestoreView.getContext().getString(R.string.mes_create_file_alert, Integer.valueOf(intExtra23)), backupRestoreView.getContext().getString(R.string.dialog_ok), null).showNowIn(backupRestoreView.getContext(), backupRestoreView.presenter);
                    return;
                } else if (action17.equals("ACTION_GOOGLE_DRIVE_FILE_RECEIVED")) {
                    // For a restore, status 0 with fileStatus 0 starts loader 0 with a
                    // BackupLoader. Status 0 with a nonzero fileStatus shows the restore failure
                    // with that code. Any other status shows the sync alert.
                    int intExtra24 = intent.getIntExtra("status", 0);
                    int intExtra25 = intent.getIntExtra("fileStatus", 0);
                    if (intExtra24 == 0) {
                        if (intExtra25 == 0) {
                            DeviceController deviceController4 = backupRestoreView.settings;
                            BackupLoader backupLoader = new BackupLoader(deviceController4, deviceController4.context, 1);
                            deviceController4.database.startLoader(0, null, backupLoader);
                            return;
                        }
                        backupRestoreView.getClass();
                        LocalReceiverManager localBroadcaster7 = new LocalReceiverManager(backupRestoreView.getContext(), "Activity");
                        localBroadcaster7.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(backupRestoreView, localBroadcaster7, 3));
                        localBroadcaster7.registerWithSystem();
                        SimpleDialogFragment.newInstance(backupRestoreView.getContext().getString(R.string.mes_restoration_failed_alert, Integer.valueOf(intExtra25)), backupRestoreView.getContext().getString(R.string.dialog_ok), null).showNowIn(backupRestoreView.getContext(), backupRestoreView.presenter);
                        return;
                    }
                    BackupRestoreView.showDriveSyncAlert(backupRestoreView, intExtra24);
                    return;
                } else if (action17.equals("ACTION_GOOGLE_DRIVE_FILE_DOWNLOAD_PROGRESS")) {
                    long longExtra = intent.getLongExtra("progress", 0L);
                    long longExtra2 = intent.getLongExtra("total", 0L);
                    // Style 1 is used while progress differs from total, and style 0 once they are
                    // equal. Both longs are cast to int for the bar; for example, 5,000 of 10,000
                    // shows half full.
                    BackupRestoreView.applyProgressStyle(backupRestoreView, longExtra != longExtra2 ? 1 : 0);
                    int progress = (int) longExtra;
                    int total = (int) longExtra2;
                    ProgressBar progressBar = (ProgressBar) backupRestoreView.findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setMax(total);
                        progressBar.setProgress(progress);
                    }
                    return;
                } else if (action17.equals("ACTION_BACKUP_FILE_DEPLOYED")) {
                    intent.getIntExtra("status", 0);
                    BackupRestoreView.applyEnabledProgress(backupRestoreView, false);
                    return;
                } else if (action17.equals("ACTION_PACKET_FILE_METADATA")) {
                    // The restore group is visible (0) when metadata arrived and invisible (4)
                    // when it is null.
                    backupRestoreView.backupInfo = (FileMetadata) intent.getSerializableExtra("fileMetadata");
                    backupRestoreView.updateBackupDate();
                    ((ViewGroup) backupRestoreView.findViewById(R.id.group_restore)).setVisibility(backupRestoreView.backupInfo != null ? 0 : 4);
                    BackupRestoreView.applyEnabledProgress(backupRestoreView, false);
                    return;
                } else if (action17.equals("ACTION_PACKET_BACKUP_ZIP")) {
                    // A non-empty archive path is uploaded. An empty path shows the backup failure
                    // dialog with code 500.
                    String stringExtra31 = intent.getStringExtra("backupZip");
                    long longExtra3 = intent.getLongExtra("hash", 0L);
                    backupRestoreView.getClass();
                    if (!stringExtra31.isEmpty()) {
                        DeviceController deviceController5 = backupRestoreView.settings;
                        deviceController5.getClass();
                        File file = new File(stringExtra31);
                        BufferedInputStream bufferedInputStream;
                        // A missing file ends the handler without any message.
                        try {
                            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        } catch (FileNotFoundException e4) {
                            return;
                        }
                        DriveBackupManager driveBackupManager = DriveBackupManager.instance;
                        driveBackupManager.getClass();
                        // The FitReader gets the controller, the manager, the file, the hash extra
                        // (0 when missing) and the open stream.
                        FitReader fitReader = new FitReader(deviceController5, driveBackupManager, file, longExtra3, bufferedInputStream);
                        // File length rounded up to a multiple of 16, plus 64 bytes.
                        long uploadSize = 64 + (file.length() + 15L & ~0xfL);
                        // The stream goes to the upload task inside the FitReader. Without a drive
                        // no task runs, so the stream is closed here.
                        if (driveBackupManager.drive != null) {
                            Context applicationContext = backupRestoreView.getContext().getApplicationContext();
                            Tasks.call(driveBackupManager.executor, new DriveUploadTask(driveBackupManager, applicationContext, uploadSize, fitReader));
                        } else {
                            AndroidCompatHelper.closeQuietly(bufferedInputStream);
                        }
                        return;
                    }
                    LocalReceiverManager localBroadcaster8 = new LocalReceiverManager(backupRestoreView.getContext(), "Activity");
                    localBroadcaster8.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(backupRestoreView, localBroadcaster8, 4));
                    localBroadcaster8.registerWithSystem();
                    SimpleDialogFragment.newInstance(backupRestoreView.getContext().getString(R.string.mes_backup_failed_alert, Integer.valueOf(500)), backupRestoreView.getContext().getString(R.string.dialog_ok), null).showNowIn(backupRestoreView.getContext(), backupRestoreView.presenter);
                    return;
                } else {
                    return;
                }
            }
            // General home view branch: sign-in success notifies the backup manager, and the other
            // actions make no change to the view.
            case 27: {
                String action18 = intent.getAction();
                if (action18.equals("ACTION_GOOGLE_SIGN_IN_SUCCESS")) {
                    DriveBackupManager.instance.notifySynchronized();
                    return;
                }
                boolean isSignInFailed = action18.equals("ACTION_GOOGLE_SIGN_IN_FAILED");
                GeneralHomeView generalHomeView = (GeneralHomeView) this.target;
                if (isSignInFailed) {
                    generalHomeView.getClass();
                    return;
                }
                if (!action18.equals("ACTION_GOOGLE_DRIVE_SYNCHRONIZED") && action18.equals("ACTION_PACKET_FILE_METADATA")) {
                    FileMetadata fileMetadata = (FileMetadata) AndroidCompatHelper.getSerializableExtraCompat(intent, "fileMetadata", FileMetadata.class);
                    generalHomeView.getClass();
                }
                return;
            }
            // Security settings view branch: connect and disconnect both update switch visibility
            // from connectingServices. The exception is a connect from a device with bit 0x10 set
            // or of a known type, which changes nothing.
            case 28: {
                String action19 = intent.getAction();
                SecuritySettingsView securitySettingsView = (SecuritySettingsView) this.target;
                if (action19.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
                    intent.getStringExtra("address");
                    intent.getStringExtra("sensor");
                    int intExtra27 = intent.getIntExtra("connectingServices", 0);
                    int intExtra28 = intent.getIntExtra("CEDSCharacteristics", 0);
                    boolean hasFlag10 = (intExtra28 & 0x10) != 0;
                    boolean isKnownType = TypeFlags.isKnownType(intExtra28);
                    if (!hasFlag10 && !isKnownType) {
                        securitySettingsView.getClass();
                        securitySettingsView.updateSwitchVisibility(intExtra27);
                    }
                } else if (action19.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
                    intent.getStringExtra("address");
                    intent.getStringExtra("sensor");
                    int intExtra29 = intent.getIntExtra("connectingServices", 0);
                    securitySettingsView.getClass();
                    securitySettingsView.updateSwitchVisibility(intExtra29);
                }
                return;
            }
            // Any kind not listed above: the FIT information list is sorted with the view's
            // listState comparator, FitInfoRegistry.instance's entries are replaced under their
            // lock, and each entry is shown by its startTime.
            default: {
                if (intent.getAction().equals("ACTION_PACKET_FIT_INFORMATION_LIST")) {
                    List parcelableArrayListExtra8 = intent.getParcelableArrayListExtra("fitInformationList");
                    int intExtra30 = intent.getIntExtra("totalTripDataSize", 0);
                    // freeSpaceSize defaults to 1, so missing sizes give 0 used out of 1 rather
                    // than a total of 0.
                    int intExtra31 = intent.getIntExtra("freeSpaceSize", 1);
                    CcActivityListView ccActivityListView = (CcActivityListView) this.target;
                    ccActivityListView.getContext();
                    parcelableArrayListExtra8.size();
                    // Sorting happens on the received list before it is copied into the registry,
                    // so the registry and the names below share the same order.
                    Collections.sort(parcelableArrayListExtra8, ccActivityListView.listState);
                    FitInfoRegistry registry = FitInfoRegistry.instance;
                    synchronized (registry.entries) {
                        registry.entries.clear();
                        registry.entries.addAll(parcelableArrayListExtra8);
                    }
                    int size = parcelableArrayListExtra8.size();
                    String[] names = new String[size];
                    Iterator it9 = parcelableArrayListExtra8.iterator();
                    int index = 0;
                    while (it9.hasNext()) {
                        // Each name is the entry's startTime as decimal text, in sorted order.
                        names[index] = String.valueOf(((FitInformation) it9.next()).startTime);
                        index++;
                    }
                    ccActivityListView.setData(names, size, false);
                    ccActivityListView.refresh();
                    // 4 is View.INVISIBLE, so the waiting indicator hides once the list is set.
                    ccActivityListView.setWaitingVisibility(4);
                    // Memory use is used * 100 / (used + free), or 0 when the total is 0. For
                    // example, 30 used and 70 free give 30.
                    int totalSize = intExtra31 + intExtra30;
                    ((CcActivityListView) this.target).setMemoryUsageText(totalSize != 0 ? (intExtra30 * 100) / totalSize : 0);
                }
                return;
            }
        }
    }
}
