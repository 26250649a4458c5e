/*
 * Runs the OAuth 1.0 flow against the endpoints, extractors and signature service of a
 * DefaultApi10a. Keys, callback, scope, signature placement and logging come from OAuthConfig.
 * Every outgoing request follows the same steps: the caller adds its flow-specific oauth
 * parameters, addOAuthParams adds the common ones and the signature, and appendSignature places
 * them in a header or in the query string. The token calls then send the request through a
 * RequestTuner, log the reply and let the API's extractor turn the body into a Token. The
 * interface methods without timeout arguments use a 2 second read timeout.
 */
package app.oauth;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Response;
import org.scribe.model.Verifier;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.RequestTuner;

import org.scribe.services.Base64Encoder;
import org.scribe.utils.MapUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OAuthServiceImpl implements OAuthService {
    /**
     * Sent as oauth_version on every signed request.
     */
    private static final String VERSION = "1.0";
    private DefaultApi10a api;
    private OAuthConfig config;

    public OAuthServiceImpl(DefaultApi10a api, OAuthConfig config) {
        this.api = api;
        this.config = config;
    }

    /**
     * The signature has to be added last because getSignature builds the base string from the
     * request as it stands, so anything added afterwards is not signed. For the same reason,
     * oauth_token, oauth_verifier or oauth_callback must already be on the request when this is
     * called.
     */
    private void addOAuthParams(OAuthRequest request, Token token) {
        request.addOAuthParameter("oauth_timestamp", this.api.getTimestampService().getTimestampInSeconds());
        request.addOAuthParameter("oauth_nonce", this.api.getTimestampService().getNonce());
        request.addOAuthParameter("oauth_consumer_key", this.config.getApiKey());
        request.addOAuthParameter("oauth_signature_method", this.api.getSignatureService().getSignatureMethod());
        request.addOAuthParameter("oauth_version", getVersion());
        // scope is added only when the config has one, and it then becomes part of the signed
        // parameters.
        if (this.config.hasScope()) {
            request.addOAuthParameter("scope", this.config.getScope());
        }
        request.addOAuthParameter("oauth_signature", getSignature(request, token));
        this.config.log("appended additional OAuth parameters: " + MapUtils.toString(request.getOauthParameters()));
    }

    /**
     * Header mode folds the collected oauth parameters into one Authorization header through the
     * API's header extractor. QueryString mode copies each of them onto the URL. Any other type
     * adds nothing beyond what is already on the request.
     */
    private void appendSignature(OAuthRequest request) {
        switch (this.config.getSignatureType()) {
            case Header:
                this.config.log("using Http Header signature");
                request.addHeader("Authorization", this.api.getHeaderExtractor().extract(request));
                return;
            case QueryString:
                this.config.log("using Querystring signature");
                for (Map.Entry<String, String> param : request.getOauthParameters().entrySet()) {
                    request.addQuerystringParameter(param.getKey(), param.getValue());
                }
                break;
            default:
                break;
        }
    }

    private String getSignature(OAuthRequest request, Token token) {
        this.config.log("generating signature...");
        this.config.log("using base64 encoder: " + Base64Encoder.type());
        String base = this.api.getBaseStringExtractor().extract(request);
        // Keyed with the consumer secret plus the token's secret; for the request-token call that
        // is the secret of OAuthConstants.EMPTY_TOKEN.
        String signature = this.api.getSignatureService().getSignature(base, this.config.getApiSecret(), token.getSecret());
        this.config.log("base string is: " + base);
        this.config.log("signature is: " + signature);
        return signature;
    }

    /**
     * The timeout arguments become a ReadTimeoutTuner, so they set the connection's read timeout.
     */
    public Token getAccessToken(Token requestToken, Verifier verifier, int connectionTimeout, TimeUnit unit) {
        return getAccessToken(requestToken, verifier, new ReadTimeoutTuner(connectionTimeout, unit));
    }

    @Override // app.oauth.OAuthService
    public String getAuthorizationUrl(Token requestToken) {
        return this.api.getAuthorizationUrl(requestToken);
    }

    public Token getRequestToken(int connectionTimeout, TimeUnit unit) {
        return getRequestToken(new ReadTimeoutTuner(connectionTimeout, unit));
    }

    @Override // app.oauth.OAuthService
    public String getVersion() {
        return VERSION;
    }

    @Override // app.oauth.OAuthService
    public void signRequest(Token token, OAuthRequest request) {
        this.config.log("signing request: " + request.getCompleteUrl());
        // An empty token adds no oauth_token parameter, but its secret still keys the signature.
        if (!token.isEmpty()) {
            request.addOAuthParameter("oauth_token", token.getToken());
        }
        this.config.log("setting token to: " + token);
        addOAuthParams(request, token);
        appendSignature(request);
    }

    @Override // app.oauth.OAuthService
    public Token getAccessToken(Token requestToken, Verifier verifier) {
        return getAccessToken(requestToken, verifier, 2, TimeUnit.SECONDS);
    }

    @Override // app.oauth.OAuthService
    public Token getRequestToken() {
        return getRequestToken(2, TimeUnit.SECONDS);
    }

    public Token getAccessToken(Token requestToken, Verifier verifier, RequestTuner connectionTuner) {
        this.config.log("obtaining access token from " + this.api.getAccessTokenEndpoint());
        OAuthRequest request = new OAuthRequest(this.api.getAccessTokenVerb(), this.api.getAccessTokenEndpoint());
        // oauth_token and oauth_verifier are added before addOAuthParams so that they fall inside
        // the signature base string.
        request.addOAuthParameter("oauth_token", requestToken.getToken());
        request.addOAuthParameter("oauth_verifier", verifier.getValue());
        this.config.log("setting token to: " + requestToken + " and verifier to: " + verifier);
        addOAuthParams(request, requestToken);
        appendSignature(request);
        this.config.log("sending request...");
        Response response = request.send(connectionTuner);
        String body = response.getBody();
        // The status code is only logged; the body is parsed by the API's access-token extractor.
        this.config.log("response status code: " + response.getCode());
        this.config.log("response body: " + body);
        return this.api.getAccessTokenExtractor().extract(body);
    }

    public Token getRequestToken(RequestTuner connectionTuner) {
        this.config.log("obtaining request token from " + this.api.getRequestTokenEndpoint());
        OAuthRequest request = new OAuthRequest(this.api.getRequestTokenVerb(), this.api.getRequestTokenEndpoint());
        this.config.log("setting oauth_callback to " + this.config.getCallback());
        // The callback is added before signing, and the request is signed with EMPTY_TOKEN because
        // no token exists yet at this step.
        request.addOAuthParameter("oauth_callback", this.config.getCallback());
        addOAuthParams(request, OAuthConstants.EMPTY_TOKEN);
        appendSignature(request);
        this.config.log("sending request...");
        Response response = request.send(connectionTuner);
        String body = response.getBody();
        this.config.log("response status code: " + response.getCode());
        this.config.log("response body: " + body);
        return this.api.getRequestTokenExtractor().extract(body);
    }
}
