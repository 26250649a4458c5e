package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J28: the GET requests of the place and route look-ups (DataLoader, SettingsLoader) on a local server. */
public class HttpClientTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/place");
            byte[] body = "{\"status\":\"OK\",\n\"results\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void keepsTheBodyOnlyOfASuccessfulAnswer() {
        HttpClient client = new HttpClient();
        assertEquals(200, client.sendGet(base + "/place?q=kyoto"));
        assertEquals("{\"status\":\"OK\",\n\"results\":[]}\n", client.connection);

        HttpClient missing = new HttpClient();
        assertEquals(404, missing.sendGet(base + "/none"));
        assertNull(missing.connection);
        assertEquals(-1, missing.sendGet("no url"));
    }
}
