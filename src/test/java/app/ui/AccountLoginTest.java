package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

import androidx.loader.app.LoaderManager;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WebStandIn;

/**
 * Vendor cloud login and TrainingPeaks SOAP login: the account settings page's add button
 * runs AccountAuthLoader through the host's LoaderManager against the web stand-in
 * (standin.WebStandIn) on the settings' addresses; TaskRunner(18) stores the credentials encoded on success.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private ViewFlipper flipper;
    private AccountSettingView page;
    private AppPreferences store;

    @Before
    public void setUp() throws Exception {
        WebStandIn.start();

        // MainActivity's class loads the native library; its start sets the login form's names
        // (here the stand-in's) and points the account store at the "account" preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AndroidCompatHelper.emailFormKey = "login_id";
        AndroidCompatHelper.passwordFormKey = "password";
        AndroidCompatHelper.responseKey = "Session";
        store = AppPreferences.INSTANCE;
        store.prefs = main.getSharedPreferences("account", 0);
        store.prefs.edit().clear().commit();

        // A started host gives the loaders and the progress dialog their managers.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        LoaderManagerDelegate loaders = new LoaderManagerDelegate();
        loaders.loaderManager = LoaderManager.getInstance(host);
        FragmentManagerDelegate fragments = new FragmentManagerDelegate();
        fragments.delegate = host.getSupportFragmentManager();
        ExternalServiceAccount account = new ExternalServiceAccount(host, loaders, null, null);
        AccountView accounts = new AccountView(host, fragments, account);
        accounts.setFunctionView(new FunctionView(host, null));
        flipper = new ViewFlipper(host);
        flipper.addView(accounts);
    }

    /** The account page's Atlas row: the settings page opens next in the flipper. */
    private void open(MapProvider provider) {
        AccountView.authenticate((AccountView) flipper.getChildAt(0), provider);
        page = (AccountSettingView) flipper.getChildAt(1);
        assertEquals(ListAction.Add, page.mode);
    }

    private void logIn(String name, String password) throws Exception {
        ((EditText) page.findViewById(R.id.edit_account)).setText(name);
        ((EditText) page.findViewById(R.id.edit_password)).setText(password);
        page.findViewById(R.id.button_add).performClick();
        // The loader runs on a background thread; its result is posted to the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void atlasLoginPostsTheFormAndStoresTheAccountEncoded() throws Exception {
        open(MapProvider.FenmenoAtlas);

        // The stand-in checks the form's fields against its accounts; a refused login stores nothing.
        logIn("rider@example.com", "wrong");
        assertEquals(null, store.getCredentials()[0]);

        logIn("rider@example.com", "pa55");
        assertEquals("rider@example.com", store.getCredentials()[0]);
        assertEquals("pa55", store.getCredentials()[1]);
        assertTrue(store.isAtlasAvailable());
        assertFalse(String.valueOf(store.prefs.getAll()).contains("pa55"));
        // The app went back to the account list; opened again, the settings page shows the
        // stored account with the delete button.
        assertEquals(0, flipper.getDisplayedChild());
        AccountView.authenticate((AccountView) flipper.getChildAt(0), MapProvider.FenmenoAtlas);
        page = (AccountSettingView) flipper.getChildAt(1);
        assertEquals(ListAction.Delete, page.mode);
        assertEquals("rider@example.com", ((EditText) page.findViewById(R.id.edit_account)).getText().toString());
    }

    @Test
    public void trainingPeaksLoginPostsSoapAndStoresTheAccountEncoded() throws Exception {
        open(MapProvider.FenmenoAtlas);
        // The legacy SOAP check runs for a page of the TrainingPeaks type.
        page.type = MapProvider.TrainingPeaks;

        // The stand-in reads the envelope's account and the SOAPAction, and refuses a wrong password.
        logIn("tp-rider", "wrong");
        assertEquals(null, store.getDecoded("tp_account"));
        logIn("tp-rider", "tp<pass>");
        assertEquals("tp-rider", store.getDecoded("tp_account"));
        assertEquals("tp<pass>", store.getDecoded("tp_password"));
        assertFalse(String.valueOf(store.prefs.getAll()).contains("tp-rider"));
        assertTrue(store.prefs.getBoolean("tp_availability", false));
        assertEquals(0, flipper.getDisplayedChild());
    }
}
