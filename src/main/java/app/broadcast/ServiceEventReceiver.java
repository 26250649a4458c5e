/*
 * Forwards broadcasts to the logging service, with the kind given at construction choosing the
 * handler: kind 0 handles system events (Bluetooth state, GPS toggling, device idle mode, screen
 * on and off, transfer cancel), and any other kind handles app actions from the activity and
 * device layers. Each branch matches the intent action, changes fields of the shared service or
 * its helpers, and returns, so at most one action branch runs per broadcast. Actions that match
 * nothing end in a plain return with no effect.
 */
package app.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.fenmeno.cycling.service.LoggerService;
import com.google.android.gms.location.FusedLocationProviderClient;

import app.ble.GattManager;
import app.core2.LocalReceiverManager;
import app.crash.FileBrowserDialog;
import app.location.LocationForwarder;
import ble.protocol.TypeFlags;

import java.util.ArrayList;
import java.util.Iterator;

public final class ServiceEventReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction; 0 selects the system-event branch of onReceive, every other value
     * selects the app-action branch.
     */
    public final int kind;
    public final LoggerService service;

    public ServiceEventReceiver(LoggerService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                LoggerService svc = service;
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                    return;
                }
                if ("android.location.GPS_ENABLED_CHANGE".equals(action)) {
                    boolean enabled = intent.getBooleanExtra("enabled", false);
                    if (svc.recording) {
                        // Only GPS being switched off during a recording with location updates
                        // active triggers this; turning GPS on changes nothing.
                        if (svc.locationUpdatesActive && !enabled) {
                            if (svc.locationUpdatesActive) {
                                // The old fused-location callback is removed and its queue cleared
                                // before new updates are requested, so the service does not keep
                                // two live requests.
                                FileBrowserDialog helper = svc.locationHelper;
                                LocationForwarder callback = (LocationForwarder) helper.entries;
                                ((FusedLocationProviderClient) helper.filter).removeLocationUpdates(callback);
                                helper.queue = null;
                            }
                            svc.startLocationUpdates();
                            svc.locationUpdatesActive = true;
                        }
                    }
                    return;
                }
                if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                    // Runs only on API 23 or later while recording, and the alarm is set only when
                    // the device is in doze and the release is below 31.
                    if (Build.VERSION.SDK_INT >= 23 && svc.recording) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm.isDeviceIdleMode() && Build.VERSION.SDK_INT < 31) {
                            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // Request code 0 with an identical intent means repeated idle
                            // transitions get back the same pending intent rather than new ones.
                            PendingIntent pi = PendingIntent.getBroadcast(svc, 0,
                                    new Intent(svc, LoggerService.class), AndroidCompatHelper.withImmutableFlag(0));
                            // Trigger time is now plus 1000 ms, for example 10_000 becomes 11_000,
                            // and an alarm clock is delivered even in idle mode.
                            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                                    System.currentTimeMillis() + 1000L, null);
                            alarmMgr.setAlarmClock(info, pi);
                        }
                    }
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen on stops the notification only when lastState is -1, the same value
                    // the screen-off branch passes when it starts one.
                    if (svc.notificationHelper.lastState == -1) {
                        svc.notificationHelper.stopNotification();
                    }
                    return;
                }
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Screen off starts a notification only from state 0, so a notification
                    // already showing in another state is left alone.
                    if (svc.notificationHelper.lastState == 0) {
                        svc.notificationHelper.startNotification(-1, false);
                    }
                    return;
                }
                if (LoggerService.transferCancelAction.equals(action)) {
                    CdtsTripSync tripSync = svc.deviceSession.connection;
                    // A null connection means no transfer is running and the cancel is ignored;
                    // otherwise it is marked busy with no command pending.
                    if (tripSync != null) {
                        tripSync.busy.set(true);
                        tripSync.cmdPending.set(false);
                    }
                }
                return;
            }

            default: {
                LoggerService svc2 = service;
                String action = intent.getAction();
                if (action.equals("ACTION_ACTIVITY_DESTROYED")) {
                    // With the suicide extra set, location updates and the service are stopped;
                    // without it the service keeps running but drops its devices.
                    if (intent.getBooleanExtra("suicide", false)) {
                        svc2.stopLocationUpdates(true);
                        svc2.stopSelf();
                        return;
                    }
                    LocalReceiverManager lm = new LocalReceiverManager(svc2, "hoge");
                    // Before disconnecting, a local receiver for BLE command progress is
                    // registered, and scheduled task 2 is cancelled.
                    lm.register("ACTION_BLE_COMMAND_PROGRESS", new DispatchHandler(this, lm, 1));
                    lm.registerWithSystem();
                    LoggerService.scheduler.cancelTask(2);
                    svc2.disconnectAll();
                    return;
                }
                if (action.equals("ACTION_ACTIVITY_HEART_BEAT")) {
                    // Wall-clock milliseconds of the activity's latest heartbeat.
                    svc2.lastHeartbeatTime = System.currentTimeMillis();
                    return;
                }
                if (action.equals("ACTION_LAP_REQUEST")) {
                    svc2.addLap(0, false);
                    return;
                }
                if (action.equals("ACTION_THUMBNAIL_RESULT")) {
                    svc2.forceStop = true;
                    return;
                }
                if (action.equals("ACTION_CC_SYNCHRONIZE_SETTINGS")) {
                    // synced is false between the start of a settings sync and its completion
                    // broadcast below.
                    svc2.synced = false;
                    return;
                }
                if (action.equals("ACTION_CC_SYNCHRONIZED_SETTINGS")) {
                    svc2.synced = true;
                    return;
                }
                if (action.equals("ACTION_CC_SOFTWARE_REVISION")) {
                    svc2.revisionReceived = true;
                    // The reported revision is stored both as the controller's firmware version
                    // and as the computer's device name.
                    String rev = intent.getStringExtra("revision");
                    DeviceController dc = svc2.deviceController;
                    dc.firmwareVersion = rev;
                    dc.computer.deviceName = rev;
                    svc2.deviceSession.getClass();
                    intent.getStringExtra("revision");
                    return;
                }
                if (action.equals("ACTION_FIRMWARE_TRANSFER_RESULT")) {
                    // Any non-zero result ends handling; only result 0 is processed further.
                    if (intent.getIntExtra("result", 0) != 0) {
                        return;
                    }
                    String address = intent.getStringExtra("address");
                    int cee = intent.getIntExtra("CEDSCharacteristics", 0);
                    // Either bit value 4 or a type known to TypeFlags lets processing continue;
                    // for example cee 5 gives 5 & 4 = 4, so isNewer is true.
                    boolean isNewer = (cee & 4) != 0;
                    boolean isHw = TypeFlags.isKnownType(cee);
                    if (!isNewer && !isHw) {
                        return;
                    }
                    if (address == null) {
                        Log.e("LoggerService", "service changed device address error!");
                        return;
                    }
                    // Holding the list lock makes the duplicate check and the add a single step,
                    // so two concurrent results for one address add it once.
                    synchronized (svc2.changedAddresses) {
                        ArrayList<String> list = svc2.changedAddresses;
                        // Already known addresses are not added or broadcast again
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            String s = (String) it.next();
                            if (s.equals(address)) {
                                return;
                            }
                        }
                        svc2.changedAddresses.add(address);
                        Intent bcast = new Intent("ACTION_BLUETOOTH_SERVICE_CHANGED");
                        // The broadcast carries the whole accumulated list, not just the newly
                        // added address.
                        bcast.putStringArrayListExtra("addresses", svc2.changedAddresses);
                        AndroidCompatHelper.getLocalBroadcaster(svc2).sendBroadcast(bcast);
                    }
                    return;
                }
                if (action.equals("ACTION_DFU_COMMAND_RESULT")) {
                    // On Huawei devices lapBase is reset to 0 before the addresses are stored.
                    if (LoggerService.s_isHuawei) {
                        svc2.lapBase = 0;
                    }
                    GattManager mgr = svc2.mSensorManager;
                    String addr1 = intent.getStringExtra("address");
                    String addr2 = intent.getStringExtra("ccAddress");
                    // The reported address becomes the manager's pending address and the ccAddress
                    // its target; either may be null if the extra is absent.
                    mgr.pendingAddress = addr1;
                    mgr.targetAddress = addr2;
                    return;
                }
                if (!action.equals("ACTION_RIDE_LOG_MESSAGE")) {
                    if (!action.equals("ACTION_CC_FILE_TRANSFER_RESULT")) {
                    }
                }
                return;
            }
        }
    }

}
