package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Amazon Cognito identity's stand-in under /cognito/ (the JSON calls that the AWS SDK's credentials
 * provider makes, named in the X-Amz-Target header): GetId gives a new guest identity in a pool of
 * aws.txt; GetCredentialsForIdentity gives a known identity short-lived keys, which the SNS
 * stand-in then accepts. No real security.
 */
final class IdentityService implements WebStandIn.Service {

    /** The access keys handed out. */
    static final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final Map<String, String> identities = new ConcurrentHashMap<>();

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String target = String.valueOf(call.header("X-Amz-Target"));
        Map<String, String> request = SnsService.json(call.text());
        if (target.endsWith(".GetId")) {
            String pool = request.get("IdentityPoolId");
            if (!SnsService.holds("pool", pool)) {
                error(call, "ResourceNotFoundException", "no identity pool " + pool);
                return;
            }
            String id = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.put(id, pool);
            call.reply(200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + id + "\"}");
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = request.get("IdentityId");
            if (id == null || !identities.containsKey(id)) {
                error(call, "ResourceNotFoundException", "no identity " + id);
                return;
            }
            String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            keys.add(key);
            call.reply(200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\""
                    + key + "\",\"SecretKey\":\"" + WebStandIn.token("secret") + "\",\"SessionToken\":\""
                    + WebStandIn.token("session") + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}");
        } else {
            error(call, "UnknownOperationException", target);
        }
    }

    private static void error(WebStandIn.Call call, String type, String message) throws IOException {
        call.reply(400, "application/x-amz-json-1.1", "{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}");
    }
}
