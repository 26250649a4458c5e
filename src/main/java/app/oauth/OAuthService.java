/*
 * Contract for an OAuth token flow: get a request token and its authorization URL, exchange it
 * with a verifier for an access token, then sign requests.
 */
package app.oauth;

import org.scribe.model.Verifier;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;

public interface OAuthService {
    Token getAccessToken(Token requestToken, Verifier verifier);

    String getAuthorizationUrl(Token authorize);

    Token getRequestToken();

    String getVersion();

    void signRequest(Token accessToken, OAuthRequest request);
}
