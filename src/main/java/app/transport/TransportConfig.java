package app.transport;

import com.google.firebase.encoders.DataEncoder;

/**
 * What SwitchingCallback.send needs to post a batch of log events: the JSON encoder of the
 * request body and the read timeout in milliseconds.
 */
public final class TransportConfig {
    public final DataEncoder encoder;
    public final int readTimeout;

    public TransportConfig(DataEncoder encoder, int readTimeout) {
        this.encoder = encoder;
        this.readTimeout = readTimeout;
    }
}
