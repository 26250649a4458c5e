package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Amazon SNS's stand-in under /sns/ (the form calls that the AWS SDK's SNS client makes, with an
 * Action field, answered in XML): CreatePlatformEndpoint for a platform application of aws.txt,
 * Subscribe of such an endpoint to a topic of aws.txt, Unsubscribe, and Publish, which hands the
 * "GCM" part of a JSON message (else the message itself) with each subscribed endpoint's token to
 * {@link #platform}, the push service (the host's stand-in sets it; without one nothing is sent).
 * A call must be signed with a key of aws.txt or one that the identity stand-in gave.
 */
public final class SnsService implements WebStandIn.Service {

    /** The push service that the endpoints' messages go to: (token, payload). */
    public static volatile BiConsumer<String, String> platform;
    /** Each endpoint's token; each subscription's topic and endpoint. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> subscriptions = new ConcurrentHashMap<>();

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String auth = String.valueOf(call.header("Authorization"));
        int at = auth.indexOf("Credential=");
        String key = at < 0 ? null : auth.substring(at + 11, auth.indexOf('/', at));
        if (key == null || !IdentityService.keys.contains(key) && !holds("key", key)) {
            error(call, 403, "InvalidClientTokenId", "unknown access key " + key);
            return;
        }
        String action = String.valueOf(call.field("Action"));
        String topic = call.field("TopicArn");
        switch (action) {
            case "CreatePlatformEndpoint": {
                String application = call.field("PlatformApplicationArn");
                if (!holds("application", application) || call.field("Token") == null) {
                    error(call, 404, "NotFound", "no platform application " + application);
                    return;
                }
                String endpoint = application.replace(":app/", ":endpoint/") + "/"
                        + UUID.nameUUIDFromBytes(call.field("Token").getBytes());
                tokens.put(endpoint, call.field("Token"));
                answer(call, action, "<EndpointArn>" + endpoint + "</EndpointArn>");
                return;
            }
            case "Subscribe": {
                String endpoint = call.field("Endpoint");
                if (!holds("topic", topic) || !"application".equals(call.field("Protocol")) || !tokens.containsKey(endpoint)) {
                    error(call, 404, "NotFound", "no topic " + topic + " or endpoint " + endpoint);
                    return;
                }
                // the same endpoint on the same topic again gives back the subscription it has
                String subscription = topic + ":" + UUID.randomUUID();
                for (Map.Entry<String, String[]> held : subscriptions.entrySet()) {
                    if (held.getValue()[0].equals(topic) && held.getValue()[1].equals(endpoint)) subscription = held.getKey();
                }
                subscriptions.put(subscription, new String[]{topic, endpoint});
                answer(call, action, "<SubscriptionArn>" + subscription + "</SubscriptionArn>");
                return;
            }
            case "Unsubscribe":
                subscriptions.remove(String.valueOf(call.field("SubscriptionArn")));
                answer(call, action, null);
                return;
            case "Publish": {
                String message = call.field("Message");
                if (!holds("topic", topic) || message == null) {
                    error(call, 404, "NotFound", "no topic " + topic);
                    return;
                }
                String payload = "json".equals(call.field("MessageStructure")) ? json(message).get("GCM") : message;
                BiConsumer<String, String> push = platform;
                for (String[] subscription : subscriptions.values()) {
                    if (subscription[0].equals(topic) && push != null && payload != null) {
                        push.accept(tokens.get(subscription[1]), payload);
                    }
                }
                answer(call, action, "<MessageId>" + UUID.randomUUID() + "</MessageId>");
                return;
            }
            default:
                error(call, 400, "InvalidAction", action);
        }
    }

    /** Whether aws.txt holds this value under this kind. */
    static boolean holds(String kind, String value) throws IOException {
        for (String[] row : WebStandIn.table("aws.txt")) {
            if (row[0].equals(kind) && row[1].equals(value)) return true;
        }
        return false;
    }

    private static void answer(WebStandIn.Call call, String action, String result) throws IOException {
        String ns = " xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"";
        call.xml("<" + action + "Response" + ns + ">" + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static void error(WebStandIn.Call call, int code, String type, String message) throws IOException {
        call.reply(code, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + type + "</Code><Message>" + message
                + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    /** The members of a JSON object: strings and numbers as text, an object or list as its JSON. */
    static Map<String, String> json(String text) {
        Map<String, String> members = new LinkedHashMap<>();
        int[] at = {text.indexOf('{') + 1};
        while (at[0] > 0 && at[0] < text.length()) {
            char c = text.charAt(at[0]);
            if (c == '"') {
                String name = string(text, at);
                at[0] = text.indexOf(':', at[0]) + 1;
                while (Character.isWhitespace(text.charAt(at[0]))) at[0]++;
                members.put(name, text.charAt(at[0]) == '"' ? string(text, at) : other(text, at));
            } else if (c == '}') {
                break;
            } else {
                at[0]++;
            }
        }
        return members;
    }

    private static String string(String text, int[] at) {
        StringBuilder out = new StringBuilder();
        int i = at[0] + 1;
        for (char c; (c = text.charAt(i)) != '"'; i++) {
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("nrtbf".indexOf(c) >= 0) {
                    c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
            }
            out.append(c);
        }
        at[0] = i + 1;
        return out.toString();
    }

    /** A number, literal, object or list, up to the comma or brace that ends it. */
    private static String other(String text, int[] at) {
        int depth = 0;
        int i = at[0];
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int[] skip = {i};
                string(text, skip);
                i = skip[0] - 1;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']' || c == ',') {
                if (depth == 0) break;
                if (c != ',') depth--;
            }
        }
        String value = text.substring(at[0], i).trim();
        at[0] = i;
        return value;
    }
}
