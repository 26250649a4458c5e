package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePagesTest.row;
import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.pair;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import app.broadcast.LoggerServiceStub;
import app.core2.ViewUtils;
import app.cycling.core.CyclingComputer;
import app.ui.DestinationView;
import app.ui.DeviceView;
import app.ui.NotificationSettingsView;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.MyNotificationListenerService;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Computer;

/**
 * With the stand-in computer paired and connected, the user sets up the alerts on the
 * computer's Notification page, and the phone's alerts reach the computer.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS, which takes the mail server's test certificate
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class PhoneAlertJobsTest {

    static final String ADDRESS = "C0:00:00:00:01:00";
    /** A GSM SMS-DELIVER from +31641600986. */
    static final byte[] PDU = new java.math.BigInteger(
            "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
    GreenMail mailServer;

    @After
    public void stopMailServer() {
        if (mailServer != null) mailServer.stop();
    }

    static LoggerService service(MainActivity main) {
        return ((LoggerServiceStub) main.serviceConnector.service).service;
    }

    /** The page now shown on the Device page's flipper. */
    static View current(View page) {
        return ((ViewFlipper) ViewUtils.getParentFlipper(page)).getCurrentView();
    }

    /** Slides the switch to the state and allows what the app asks on the way. */
    static void slide(View page, int id, boolean on) {
        SlideSwitch slide = page.findViewById(id);
        slide.setCurrentItem(on ? slide.checkedPosition : slide.checkedPosition ^ 1);
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing() && ask.findViewById(android.R.id.button1) != null) {
            ask.findViewById(android.R.id.button1).performClick();
            idle();
        }
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }


    /** Starts the app, pairs the stand-in computer and opens its Notification page. */
    static NotificationSettingsView notificationPage(MainActivity main) throws Exception {
        DeviceView devices = pair(main, 1);
        await("connected", () -> service(main).deviceController.address != null);
        assertTrue(row(devices, main.getString(R.string.product_sc100b)).performClick());
        idle();
        assertTrue(current(devices).findViewById(R.id.button_notification_setting).performClick());
        idle();
        return (NotificationSettingsView) current(devices);
    }

    /** Whether the computer was sent the alert frame: its flag, mode, length and at most 12 bytes of text. */
    static boolean shown(Computer computer, int flag, int mode, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, 12);
        for (byte[] frame : computer.written(Computer.ALERT)) {
            if (frame[0] == flag && frame[1] == mode && frame[2] == length
                    && Arrays.equals(Arrays.copyOfRange(frame, 3, 3 + length), Arrays.copyOf(bytes, length))) return true;
        }
        return false;
    }

    /** Whether a status sent on 4059 carried the phone's battery and the unanswered calls: its first part's fields 1 and 2. */
    static boolean statusSent(Computer computer, int battery, int missedCalls) {
        for (byte[] status : computer.written(Computer.base(0x4059))) {
            if (status[1] == 0 && (status[2] & 3) == 3 && status[5] == (byte) battery && status[6] == missedCalls) return true;
        }
        return false;
    }

    @Test
    public void alertSettingsAreStoredAndPhoneAlertsReachTheComputer() throws Exception {
        mailServer = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        mailServer.start();
        GreenMailUser rider = mailServer.setUser("rider@example.com", "rider", "secret");
        // the mail server on this machine, as the settings point the app at it
        System.setProperty("mail.imaps.port", String.valueOf(mailServer.getImaps().getPort()));
        System.setProperty("mail.imaps.ssl.trust", "127.0.0.1");
        Computer computer = Computer.near(Computer.Model.SC100B, ADDRESS);
        // the phone has WhatsApp, and the rider let the app read notifications (Android's settings)
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        whatsApp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        MainActivity main = startWithBluetooth();
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                main.getPackageName() + "/" + MyNotificationListenerService.class.getName());
        NotificationSettingsView page = notificationPage(main);

        slide(page, R.id.slide_incoming_call, true);
        slide(page, R.id.slide_sms_notification, true);
        slide(page, R.id.slide_email_notification, true);
        slide(page, R.id.slide_battery_capacity_alert, true);
        ArrayList<View> rows = new ArrayList<>();
        page.findViewById(R.id.group_messaging).findViewsWithText(rows, "WhatsApp", View.FIND_VIEWS_WITH_TEXT);
        slide((View) rows.get(0).getParent(), R.id.slide, true);
        // the battery threshold
        assertTrue(page.findViewById(R.id.button_notification_value).performClick());
        idle();
        View percent = current(page);
        percent.findViewById(R.id.button_percent_30).performClick();
        idle();
        main.functionView.getButton().performClick();
        idle();
        // a mail account on this machine's server: Add account, Other, the form
        ArrayList<View> add = new ArrayList<>();
        page.findViewsWithText(add, main.getString(R.string.add_account), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(add.get(0).performClick());
        idle();
        assertTrue(current(page).findViewById(R.id.button_etc).performClick());
        idle();
        DestinationView form = (DestinationView) current(page);
        type(form, R.id.edit_email, "rider@example.com");
        type(form, R.id.edit_hostname, "127.0.0.1");
        type(form, R.id.edit_username, "rider");
        assertFalse("an empty password keeps Add off", form.findViewById(R.id.button_add).isEnabled());
        type(form, R.id.edit_password, "secret");
        assertTrue(form.findViewById(R.id.button_add).performClick());
        LoggerService service = service(main);
        await("the account reaches the mail poll", () -> service.mailPoller.summaries.size() == 1);
        assertEquals("127.0.0.1", ((MailAccount) service.mailPoller.summaries.get(0)).hostname);
        CyclingComputer cc = service.mCyclingComputer;
        assertTrue(cc.notifications.phoneStateAllowed && cc.notifications.smsAllowed && cc.notifications.switch8Enabled
                && cc.notifications.switch1Enabled);
        assertEquals(30, cc.notifications.batteryLevel);
        await("the first poll read the empty inbox", () -> service.mailPoller.listeners.get(0) != null);

        // A call rings; on this Android the call callback gives no number, so the app shows "Other"
        TelephonyManager phone = main.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0901234567");
        await("the caller reaches the computer", () -> shown(computer, 8, 3, "Other"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // An SMS, as the phone broadcasts it
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {PDU});
        sms.putExtra("format", "3gpp");
        main.sendBroadcast(sms);
        // Two new mails on the server; the rider picks another check interval, which polls at once
        rider.deliver(GreenMailUtil.createTextEmail("rider@example.com", "Alexander Hamilton <alex@example.com>", "Ride", "7 am",
                mailServer.getImaps().getServerSetup()));
        rider.deliver(GreenMailUtil.createTextEmail("rider@example.com", "=?UTF-8?Q?Caf=C3=A9_Club?= <club@example.com>", "Club", "Sunday",
                mailServer.getImaps().getServerSetup()));
        for (int back = 0; back < 3 && current(page) != page; back++) {
            main.functionView.getButton().performClick();
            idle();
        }
        assertTrue(page.findViewById(R.id.button_interval).performClick());
        idle();
        ((RadioButton) current(page).findViewById(R.id.button_min_10)).setChecked(true);
        idle();
        main.functionView.getButton().performClick();
        // WhatsApp posts a notification
        MyNotificationListenerService listener = Robolectric.setupService(MyNotificationListenerService.class);
        Notification message = new Notification();
        message.tickerText = "See you at 7";
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, message,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // The phone's battery falls to 25 % of 100
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 25);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        main.sendStickyBroadcast(battery);

        await("the SMS sender reaches the computer", () -> shown(computer, 16, 5, "+31641600986"));
        await("the first mail's sender", () -> shown(computer, 4, 4, "Alexander Hamilton"));
        // a name in another script is not shown: its address is
        await("the second mail's address", () -> shown(computer, 4, 4, "club@example.com"));
        await("the WhatsApp notification", () -> shown(computer, 16, 6, "Other"));
        await("the battery under the threshold, flagged low, and the unanswered call", () -> statusSent(computer, 0x80 | 25, 1));

        // the saved account opens from its row with its address, host and service, and Delete removes it
        ArrayList<View> saved = new ArrayList<>();
        page.findViewsWithText(saved, "rider@example.com", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(saved.get(0).performClick());
        idle();
        DestinationView opened = (DestinationView) current(page);
        assertEquals("rider@example.com", ((EditText) opened.findViewById(R.id.edit_email)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) opened.findViewById(R.id.edit_hostname)).getText().toString());
        assertEquals(R.drawable.mail_etc_noline,
                shadowOf(((ImageView) opened.findViewById(R.id.image_service)).getDrawable()).getCreatedFromResId());
        assertTrue(opened.findViewById(R.id.button_add).performClick());
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        await("the account is gone", () -> service.mailPoller.summaries.isEmpty());
        assertFalse(DevicePairingTest.shows(current(page), "rider@example.com"));
    }

    @Test
    public void computerTakenAwayWithSecurityOnAlertsThePhone() throws Exception {
        Computer computer = Computer.near(Computer.Model.SC100B, ADDRESS);
        MainActivity main = startWithBluetooth();
        pair(main, 1);
        await("connected", () -> service(main).deviceController.address != null);
        // General -> Security: the computer's switch on
        app.ui.SideMenuView menu = MainNavigationTest.tapMenu(main, R.id.button_general);
        assertTrue(menu.currentView.findViewById(R.id.button_security).performClick());
        idle();
        View security = MainNavigationTest.find(menu.currentView, app.ui.SecuritySettingsView.class);
        slide(security, R.id.slide_computer, true);
        assertEquals(1, service(main).autoPauseState & 1);
        // the computer is carried out of reach
        shadowOf(computer.gatt).notifyDisconnection(ADDRESS);
        await("the alert shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DevicePairingTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The paired computer lost its link"));
    }
}
