package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The web services' stand-in (package {@code standin}, main class {@code standin.WebStandIn}): one
 * small server on this machine for the services that the app calls and that can't be had here:
 * the vendor cloud (account login, ride upload), Strava and TrainingPeaks (plain OAuth sign-in,
 * athlete, uploads, the SOAP login), the maps web service and the firmware server. It listens on
 * every loopback address:port that the app's settings name (src/main/resources/ble/protocol/
 * api-endpoints.properties or the file in the system property "cycling.endpoints", and
 * stubs/native/tags.properties or "cycling.tags") and answers from its own data files in
 * stubs/server/ (property "standin.files"); what is uploaded is stored in target/standin/
 * (property "standin.data"). Not the real services: no real security, no real firmware.
 *
 * Run on its own from the project root: see the README, section "Stand-ins". Tests call
 * {@link #start()} (once per JVM: later calls do nothing) and may {@link #stop()} it.
 * A service is one small class implementing {@link Service}, registered in {@link #services}.
 */
public final class WebStandIn {

    /** One web service: answers the calls under the paths it is registered for. */
    public interface Service {
        void handle(Call call) throws IOException;
    }

    /** Each service, under the path prefixes it answers (one line each). */
    static void services(Map<String, Service> routes) {
        VendorCloud cloud = new VendorCloud();
        DriveService drive = new DriveService();
        for (String path : new String[]{"/atlas/", "/atlas-test/", "/sync/", "/sync-alt/", "/sync-sandbox/"}) {
            routes.put(path, cloud);
        }
        routes.put("/strava/", new StravaService());
        routes.put("/trainingpeaks/", new TrainingPeaksService());
        routes.put("/software/", new FirmwareServer());
        routes.put("/sns/", new SnsService());
        routes.put("/cognito/", new IdentityService());
        routes.put(URI.create(TAGS.getProperty("tag2.0")).getPath(), new MapsService());
        for (String path : new String[]{"/drive/v3/", "/upload/drive/v3/", "/download/drive/v3/"}) routes.put(path, drive);
    }

    public static final File FILES = new File(System.getProperty("standin.files", "stubs/server"));
    public static final File DATA = new File(System.getProperty("standin.data", "target/standin"));
    /** Names and values of the native library's stand-in settings (tags.properties), shared with the app. */
    public static final Properties TAGS = load(System.getProperty("cycling.tags", "stubs/native/tags.properties"));
    public static final Properties ENDPOINTS = load(System.getProperty("cycling.endpoints",
            "src/main/resources/ble/protocol/api-endpoints.properties"));

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final Map<String, File> lastStored = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 10);

    private WebStandIn() {
    }

    public static void main(String[] args) throws Exception {
        for (InetSocketAddress address : start()) {
            System.out.println("web stand-in on http://" + address.getHostString() + ":" + address.getPort() + "/");
        }
    }

    /**
     * Starts the stand-in on each address of the settings, unless it runs already in this JVM. A port
     * that another process holds is tried again for up to two minutes (another test run may be ending).
     */
    public static synchronized List<InetSocketAddress> start() throws IOException {
        List<InetSocketAddress> addresses = new ArrayList<>();
        if (servers.isEmpty()) {
            Map<String, Service> routes = new LinkedHashMap<>();
            services(routes);
            for (InetSocketAddress address : addresses()) {
                HttpServer server = bind(address);
                for (Map.Entry<String, Service> route : routes.entrySet()) {
                    Service service = route.getValue();
                    server.createContext(route.getKey(), exchange -> serve(service, exchange));
                }
                server.start();
                servers.add(server);
            }
        }
        for (HttpServer server : servers) {
            addresses.add(server.getAddress());
        }
        return addresses;
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The latest file that a service stored (an upload), or null. */
    public static File lastStored(String service) {
        return lastStored.get(service);
    }

    private static HttpServer bind(InetSocketAddress address) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(address, 0);
            } catch (BindException e) {
                if (attempt >= 240) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    /** The distinct host:port of every http address in the settings. */
    static List<InetSocketAddress> addresses() {
        TreeSet<String> seen = new TreeSet<>();
        List<InetSocketAddress> list = new ArrayList<>();
        for (Properties settings : new Properties[]{ENDPOINTS, TAGS}) {
            for (String name : settings.stringPropertyNames()) {
                String value = settings.getProperty(name);
                if (!value.startsWith("http://")) continue;
                URI uri = URI.create(value);
                if (seen.add(uri.getHost() + ":" + uri.getPort())) {
                    list.add(new InetSocketAddress(uri.getHost(), uri.getPort()));
                }
            }
        }
        return list;
    }

    private static void serve(Service service, HttpExchange exchange) throws IOException {
        try {
            service.handle(new Call(exchange));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer had begun
            }
        } finally {
            exchange.close();
        }
    }

    static Properties load(String path) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in settings missing: " + path, e);
        }
        return properties;
    }

    /** The lines of a data file in stubs/server/, split at whitespace; # starts a comment. */
    public static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(FILES, name).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\s+"));
        }
        return rows;
    }

    /** The row of a data file whose first column is key, or null. */
    public static String[] row(String name, String key) throws IOException {
        for (String[] row : table(name)) {
            if (row[0].equals(key)) return row;
        }
        return null;
    }

    /** Stores bytes in the data folder as service-id.extension and answers the id. */
    public static String store(String service, String extension, byte[] bytes) throws IOException {
        String id = String.valueOf(ids.incrementAndGet());
        File file = new File(DATA, service + "/" + id + extension);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        lastStored.put(service, file);
        return id;
    }

    /** A new random token. */
    public static String token(String kind) {
        return kind + "-" + java.util.UUID.randomUUID();
    }

    /** One request and its answer. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String path;
        public final byte[] body;
        /** The query's and the form's fields (url-encoded or multipart); files in {@link #files}. */
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            this.body = exchange.getRequestBody().readAllBytes();
            decode(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decode(text());
            } else if (type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String field(String name) {
            return fields.get(name);
        }

        /** The bearer token of the Authorization header, else the named field. */
        public String bearer(String field) {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : field(field);
        }

        public void reply(int code, String type, String text) throws IOException {
            reply(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public void reply(int code, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void json(int code, String json) throws IOException {
            reply(code, "application/json; charset=utf-8", json);
        }

        public void xml(String xml) throws IOException {
            reply(200, "text/xml; charset=utf-8", xml);
        }

        public void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }

        public void notFound() throws IOException {
            reply(404, "text/plain", "no such resource: " + path);
        }

        private void decode(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String mark = "--" + boundary;
            int at = all.indexOf(mark);
            while (at >= 0) {
                int start = all.indexOf("\r\n", at) + 2;
                int next = all.indexOf(mark, start);
                if (start < 2 || next < 0) break;
                int split = all.indexOf("\r\n\r\n", start);
                String head = all.substring(start, split);
                byte[] content = java.util.Arrays.copyOfRange(body, split + 4, Math.max(split + 4, next - 2));
                String name = attribute(head, "name");
                if (name != null) {
                    if (attribute(head, "filename") != null) files.put(name, content);
                    else fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static String attribute(String head, String name) {
            int at = head.indexOf(" " + name + "=\"");
            if (at < 0) at = head.indexOf(";" + name + "=\"");
            if (at < 0) return null;
            int start = at + name.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }
    }
}
