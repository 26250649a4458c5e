package app.trip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ble.SensorStore2;
import app.cycling.callback.PermissionHelper;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.Notifications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J36 notification settings of a paired computer: the per-device switches (DeviceSettings over
 * SensorStore2's prefs), gated by the runtime permissions and the SMS consent, as
 * buildNotifications hands them to the logger service.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    private static final String DEVICE = "C0:11:22:33:44:55";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // As MainActivity.onCreate sets them up.
        PermissionHelper.instance.activity = activity;
        SensorStore2.INSTANCE.prefs = activity.getSharedPreferences("bluetooth_smart", 0);
        PushPreferences.primary.prefs = activity.getSharedPreferences("consent", 0);
        SensorStore2.INSTANCE.prefs.edit().putString(DEVICE, "CC-GPS200").commit();
    }

    @Test
    public void callAndSmsSwitchesCountOnlyWithPermissionsAndConsent() {
        DeviceSettings settings = new DeviceSettings(DEVICE, 0);
        settings.setSwitch(2, true);
        settings.setSwitch(4, true);
        settings.setBatteryLevel(30);
        Notifications denied = settings.buildNotifications();
        assertFalse(denied.phoneStateAllowed);
        assertFalse(denied.smsAllowed);
        assertEquals(30, denied.batteryLevel);

        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS");
        assertTrue(settings.buildNotifications().phoneStateAllowed);
        // SMS also needs the one-time consent answered yes.
        assertFalse(settings.buildNotifications().smsAllowed);
        PushPreferences.primary.prefs.edit().putLong("sms", 1L).commit();
        assertTrue(settings.buildNotifications().smsAllowed);

        settings.setSwitch(4, false);
        assertFalse(settings.buildNotifications().smsAllowed);
    }

    @Test
    public void settingsOfAnUnpairedDeviceAreNotStored() {
        DeviceSettings stranger = new DeviceSettings("C0:00:00:00:00:01", 0);
        stranger.setSwitch(2, true);
        stranger.setBatteryLevel(30);
        assertFalse(stranger.hasSwitch(2));
        assertEquals(10, stranger.getBatteryLevel());
    }
}
