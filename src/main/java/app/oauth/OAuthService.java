package app.oauth;

import app.auth.OAuthAccessRequest;
import app.auth.OAuthRequest;
import app.auth.OAuthResponse;

/**
 * Signs requests and runs the request-token and access-token exchanges.
 */
public interface OAuthService {
    OAuthResponse getAccessToken(OAuthResponse requestToken, OAuthAccessRequest verifier);

    String getAuthorizationUrl(OAuthResponse authorize);

    OAuthResponse getRequestToken();

    String getVersion();

    void signRequest(OAuthResponse accessToken, OAuthRequest request);
}
