package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.compat.FragmentManagerDelegate;
import app.crash.FileBrowserDialog;
import app.core2.BufferWriter;
import app.core2.LocalReceiverManager;
import app.core2.PayloadBuffer;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.handler.TimedHandler;
import app.sensor.Channel;
import app.sensor.Config;
import app.trip2.BaseController;
import app.trip2.ConnectionListener;
import app.trip2.SettingChannel;
import app.trip2.SettingsStore;
import app.ui.ActionHost;
import app.ui.ComputerSettingListener;
import app.ui.DeviceListener;
import app.ui.DeviceStatusView;
import app.ui.DismissListener2;
import app.ui.IndexCallback;
import app.ui.IndexedHolder;
import app.ui.IndexListener;
import app.ui.IndexSelectionListener;
import app.ui.OnIndexSelectedListener;
import app.ui.SelectListener;
import app.ui.SwitchingCallback;
import app.ui.TargetAltitudeView;
import app.ui.ValueListener2;
import inject.Provider;

/**
 * One class serves several roles; the constructor used and kind pick the role.
 * <ul>
 * <li>Kind 4 (and the three-argument constructor): the settings presenter of a device page.
 * target and context hold the Context, listener and delegate the FragmentManagerDelegate, owner,
 * device and channel the SettingChannel. It writes settings to the computer behind a progress
 * dialog and shows the error dialogs. Kind 7 is the same presenter wired by hand (context,
 * listener, settings).</li>
 * <li>Kind 1: a buffer queue. initHandler starts its thread; owner is the TimedHandler, listener
 * the HandlerThread and target the pool of free buffers.</li>
 * <li>The five-argument constructor (kinds 5, 8 and 13), the four-object constructor (firmware
 * transfer result) and the presenter's own result receivers: one-shot receivers that unregister
 * their LocalReceiverManager.</li>
 * </ul>
 */
public class MultiTaskHandler implements ReceiverCallback, Provider {
    // Payloads are at most a few hundred bytes (two version strings, a list of 16-bit ids).
    public static final int BUFFER_SIZE = 1024;
    // Receivers that the presenter registers for itself.
    public static final int KIND_WRITE_RESULT = 30;
    public static final int KIND_DIALOG_CLOSED = 31;
    public static final int KIND_SETTING_READ = 32;
    public static final int KIND_FIRMWARE_RESULT = 33;

    public final int kind;
    public Object owner;
    public Object listener;
    public Object target;
    public Object context;
    public Object settings;
    public Object device;
    public Object delegate;
    public Object channel;

    public MultiTaskHandler(int kind) {
        this.kind = kind;
    }

    public MultiTaskHandler(Object context, Object fragmentManager, Object settingChannel) {
        this(context, fragmentManager, settingChannel, 4);
    }

    public MultiTaskHandler(Object context, Object fragmentManager, Object settingChannel, int kind) {
        this.kind = kind;
        this.target = context;
        this.context = context;
        this.listener = fragmentManager;
        this.delegate = fragmentManager;
        this.owner = settingChannel;
        this.device = settingChannel;
        this.channel = settingChannel;
    }

    /**
     * Receiver of "ACTION_FIRMWARE_TRANSFER_RESULT" for the transfer progress dialog.
     */
    public MultiTaskHandler(Object fragmentManager, Object receiverManager, Object deviceName, Object deviceListener) {
        this.kind = KIND_FIRMWARE_RESULT;
        this.listener = fragmentManager;
        this.target = receiverManager;
        this.device = deviceName;
        this.owner = deviceListener;
    }

    /**
     * One-shot receiver: owner is the page, listener the value it works on, target the
     * LocalReceiverManager that it unregisters.
     */
    public MultiTaskHandler(Object page, Object value, Object receiverManager, int kind, boolean unused) {
        this.kind = kind;
        this.owner = page;
        this.listener = value;
        this.target = receiverManager;
    }

    @Override
    public Object get() {
        return owner;
    }

    // Presenter role

