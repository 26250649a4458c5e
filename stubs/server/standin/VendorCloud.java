package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vendor cloud's stand-in: the account login (/atlas/login, /atlas-test/login) and the ride
 * upload (/sync/?act=login, then act=upload_acceptance with the session, then act=upload with the
 * key and the log_data zip, stored in the data folder as vendor/TripSeq.zip). Logins are checked
 * against accounts.txt; the form's field names and the session element are the ones that the
 * native library's stand-in settings give the app (getTag 0-4 in tags.properties).
 */
final class VendorCloud implements WebStandIn.Service {

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String act = call.path.endsWith("/login") ? "login" : String.valueOf(call.field("act"));
        switch (act) {
            case "login": {
                String id = call.field(WebStandIn.TAGS.getProperty("tag.0", "login_id"));
                String[] account = id == null ? null : WebStandIn.row("accounts.txt", id);
                if (account == null || !account[1].equals(call.field(WebStandIn.TAGS.getProperty("tag.1", "password")))) {
                    answer(call, "error", "<ErrorMessage>login id or password is wrong</ErrorMessage>");
                    return;
                }
                String session = WebStandIn.token("session");
                sessions.put(session, id);
                String element = WebStandIn.TAGS.getProperty("tag.2", "Session");
                answer(call, "success", "<" + element + ">" + session + "</" + element + ">");
                return;
            }
            case "upload_acceptance": {
                String session = live(call, sessions, "tag.3");
                if (session == null) {
                    answer(call, "error", "<ErrorMessage>no session</ErrorMessage>");
                    return;
                }
                String key = WebStandIn.token("key");
                keys.put(key, sessions.get(session));
                answer(call, "success", "<KeyValue>" + key + "</KeyValue><MaxFileSize>10485760</MaxFileSize>");
                return;
            }
            case "upload": {
                String key = live(call, keys, "tag.4");
                byte[] zip = call.files.get("log_data");
                if (key == null || zip == null || zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
                    answer(call, "error", "<ErrorMessage>no upload key or no log_data zip</ErrorMessage>");
                    return;
                }
                keys.remove(key);
                answer(call, "finish", "<TripSeq>" + WebStandIn.store("vendor", ".zip", zip) + "</TripSeq>");
                return;
            }
            default:
                call.notFound();
        }
    }

    /** The live session or key in the form's field that the tag names. */
    private static String live(WebStandIn.Call call, Map<String, String> issued, String tag) {
        String value = call.field(WebStandIn.TAGS.getProperty(tag));
        return value != null && issued.containsKey(value) ? value : null;
    }

    private static void answer(WebStandIn.Call call, String status, String rest) throws IOException {
        call.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><ServerStatus>" + status + "</ServerStatus>"
                + rest + "</Response>");
    }
}
