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
 * on computer.notifications as LoggerServiceStub.setNotifications hands them in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {

    // A GSM SMS-DELIVER from +31641600986.
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private LoggerService service;
    private CyclingComputer computer;

    @Before
    public void setUp() {
        service = Robolectric.buildService(LoggerService.class).get();
        computer = new CyclingComputer(service, Looper.getMainLooper());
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
    public void smsSenderIsQueuedForTheComputerOnlyWhenSmsAlertsAreOn() {
        receiveSms();
        assertTrue(computer.eventQueue.isEmpty());

        computer.notifications.smsEnabled = true;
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
    public void watchedAppNotificationsAreQueuedOnceAndGmailTickerOnlyInAscii() {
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
        computer.notifications.gmailEnabled = true;
        post(listener, "com.google.android.gm", 0, "Ride at 8", 10000L);
        post(listener, "com.google.android.gm", 0, "Café", 20000L);
        assertEquals(2, computer.timer.alertCount);
        assertEquals("Ride at 8", computer.timer.poll().text);
        assertEquals("Other", computer.timer.poll().text);
    }

    @Test
    public void callerNumberReachesTheComputerAndAnUnansweredCallIsCounted() {
        computer.lapTask.onCallStateChanged(1, "090-1234-5678");
        assertTrue(computer.eventQueue.isEmpty());

        computer.notifications.enabled = true;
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
    public void newMailSendersAreQueuedWhenMailAlertsAreOn() {
        Intent info = new Intent("ACTION_MAIL_INFO");
        ArrayList<Mail.Summary> mails = new ArrayList<>();
        mails.add(new Mail.Summary("club@example.com", "Club Ride", 0L, false));
        mails.add(new Mail.Summary("x@example.com", "=?UTF-8?B?w6k=?=", 0L, false));
        info.putParcelableArrayListExtra("newMailSummaries", mails);
        LocalBroadcastManager.getInstance(service).sendBroadcast(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(computer.eventQueue.isEmpty());

        computer.notifications.mailEnabled = true;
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
    public void phoneBatteryIsSentWithTheLowFlagBelowTheThreshold() {
        computer.notifications.lowBatteryLevel = 20;
        assertEquals(15, battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        computer.notifications.lowBatteryAlert = true;
        assertEquals((byte) (0x80 | 15), battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(45, battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals((byte) 0xff, battery(30, BatteryManager.BATTERY_STATUS_CHARGING));
    }
}
