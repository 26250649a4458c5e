package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plain OAuth 2.0 sign-in that the stand-in's Strava and TrainingPeaks services share (no real
 * security): authorize redirects at once with a code for the first account, the token call checks
 * client id and secret (clients.txt) and the code or a refresh token (grants.txt), and gives tokens.
 */
final class OAuthGrants {

    private final String service;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    OAuthGrants(String service) {
        this.service = service;
        try {
            for (String[] grant : WebStandIn.table("grants.txt")) {
                if (grant[0].equals(service)) refreshTokens.put(grant[1], grant[2]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET .../authorize?client_id&redirect_uri[&state]: back to the app with a code. */
    void authorize(WebStandIn.Call call) throws IOException {
        String redirect = call.field("redirect_uri");
        if (client(call.field("client_id")) == null || redirect == null) {
            call.json(400, "{\"message\":\"Bad Request\",\"errors\":[{\"field\":\"client_id\",\"code\":\"invalid\"}]}");
            return;
        }
        String code = WebStandIn.token("code");
        codes.put(code, WebStandIn.table("accounts.txt").get(0)[0]);
        String state = call.field("state");
        call.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state != null ? "&state=" + state : ""));
    }

    /** POST .../token: client_id, client_secret, grant_type with code or refresh_token. */
    void token(WebStandIn.Call call) throws IOException {
        String[] client = client(call.field("client_id"));
        String account = null;
        if (client != null && client[2].equals(call.field("client_secret"))) {
            if ("authorization_code".equals(call.field("grant_type")) && call.field("code") != null) {
                account = codes.remove(call.field("code"));
            } else if ("refresh_token".equals(call.field("grant_type")) && call.field("refresh_token") != null) {
                account = refreshTokens.get(call.field("refresh_token"));
            }
        }
        if (account == null) {
            call.json(400, "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"RefreshToken\",\"code\":\"invalid\"}]}");
            return;
        }
        String refresh = call.field("refresh_token");
        if (refresh == null) {
            refresh = WebStandIn.token("refresh");
            refreshTokens.put(refresh, account);
        }
        String access = WebStandIn.token("access");
        accessTokens.put(access, account);
        String[] person = WebStandIn.row("accounts.txt", account);
        call.json(200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":21600,\"athlete\":{\"username\":\"" + account + "\",\"firstname\":\"" + person[2]
                + "\",\"lastname\":\"" + person[3] + "\"}}");
    }

    /** The login id that an access token was given for, or null. */
    String account(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    private String[] client(String id) throws IOException {
        for (String[] client : WebStandIn.table("clients.txt")) {
            if (client[0].equals(service) && client[1].equals(id)) return client;
        }
        return null;
    }
}
