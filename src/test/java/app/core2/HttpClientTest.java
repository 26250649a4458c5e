package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import standin.WebStandIn;

/** The GET requests of the place and route look-ups (DataLoader, SettingsLoader) on the web stand-in's maps service. */
public class HttpClientTest {

    private String base;

    @Before
    public void startServer() throws Exception {
        WebStandIn.start();
        base = WebStandIn.TAGS.getProperty("tag2.0");
    }

    @Test
    public void keepsTheBodyOnlyOfASuccessfulAnswer() {
        HttpClient client = new HttpClient();
        assertEquals(200, client.sendGet(base + "search?text=kyoto&v=1&token=" + WebStandIn.TAGS.getProperty("tag.14")));
        String body = (String) client.connection;
        assertTrue(body, body.startsWith("{\"state\":\"OK\"") && body.contains("Kyoto Station") && body.endsWith("]}\n"));

        HttpClient missing = new HttpClient();
        assertEquals(404, missing.sendGet(base + "none"));
        assertNull(missing.connection);
        assertEquals(-1, missing.sendGet("no url"));
    }
}
