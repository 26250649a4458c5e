package app.cycling.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.SensorStore2;
import app.broadcast.DeviceController;
import app.cycling.callback.PermissionHelper;
import app.holder.ComputerBridge;
import app.trip2.DeviceSettings;
import app.trip2.PushPreferences;
import app.trip2.SettingSyncTask;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.cc.SMSReceiver;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.MyNotificationListenerService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J37-J41 phone alerts (call, SMS, mail, app notifications, battery) for the computer: the receivers LoggerService registers for its
 * CyclingComputer (ServiceEventReceiver modes 0 and 1, MessageQueue's queue receiver), fed by
 * SMSReceiver, MyNotificationListenerService and the battery broadcast. The alert switches are set
 * on the paired computer's DeviceSettings and handed to the service by SettingSyncTask, as the
 * notification settings page does.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {

    // A GSM SMS-DELIVER from +31641600986.
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
    private static final String DEVICE = "C0:11:22:33:44:55";

    private LoggerService service;
    private CyclingComputer computer;
    private DeviceSettings settings;

    @Before
    public void setUp() {
        // The settings side, as MainActivity.onCreate sets it up, for a paired computer whose rider
        // granted the permissions the alert switches ask for and agreed to SMS alerts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        PermissionHelper.instance.activity = activity;
        SensorStore2.INSTANCE.prefs = activity.getSharedPreferences("bluetooth_smart", 0);
        PushPreferences.primary.prefs = activity.getSharedPreferences("consent", 0);
        SensorStore2.INSTANCE.prefs.edit().putString(DEVICE, "CC-GPS200").commit();
        PushPreferences.primary.prefs.edit().putLong("sms", 1L).commit();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS");
        settings = new DeviceSettings(DEVICE, 0);

        service = Robolectric.buildService(LoggerService.class).get();
        computer = new CyclingComputer(service, Looper.getMainLooper());
        // As LoggerService.onCreate joins the computers that setNotifications hands the alerts to.
        service.mCyclingComputer = computer;
        service.deviceController = new DeviceController(service, null);
        service.computerBridge = new ComputerBridge();
        service.computerBridge.computer = service.mCyclingComputer2 = new CyclingComputer2();
        // As LoggerService.onCreate registers them.
        IntentFilter system = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        system.addAction(service.getPackageName() + ".cc.RD500B.SMS_RECEIVED");
        service.registerReceiver(computer.resetTask, system);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(service);
        local.registerReceiver(computer.timer.queueTimer, new IntentFilter("ACTION_PACKET_MESSAGE"));
        IntentFilter packets = new IntentFilter("ACTION_NOTIFICATION_POSTED");
        packets.addAction("ACTION_MAIL_INFO");
        packets.addAction("ACTION_PACKET_CALLER");
        local.registerReceiver(computer.pauseTask, packets);
    }

    /** Hands the settings to the logger service's binder as SettingSyncTask kind 7 does. */
    private void apply() throws Exception {
        new SettingSyncTask(settings.buildNotifications(), 7).onServiceReady(service.mBinder);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private void receiveSms() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {hex(PDU)});
        sms.putExtra("format", "3gpp");
        new SMSReceiver().onReceive(service, sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsSenderIsQueuedForTheComputerOnlyWhenSmsAlertsAreOn() throws Exception {
        receiveSms();
        assertTrue(computer.eventQueue.isEmpty());

        settings.setSwitch(4, true);
        apply();
        receiveSms();
        ((SmsTask) computer.eventQueue.poll()).next();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, computer.timer.noticeCount);
        LogMessage message = computer.timer.poll();
        assertEquals(5, message.type);
        assertEquals("+31641600986", message.text);
    }

    private void post(MyNotificationListenerService listener, String pkg, int id, String ticker, long time) {
        Notification n = new Notification();
        n.tickerText = ticker;
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, time));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchedAppNotificationsAreQueuedOnceAndGmailTickerOnlyInAscii() throws Exception {
        MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).get();
        computer.timer.recentMessages.add("com.whatsapp");
        computer.timer.recentMessages.add("com.google.android.gm");

        post(listener, "com.whatsapp", 1, "hi", 1000L);
        // The same text updated within 5 s is not a new message; an unwatched app is ignored.
        post(listener, "com.whatsapp", 1, "hi", 3000L);
        post(listener, "com.skype.raider", 1, "call", 3000L);
        assertEquals(1, computer.timer.warningCount);
        LogMessage whatsapp = computer.timer.poll();
        assertEquals(6, whatsapp.type);
        assertEquals("Other", whatsapp.text);
        assertNull(computer.timer.poll());

        // Gmail counts only with Gmail alerts on; its ticker goes along if plain ASCII.
        post(listener, "com.google.android.gm", 0, "Ride at 7", 1000L);
        assertNull(computer.timer.poll());
        settings.setSwitch(65536, true);
        apply();
        post(listener, "com.google.android.gm", 0, "Ride at 8", 10000L);
        post(listener, "com.google.android.gm", 0, "Café", 20000L);
        assertEquals(2, computer.timer.alertCount);
        assertEquals("Ride at 8", computer.timer.poll().text);
        assertEquals("Other", computer.timer.poll().text);
    }

    @Test
    public void callerNumberReachesTheComputerAndAnUnansweredCallIsCounted() throws Exception {
        computer.lapTask.onCallStateChanged(1, "090-1234-5678");
        assertTrue(computer.eventQueue.isEmpty());

        settings.setSwitch(2, true);
        apply();
        computer.lapTask.onCallStateChanged(1, "090-1234-5678");
        ((NotificationTask) computer.eventQueue.poll()).next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09012345678", computer.notifyState.payload);
        computer.lapTask.onCallStateChanged(0, "");
        assertEquals(1, computer.notifyState.flags);

        // A withheld number shows as "Other".
        computer.lapTask.onCallStateChanged(1, "");
        ((NotificationTask) computer.eventQueue.poll()).next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other", computer.notifyState.payload);
    }

    @Test
    public void newMailSendersAreQueuedWhenMailAlertsAreOn() throws Exception {
        Intent info = new Intent("ACTION_MAIL_INFO");
        ArrayList<Mail.Summary> mails = new ArrayList<>();
        mails.add(new Mail.Summary("club@example.com", "Club Ride", 0L, false));
        mails.add(new Mail.Summary("x@example.com", "=?UTF-8?B?w6k=?=", 0L, false));
        info.putParcelableArrayListExtra("newMailSummaries", mails);
        LocalBroadcastManager.getInstance(service).sendBroadcast(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(computer.eventQueue.isEmpty());

        settings.setSwitch(8, true);
        apply();
        LocalBroadcastManager.getInstance(service).sendBroadcast(info);
        shadowOf(Looper.getMainLooper()).idle();
        ((NotificationTask) computer.eventQueue.poll()).next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, computer.timer.alertCount);
        assertEquals("Club Ride", computer.timer.poll().text);
        // An encoded name is not shown; the address is.
        assertEquals("x@example.com", computer.timer.poll().text);
    }

    private byte battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 200);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        computer.resetTask.onReceive(service, intent);
        return computer.packetState.phoneBattery;
    }

    @Test
    public void phoneBatteryIsSentWithTheLowFlagBelowTheThreshold() throws Exception {
        // The battery alert (switch 1) is on by default.
        settings.setSwitch(1, false);
        settings.setBatteryLevel(20);
        apply();
        assertEquals(15, battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        settings.setSwitch(1, true);
        apply();
        assertEquals((byte) (0x80 | 15), battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(45, battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals((byte) 0xff, battery(30, BatteryManager.BATTERY_STATUS_CHARGING));
    }
}
