package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Google Drive's stand-in (Drive API v3) under /drive/v3/, /upload/drive/v3/ and /download/drive/v3/,
 * for the calls that the app's Drive client makes: about (the account's name from accounts.txt),
 * files listed by a query of "'id' in parents", "name = '...'", "mimeType = '...'" and "trashed =
 * false" clauses, a folder created from its metadata, a file created or updated
 * (X-HTTP-Method-Override: PATCH) through a resumable upload session that takes the content in
 * ranges, and a file's content (alt=media, with a Range). The bearer token names the account (the
 * host's sign-in stand-in gives it; no real security). Each account's files are kept in the data
 * folder as drive/ACCOUNT/ID.bin with their metadata in ID.properties.
 */
final class DriveService implements WebStandIn.Service {

    private static final Pattern CLAUSE = Pattern.compile("'([^']*)' in parents|(name|mimeType) = '([^']*)'|trashed = false");

    /** Open upload sessions by id: metadata, then the content received so far. */
    private final Map<String, Properties> sessions = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String account = call.bearer("access_token");
        if (account == null || WebStandIn.row("accounts.txt", account) == null) {
            call.json(401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        File folder = new File(WebStandIn.DATA, "drive/" + account);
        folder.mkdirs();
        String method = call.exchange.getRequestMethod();
        boolean upload = call.path.startsWith("/upload/");
        String path = call.path.substring(call.path.indexOf("/drive/v3/") + "/drive/v3/".length());
        String fileId = path.startsWith("files/") ? path.substring(6) : null;
        if (path.equals("about") && method.equals("GET")) {
            String[] person = WebStandIn.row("accounts.txt", account);
            call.json(200, "{\"user\":{\"displayName\":\"" + person[2] + " " + person[3] + "\",\"emailAddress\":\"" + account + "\"}}");
        } else if (path.equals("files") && method.equals("GET")) {
            list(call, folder);
        } else if (!upload && path.equals("files") && method.equals("POST")) {
            call.json(200, json(save(folder, metadata(text(call), null, folder), null)));
        } else if (upload && "resumable".equals(call.field("uploadType")) && call.field("upload_id") == null && method.equals("POST")) {
            Properties existing = fileId == null ? null : read(folder, fileId);
            if (fileId != null && (existing == null || !"PATCH".equals(call.header("X-HTTP-Method-Override")))) {
                call.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + fileId + "\"}}");
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, metadata(text(call), existing, folder));
            received.put(session, new ByteArrayOutputStream());
            call.exchange.getResponseHeaders().set("Location", "http://" + call.header("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            call.reply(200, "text/plain", new byte[0]);
        } else if (upload && call.field("upload_id") != null && method.equals("PUT")) {
            chunk(call, folder, call.field("upload_id"));
        } else if (fileId != null && "media".equals(call.field("alt")) && method.equals("GET")) {
            download(call, folder, fileId);
        } else {
            call.notFound();
        }
    }

    /** files.list: the files of the account that match every clause of q. */
    private void list(WebStandIn.Call call, File folder) throws IOException {
        String q = call.field("q") == null ? "" : call.field("q");
        List<Properties> found = new ArrayList<>();
        for (File file : folder.listFiles((dir, name) -> name.endsWith(".properties"))) {
            Properties meta = read(folder, file.getName().replace(".properties", ""));
            boolean match = true;
            for (String clause : q.isEmpty() ? new String[0] : q.split(" and ")) {
                Matcher m = CLAUSE.matcher(clause.trim());
                if (!m.matches()) {
                    call.json(400, "{\"error\":{\"code\":400,\"message\":\"Invalid Value\",\"location\":\"q\"}}");
                    return;
                }
                if (m.group(1) != null) {
                    match &= List.of(meta.getProperty("parents").split(",")).contains(m.group(1));
                } else if (m.group(2) != null) {
                    match &= m.group(3).equals(meta.getProperty(m.group(2)));
                }
            }
            if (match) found.add(meta);
        }
        StringBuilder out = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
        for (int i = 0; i < found.size(); i++) {
            out.append(i > 0 ? "," : "").append(json(found.get(i)));
        }
        call.json(200, out.append("]}").toString());
    }

    /** One range of an upload session; the last one stores the file and answers it. */
    private void chunk(WebStandIn.Call call, File folder, String session) throws IOException {
        Properties meta = sessions.get(session);
        String range = String.valueOf(call.header("Content-Range"));
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
        if (meta == null || !m.matches() || Long.parseLong(m.group(1)) != received.get(session).size()) {
            call.json(400, "{\"error\":{\"code\":400,\"message\":\"Invalid upload range: " + range + "\"}}");
            return;
        }
        ByteArrayOutputStream content = received.get(session);
        content.write(call.body);
        if (content.size() < Long.parseLong(m.group(3))) {
            call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
            call.reply(308, "text/plain", new byte[0]);
            return;
        }
        sessions.remove(session);
        received.remove(session);
        call.json(200, json(save(folder, meta, content.toByteArray())));
    }

    /** files.get with alt=media: the content, or the range that the Range header asks. */
    private void download(WebStandIn.Call call, File folder, String fileId) throws IOException {
        File content = new File(folder, fileId + ".bin");
        if (!content.exists()) {
            call.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + fileId + "\"}}");
            return;
        }
        byte[] bytes = Files.readAllBytes(content.toPath());
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(call.header("Range")));
        if (!m.matches()) {
            call.reply(200, "application/octet-stream", bytes);
            return;
        }
        int from = (int) Math.min(Long.parseLong(m.group(1)), bytes.length);
        int to = m.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        call.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        call.reply(206, "application/octet-stream", java.util.Arrays.copyOfRange(bytes, from, to + 1));
    }

