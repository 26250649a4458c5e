package oauth;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;

/**
 * An OAuth 2.0 provider: where and with which method the code or refresh token is exchanged, how
 * the token is read from the answer, and where the user is sent to authorize the app. The
 * service built for it (OAuthServiceBuilder) is app.broadcast.DispatchHandler.
 */
public abstract class OAuthApi {
    public abstract String getAccessTokenEndpoint();

    public abstract AccessTokenExtractor getAccessTokenExtractor();

    public abstract Verb getHttpMethod();

    public abstract String getAuthorizationUrl(OAuthConfig config);
}
