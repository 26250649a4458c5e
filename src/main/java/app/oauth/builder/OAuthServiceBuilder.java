package app.oauth.builder;

import app.broadcast.DispatchHandler;
import app.oauth.OAuthService;
import app.oauth.OAuthServiceImpl;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.SignatureType;

/**
 * Collects the provider and the app's keys, then builds the service for the provider's OAuth
 * version: OAuthServiceImpl (1.0a, signed requests) for a DefaultApi10a provider, DispatchHandler
 * (2.0, bearer tokens) for any other.
 */
public class OAuthServiceBuilder {
    private Object api;
    private String apiKey;
    private String apiSecret;
    // Without a callback the provider shows a PIN for the user to type in.
    private String callback = OAuthConstants.OUT_OF_BAND;
    private String scope;

    public OAuthServiceBuilder provider(Class<?> apiClass) {
        try {
            this.api = apiClass.newInstance();
        } catch (Exception e) {
            throw new OAuthException("Error while creating the Api object", e);
        }
        return this;
    }

    public OAuthServiceBuilder apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public OAuthServiceBuilder apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public OAuthServiceBuilder callback(String callback) {
        this.callback = callback;
        return this;
    }

    public OAuthServiceBuilder scope(String scope) {
        this.scope = scope;
        return this;
    }

    public OAuthService build() {
        OAuthConfig config = new OAuthConfig(this.apiKey, this.apiSecret, this.callback, SignatureType.Header, this.scope, null);
        if (this.api instanceof DefaultApi10a) {
            return new OAuthServiceImpl((DefaultApi10a) this.api, config);
        }
        // Kind 7 is the OAuth 2.0 service: payload is the provider, owner the config.
        return new DispatchHandler(this.api, config, 7, false);
    }
}
