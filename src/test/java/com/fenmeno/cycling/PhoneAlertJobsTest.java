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
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import app.broadcast.LoggerServiceStub;
import app.core2.ViewUtils;
import app.cycling.core.CyclingComputer;
import app.ui.DestinationView;
import app.ui.DeviceView;
import app.ui.NotificationSettingsView;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Computer;

/**
 * J36-J42: with the stand-in computer paired and connected, the user sets up the alerts on the
 * computer's Notification page, and the phone's alerts reach the computer.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS, which takes the mail server's test certificate
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class PhoneAlertJobsTest {

    static final String ADDRESS = "C0:00:00:00:01:00";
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

    @Test
    public void alertSettingsAreStoredAndPhoneAlertsReachTheComputer() throws Exception {
        mailServer = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        mailServer.start();
        mailServer.setUser("rider@example.com", "rider", "secret");
        // the mail server on this machine, as the settings point the app at it
        System.setProperty("mail.imaps.port", String.valueOf(mailServer.getImaps().getPort()));
        System.setProperty("mail.imaps.ssl.trust", "127.0.0.1");
        Computer computer = Computer.near(Computer.Model.SC100B, ADDRESS);
        MainActivity main = startWithBluetooth();
        // the rider let the app read notifications (Android's settings)
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                main.getPackageName() + "/" + com.fenmeno.cycling.service.MyNotificationListenerService.class.getName());
        NotificationSettingsView page = notificationPage(main);

        slide(page, R.id.slide_incoming_call, true);
        slide(page, R.id.slide_sms_notification, true);
        slide(page, R.id.slide_email_notification, true);
        slide(page, R.id.slide_battery_capacity_alert, true);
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
        assertEquals("127.0.0.1", ((MailAccount) service.mailPoller.summaries.get(0)).host);

        CyclingComputer cc = service.mCyclingComputer;
        assertTrue(cc.notifications.phoneStateAllowed && cc.notifications.smsAllowed && cc.notifications.switch8Enabled
                && cc.notifications.switch1Enabled);
        assertEquals(30, cc.notifications.batteryLevel);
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
        assertTrue(DevicePairingTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.mes_security_computer)));
    }
}
