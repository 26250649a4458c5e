package standin;

import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TrainingPeaks' stand-in under /trainingpeaks/: oauth/authorize and oauth/token (OAuthGrants),
 * api/v3/file (a JSON body with the ride file in Base64 under Data and its name under Filename,
 * with a bearer token: stored as trainingpeaks/id.fit) and the older SOAP login (soap:
 * AuthenticateAccount with username and password, checked against accounts.txt, and the SOAPAction
 * of the settings; a refused login answers a SOAP fault).
 */
final class TrainingPeaksService implements WebStandIn.Service {

    private final OAuthGrants grants = new OAuthGrants("trainingpeaks");

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String path = call.path.substring("/trainingpeaks/".length());
        if (path.equals("oauth/authorize")) {
            grants.authorize(call);
        } else if (path.equals("oauth/token")) {
            grants.token(call);
        } else if (path.equals("api/v3/file")) {
            String data = value(call.text(), "Data");
            if (grants.account(call.bearer(null)) == null) {
                call.json(401, "{\"Message\":\"Authorization has been denied for this request.\"}");
            } else if (data == null) {
                call.json(400, "{\"Message\":\"The request holds no file.\"}");
            } else {
                byte[] file = Base64.getMimeDecoder().decode(data.replace("\\n", "").replace("\\/", "/"));
                String id = WebStandIn.store("trainingpeaks", ".fit", file);
                call.json(202, "{\"Id\":" + id + ",\"Filename\":\"" + value(call.text(), "Filename") + "\"}");
            }
        } else if (path.equals("soap")) {
            String body = call.text();
            String user = unescape(element(body, "username"));
            String[] account = user == null ? null : WebStandIn.row("accounts.txt", user);
            String action = "\"" + WebStandIn.ENDPOINTS.getProperty("TRAINING_PEAKS_SOAP_ACTION") + "\"";
            if (account != null && account[1].equals(unescape(element(body, "password")))
                    && action.equals(call.header("SOAPAction"))) {
                call.xml(envelope("<AuthenticateAccountResponse xmlns=\"http://www.trainingpeaks.com/TPWebServices/\">"
                        + "<AuthenticateAccountResult>true</AuthenticateAccountResult></AuthenticateAccountResponse>"));
            } else {
                call.reply(500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                        + "<faultstring>username or password is wrong</faultstring></soap:Fault>"));
            }
        } else {
            call.notFound();
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** A string value of a JSON object, by its key. */
    private static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        return start < 0 || end < start ? null : xml.substring(start + name.length() + 2, end);
    }

    private static String unescape(String text) {
        return text == null ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