    /** The request's text, which the client may send gzipped. */
    private static String text(WebStandIn.Call call) throws IOException {
        if (!"gzip".equals(call.header("Content-Encoding"))) return call.text();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(call.body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The metadata of a request body over an existing file's (or a new file's, in root): name,
     * mimeType, parents and appProperties, as the client sends them in JSON.
     */
    private static Properties metadata(String body, Properties existing, File folder) {
        Properties meta = new Properties();
        if (existing != null) {
            meta.putAll(existing);
        } else {
            meta.setProperty("id", UUID.randomUUID().toString().replace("-", ""));
            meta.setProperty("parents", "root");
            meta.setProperty("createdTime", Instant.now().toString());
        }
        Map<String, Object> json = Json.object(body.isEmpty() ? "{}" : body);
        for (String name : new String[]{"name", "mimeType"}) {
            if (json.get(name) != null) meta.setProperty(name, (String) json.get(name));
        }
        if (json.get("parents") != null) meta.setProperty("parents", String.join(",", (List<String>) json.get("parents")));
        if (json.get("appProperties") != null) {
            ((Map<String, Object>) json.get("appProperties")).forEach((key, value) -> {
                if (value != null) meta.setProperty("app." + key, (String) value);
            });
        }
        return meta;
    }

    private static Properties save(File folder, Properties meta, byte[] content) throws IOException {
        String id = meta.getProperty("id");
        if (content != null) {
            Files.write(new File(folder, id + ".bin").toPath(), content);
            meta.setProperty("size", String.valueOf(content.length));
        }
        meta.setProperty("modifiedTime", Instant.now().toString());
        try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
            meta.store(out, "Drive file");
        }
        return meta;
    }

    private static Properties read(File folder, String id) throws IOException {
        File file = new File(folder, id + ".properties");
        if (!file.exists()) return null;
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            meta.load(in);
        }
        return meta;
    }

    /** A file resource as Drive answers it. */
    private static String json(Properties meta) {
        StringBuilder out = new StringBuilder("{\"kind\":\"drive#file\"");
        for (String name : new String[]{"id", "name", "mimeType", "createdTime", "modifiedTime", "size"}) {
            if (meta.getProperty(name) != null) out.append(",\"").append(name).append("\":").append(Json.quote(meta.getProperty(name)));
        }
        out.append(",\"parents\":[").append(Json.quote(meta.getProperty("parents")).replace(",", "\",\"")).append("]");
        Map<String, String> app = new LinkedHashMap<>();
        for (String name : meta.stringPropertyNames()) {
            if (name.startsWith("app.")) app.put(name.substring(4), meta.getProperty(name));
        }
        out.append(",\"appProperties\":{");
        app.forEach((key, value) -> out.append(out.charAt(out.length() - 1) == '{' ? "" : ",").append(Json.quote(key)).append(":").append(Json.quote(value)));
        return out.append("}}").toString();
    }

    /** The little JSON that the Drive client sends: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Map<String, Object> object(String text) {
            return (Map<String, Object>) new Json(text).value();
        }

        static String quote(String value) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                while (next() != '}') {
                    at--;
                    String key = (String) value();
                    next(); // ':'
                    map.put(key, value());
                    if (next() != ',') at--;
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                while (next() != ']') {
                    at--;
                    list.add(value());
                    if (next() != ',') at--;
                }
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (char d = text.charAt(at++); d != '"'; d = text.charAt(at++)) {
                    if (d == '\\') {
                        d = text.charAt(at++);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else {
                            d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
                        }
                    }
                    out.append(d);
                }
                return out.toString();
            }
            int start = at - 1;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word;
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at++);
        }
    }
}
