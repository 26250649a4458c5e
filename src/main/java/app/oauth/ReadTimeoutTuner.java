/*
 * RequestTuner that applies a fixed read timeout, stored as a value plus a TimeUnit, to each
 * Request it tunes; OAuthServiceImpl builds one from its timeout arguments.
 */
package app.oauth;

import org.scribe.model.Request;
import org.scribe.model.RequestTuner;

import java.util.concurrent.TimeUnit;

public final class ReadTimeoutTuner extends RequestTuner {
    public final int timeoutValue;
    public final TimeUnit unit;

    public ReadTimeoutTuner(int timeoutValue, TimeUnit unit) {
        this.timeoutValue = timeoutValue;
        this.unit = unit;
    }

    @Override // org.scribe.model.RequestTuner
    public final void tune(Request connection) {
        connection.setReadTimeout(this.timeoutValue, this.unit);
    }
}
