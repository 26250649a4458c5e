package app.trip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Linked accounts: tokens and logins are kept encoded (XmlParser.convertToBin) in the
 * "account" preferences and read back decoded by AppPreferences.getAccounts for uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTokensTest {

    private AppPreferences store;

    @Before
    public void setUp() {
        // MainActivity's class loads the native library; onCreate points the store here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        store = AppPreferences.INSTANCE;
        store.prefs = activity.getSharedPreferences("account", 0);
    }

    @Test
    public void storedTokensComeBackDecodedForTheUpload() {
        store.putEncoded("strava_access_token", "strava-access-1");
        store.setStravaRefreshToken("strava-refresh-1");
        store.putEncoded("tp_access_token", "tp-refresh-1");
        store.putEncoded("twitter_access_token", "tw-token");
        store.putEncoded("twitter_access_secret", "tw-secret");
        store.putEncoded("fenmeno_atlas_test_account", "rider@example.com");
        store.putEncoded("fenmeno_atlas_test_password", "pa55");
        store.prefs.edit().putBoolean("fenmeno_atlas_test_availability", true).commit();

        // Nothing is kept in plain text.
        for (Object value : store.prefs.getAll().values()) {
            assertFalse(String.valueOf(value).contains("strava-access-1"));
            assertFalse(String.valueOf(value).contains("pa55"));
        }
        Accounts accounts = store.getAccounts();
        assertEquals("strava-access-1", accounts.stravaAccessToken);
        assertEquals("strava-refresh-1", accounts.stravaRefreshToken);
        assertEquals("tp-refresh-1", accounts.trainingPeaksRefreshToken);
        assertEquals("tw-token", accounts.twitterToken);
        assertEquals("tw-secret", accounts.twitterTokenSecret);
        // Only the test server's login is switched on: the upload goes there.
        assertTrue(accounts.useAlternateServer);
        assertEquals("rider@example.com", accounts.loginId);
        assertEquals("pa55", accounts.password);
    }

    @Test
    public void aValueStoredBeforeEncodingIsReadAsStored() {
        SharedPreferences.Editor editor = store.prefs.edit();
        editor.putString("strava_account", "Old Rider");
        editor.commit();
        assertEquals("Old Rider", ExternalServiceAccount.getStravaAccount());

        store.setStravaAccount("New Rider");
        assertEquals("New Rider", ExternalServiceAccount.getStravaAccount());
    }
}
