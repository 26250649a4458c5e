package app.transport;

import java.net.URL;

/**
 * Result of one upload request: the HTTP status code, the redirect target of a 3xx answer (else
 * null) and how long to wait before the next request (0 for none).
 */
public final class TransportResponse {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public TransportResponse(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
