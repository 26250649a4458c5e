package app.net;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

/**
 * Request initializer whose role is picked by kind. Kind 18 hands every Drive request to the
 * account credential in target, which signs it.
 */
public final class HttpInitializer implements HttpRequestInitializer {
    public final int kind;
    public final Object target;

    public HttpInitializer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void initialize(HttpRequest request) throws IOException {
        ((HttpRequestInitializer) target).initialize(request);
    }
}
