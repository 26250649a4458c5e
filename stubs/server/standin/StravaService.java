package standin;

import java.io.IOException;

/**
 * Strava's stand-in under /strava/: oauth/authorize and oauth/token (OAuthGrants), api/v3/athlete
 * (the signed-in account's names from accounts.txt), api/v3/activities (a manual activity: the form
 * is stored as strava/id.txt) and api/v3/uploads (an activity file, stored as strava/id plus its
 * name's extension). Each API call needs an access token that the token call gave, as a bearer
 * token or in its field: access_token for the athlete, else the name that getTag 6 gives.
 */
final class StravaService implements WebStandIn.Service {

    private final OAuthGrants grants = new OAuthGrants("strava");

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String path = call.path.substring("/strava/".length());
        if (path.equals("oauth/authorize")) {
            grants.authorize(call);
            return;
        }
        if (path.equals("oauth/token")) {
            grants.token(call);
            return;
        }
        // the athlete call carries it as api-endpoints.properties' athleteUrl names it, the others as getTag 6
        String account = grants.account(call.bearer(path.equals("api/v3/athlete") ? "access_token" : WebStandIn.TAGS.getProperty("tag.6")));
        if (account == null) {
            call.json(401, "{\"message\":\"Authorization Error\",\"errors\":[{\"resource\":\"Athlete\",\"code\":\"invalid\"}]}");
        } else if (path.equals("api/v3/athlete")) {
            String[] person = WebStandIn.row("accounts.txt", account);
            call.json(200, "{\"id\":" + Math.abs(account.hashCode()) + ",\"username\":\"" + account
                    + "\",\"firstname\":\"" + person[2] + "\",\"lastname\":\"" + person[3] + "\"}");
        } else if (path.equals("api/v3/activities") && call.field("name") != null) {
            String id = WebStandIn.store("strava", ".txt", call.body);
            call.json(201, "{\"id\":" + id + ",\"name\":\"" + call.field("name").replace("\"", "\\\"") + "\"}");
        } else if (path.equals("api/v3/uploads") && call.files.size() == 1) {
            String name = String.valueOf(call.field("data_type"));
            String id = WebStandIn.store("strava", "." + name.replace(".", ""), call.files.values().iterator().next());
            call.json(201, "{\"id\":" + id + ",\"external_id\":null,\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
        } else {
            call.notFound();
        }
    }
}