    public final Context context() {
        return (Context) context;
    }

    public final FragmentManagerDelegate fragments() {
        return (FragmentManagerDelegate) listener;
    }

    /**
     * The setting cannot be written now: type b when the computer is not active, type a
     * otherwise. The callback, when not null, hears onDismiss once the dialog closes.
     */
    public final void showSetError(boolean notActive, Object callback) {
        showMessage(notActive ? R.string.mes_set_to_cc_error_type_b : R.string.mes_set_to_cc_error_type_a, callback);
    }

    public final void showSaveError(Object callback) {
        showMessage(R.string.mes_saving_to_cc_error, callback);
    }

    /**
     * Reading from the computer failed.
     */
    public final void submit(Object callback) {
        showMessage(R.string.mes_loading_from_cc_error, callback);
    }

    public static void showLoadError(MultiTaskHandler presenter) {
        presenter.showMessage(R.string.mes_loading_from_cc_error, null);
    }

    /**
     * Shows the message with an OK button. The receiver is registered before the dialog is shown,
     * so its result cannot arrive unheard.
     */
    public final void showMessage(int messageId, Object callback) {
        Context ctx = context();
        LocalReceiverManager manager = new LocalReceiverManager(ctx, "Activity");
        // A SpeedUnitView callback goes back a page when the dialog closes.
        if (callback instanceof IndexedHolder) {
            manager.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(callback, manager, 13));
        } else {
            manager.register("ACTION_SIMPLE_DIALOG_RESULT", new MultiTaskHandler(callback, null, manager, KIND_DIALOG_CLOSED, false));
        }
        manager.registerWithSystem();
        SimpleDialogFragment.newInstance(ctx.getString(messageId), ctx.getString(R.string.dialog_ok), null).showNowIn(ctx, fragments());
    }

    public final void writeComputerSetting(ComputerSetting setting, Object callback) {
        startWrite("ACTION_CC_RD500B_COMPUTER_SETTING_WRITE", callback);
        ((SettingChannel) owner).sendComputerSetting(setting);
    }

    public final void writeComputerSetting2(ComputerSetting2 setting, Object callback) {
        startWrite("ACTION_CC_GPS200_COMPUTER_SETTING2_WRITE", callback);
        ((SettingChannel) owner).sendComputerSetting2(setting);
    }

    public final void writeExternalDisplaySetting(ExternalDisplaySetting setting, Object callback) {
        startWrite("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", callback);
        ((SettingChannel) owner).sendExternalDisplay(setting);
    }

    public final void writeLapScreenSetting(LapScreenSetting setting, Object callback) {
        startWrite("ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE", callback);
        ((SettingChannel) owner).sendLapScreen(setting);
    }

    public final void writeScreenSetting(ScreenSetting setting, Object callback) {
        startWrite("ACTION_CC_SC100B_SCREEN_SETTING_WRITE", callback);
        ((SettingChannel) owner).sendScreen(setting);
    }

    /**
     * Sends the paired sensors to the computer. A callback that is an OnIndexSelectedListener (the
     * sensor pages') hears the result through onIndexSelected, whatever else it implements.
     */
    public final void showSaveProgress(ArrayList sensors, Object callback) {
        startWrite("ACTION_CC_RD500B_SYNC_SENSORS", callback instanceof OnIndexSelectedListener ? (OnIndexSelectedListener) ((OnIndexSelectedListener) callback)::onIndexSelected : callback);
        ((SettingChannel) owner).sendAccounts(sensors);
    }

    /**
     * The listener hears the setting read from the computer, or null when the read failed.
     */
    public final void readComputerSetting(ComputerSettingListener settingListener) {
        LocalReceiverManager manager = new LocalReceiverManager(context(), "Activity");
        manager.register("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING", new MultiTaskHandler(settingListener, null, manager, KIND_SETTING_READ, false));
        manager.registerWithSystem();
        ((SettingChannel) owner).requestSettings();
    }

    /**
     * Imports the computer's trips: the service reads the file list and broadcasts it as
     * "tripCCs" under "ACTION_TRIPS_RECEIVED"; FileBrowserDialog then loads them and reports to
     * the callback. owner is the BaseController whose service is asked.
     */
    public final void execute(SwitchingCallback callback) {
        Context ctx = context();
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, ctx.getString(R.string.mes_loading_from_cc), null);
        dialog.setCancelable(false);
        dialog.showNowIn(ctx, fragments());
        LocalReceiverManager manager = new LocalReceiverManager(ctx, "Activity");
        manager.register("ACTION_TRIPS_RECEIVED", new FileBrowserDialog(this, new AtomicBoolean(false), manager, callback, dialog));
        manager.registerWithSystem();
        ((BaseController) owner).dispatcher.runWhenBound(service -> service.reboot());
    }

    /**
     * Shows the saving dialog, which cannot be cancelled, and registers the result receiver
     * before the caller sends, so the write result cannot arrive unheard.
     */
    public final void startWrite(String resultAction, Object callback) {
        Context ctx = context();
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, ctx.getString(R.string.mes_saving_to_cc), null);
        dialog.setCancelable(false);
        dialog.showNowIn(ctx, fragments());
        LocalReceiverManager manager = new LocalReceiverManager(ctx, "Activity");
        MultiTaskHandler receiver = new MultiTaskHandler(this, dialog, manager, KIND_WRITE_RESULT, false);
        receiver.settings = callback;
        manager.register(resultAction, receiver);
        manager.registerWithSystem();
    }

    /**
     * Status 0 is success. Each callback type hears it through its own method.
     */
    public static void deliverStatus(Object callback, int status) {
        if (callback instanceof ValueListener2) {
            ((ValueListener2) callback).onSelected(status);
        } else if (callback instanceof IndexSelectionListener) {
            ((IndexSelectionListener) callback).onSelected(status);
        } else if (callback instanceof IndexCallback) {
            ((IndexCallback) callback).onSelected(status);
        } else if (callback instanceof IndexListener) {
            ((IndexListener) callback).onSelected(status);
        } else if (callback instanceof SelectListener) {
            ((SelectListener) callback).onSelect(status);
        } else if (callback instanceof OnIndexSelectedListener) {
            ((OnIndexSelectedListener) callback).onIndexSelected(status);
        }
    }

    // Screen item helpers

    public static boolean sameEntries(Channel a, Channel b) {
        return a.enabledFlag == b.enabledFlag && a.channelByteA == b.channelByteA && a.channelByteB == b.channelByteB
                && Arrays.equals(a.channelData, b.channelData);
    }

    public static boolean sameContents(Config a, Config b) {
        return a.enabled == b.enabled && a.configByteA == b.configByteA && a.configByteB == b.configByteB
                && a.configByteC == b.configByteC && Arrays.equals(a.configData, b.configData);
    }

    /**
     * Copies every value of source into target; target gets its own copy of the data bytes.
     */
    public static void copyConfig(Config source, Config target) {
        target.enabled = source.enabled;
        target.configByteA = source.configByteA;
        target.configByteB = source.configByteB;
        target.configByteC = source.configByteC;
        target.configData = source.configData.clone();
    }

    // Buffer queue role

    public final void initHandler() {
        HandlerThread thread = new HandlerThread("MultiTaskHandler");
        thread.start();
        this.listener = thread;
        this.target = new ArrayDeque();
        this.owner = new TimedHandler(thread.getLooper(), this);
    }

    /**
     * Returns null once the queue is shut down (owner cleared), so nothing is queued then.
     */
    public final PayloadBuffer obtainBuffer(BufferWriter writer) {
        if (owner == null) {
            return null;
        }
        PayloadBuffer buffer = null;
        ArrayDeque pool = (ArrayDeque) target;
        if (pool != null) {
            synchronized (pool) {
                buffer = (PayloadBuffer) pool.poll();
            }
        }
        if (buffer == null) {
            buffer = new PayloadBuffer(BUFFER_SIZE);
        }
        buffer.buffer.clear();
        buffer.writer = writer;
        return buffer;
    }

    /**
     * Hands the filled buffer to the queue's thread, where its writer reads it.
     */
    public final void postBuffer(PayloadBuffer buffer) {
        TimedHandler handler = (TimedHandler) owner;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(0, buffer));
    }

    public final void releaseBuffer(PayloadBuffer buffer) {
        buffer.writer = null;
        ArrayDeque pool = (ArrayDeque) target;
        if (pool != null) {
            synchronized (pool) {
                pool.offer(buffer);
            }
        }
    }

    // Receiver role

    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (kind) {
            case 5: {
                // Target altitude picked in the number picker.
                if ("ok".equals(intent.getStringExtra("status"))) {
                    int number = intent.getIntExtra("number", 0);
                    SettingsStore store = (SettingsStore) listener;
                    store.prefs.edit().putInt("target_altitude", number).commit();
                    ((TargetAltitudeView) owner).updateValues();
                }
                ((LocalReceiverManager) target).unregisterFromSystem();
                return;
            }
            case 8: {
                // Index 0 is the settings button: the host opens this app's system details
                // screen, where the permission can be granted by hand.
                if (intent.getIntExtra("index", -1) == 0) {
                    Context viewContext = ((View) owner).getContext();
                    Intent request = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
                    request.putExtra("action", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    request.putExtra("uri", Uri.fromParts("package", viewContext.getPackageName(), null));
                    request.putExtra("requestCode", 7003);
                    LocalBroadcastManager.getInstance(viewContext).sendBroadcast(request);
                }
                ((LocalReceiverManager) target).unregisterFromSystem();
                return;
            }
            case 13: {
                // External display setting written from the quick settings.
                DeviceStatusView view = (DeviceStatusView) owner;
                ((ProgressDialogFragment) listener).dismissIn(view.getContext(), (FragmentManagerDelegate) (Object) view.settingsStore);
                int status = intent.getIntExtra("status", -1);
                if (status == 0) {
                    ((ConnectionListener) view.settingsBinding).onConnected();
                } else {
                    ((ConnectionListener) view.settingsBinding).onDisconnected();
                }
                ((LocalReceiverManager) target).unregisterFromSystem();
                return;
            }
            case KIND_WRITE_RESULT: {
                MultiTaskHandler presenter = (MultiTaskHandler) owner;
                ((ProgressDialogFragment) listener).dismissIn(presenter.context(), presenter.fragments());
                int status = intent.getIntExtra("status", -1);
                deliverStatus(settings, status);
                ((LocalReceiverManager) target).unregisterFromSystem();
                return;
            }
            case KIND_DIALOG_CLOSED: {
                ((LocalReceiverManager) target).unregisterFromSystem();
                if (owner instanceof DismissListener2) {
                    ((DismissListener2) owner).onDismiss();
                }
                return;
            }
            case KIND_SETTING_READ: {
                ComputerSetting setting = intent.getParcelableExtra("computerSetting");
                ((ComputerSettingListener) owner).onSettingChanged(setting);
                ((LocalReceiverManager) target).unregisterFromSystem();
                return;
            }
            case KIND_FIRMWARE_RESULT: {
                // The progress dialog closes on the result; 0 is a finished transfer.
                FragmentManagerDelegate manager = (FragmentManagerDelegate) listener;
                ProgressDialogFragment dialog = ProgressDialogFragment.find(ctx, manager);
                if (dialog != null) {
                    dialog.dismissIn(ctx, manager);
                }
                ((LocalReceiverManager) target).unregisterFromSystem();
                DeviceListener deviceListener = (DeviceListener) owner;
                if (intent.getIntExtra("result", -1) == 0) {
                    deviceListener.onSelected((String) device);
                } else {
                    deviceListener.onStop();
                }
                return;
            }
            default:
                return;
        }
    }
}
