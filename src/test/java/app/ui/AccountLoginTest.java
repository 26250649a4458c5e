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

import ble.protocol.ApiEndpoints;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J48 vendor cloud login and J50 TrainingPeaks SOAP login: the account settings page's add button
 * runs AccountAuthLoader through the host's LoaderManager against stand-in servers on this
 * machine; TaskRunner(18) stores the credentials encoded on success.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private HttpServer server;
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final Map<String, String> soapAction = new ConcurrentHashMap<>();
    private ViewFlipper flipper;
    private AccountSettingView page;
    private AppPreferences store;

    @Before
    public void setUp() throws Exception {
        int port = URI.create(ApiEndpoints.ATLAS_LOGIN_URL).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.put(path, body);
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (action != null) soapAction.put(path, action);
            String answer;
            if (path.equals("/atlas/login")) {
                answer = body.contains("pa55") ? "<r><ServerStatus>success</ServerStatus><Session>S1</Session></r>"
                        : "<r><ServerStatus>error</ServerStatus></r>";
            } else {
                answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><AuthenticateAccountResponse><AuthenticateAccountResult>true"
                        + "</AuthenticateAccountResult></AuthenticateAccountResponse></soap:Body></soap:Envelope>";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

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

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void logIn(String name, String password) throws Exception {
        ((EditText) page.findViewById(R.id.edit_account)).setText(name);
        ((EditText) page.findViewById(R.id.edit_password)).setText(password);
        received.clear();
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

        logIn("rider@example.com", "wrong");
        assertTrue(received.get("/atlas/login").contains("wrong"));
        // A refused login stores nothing.
        assertEquals(null, store.getCredentials()[0]);

        logIn("rider@example.com", "pa55");
        String form = received.get("/atlas/login");
        assertTrue(form, form.contains("name=\"login_id\"") && form.contains("rider@example.com")
                && form.contains("name=\"password\"") && form.contains("pa55"));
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

        logIn("tp-rider", "tp<pass>");
        String envelope = received.get("/trainingpeaks/soap");
        assertTrue(envelope, envelope.contains("<soap:Body>") && envelope.contains("<AuthenticateAccount>")
                && envelope.contains("<username>tp-rider</username>")
                && envelope.contains("<password>tp&lt;pass&gt;</password>"));
        assertEquals("\"" + ApiEndpoints.TRAINING_PEAKS_SOAP_ACTION + "\"", soapAction.get("/trainingpeaks/soap"));
        assertEquals("tp-rider", store.getDecoded("tp_account"));
        assertEquals("tp<pass>", store.getDecoded("tp_password"));
        assertFalse(String.valueOf(store.prefs.getAll()).contains("tp-rider"));
        assertTrue(store.prefs.getBoolean("tp_availability", false));
        assertEquals(0, flipper.getDisplayedChild());
    }
}
