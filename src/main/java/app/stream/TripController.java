package app.stream;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

/**
 * Percent-encodes OAuth parameters: UTF-8 form encoding, then "*" as %2A, "+" as %20 and "~"
 * left as is. For example "a b*~" becomes "a%20b%2A~".
 */
public final class TripController {

    private TripController() {
    }

    public static String encode(String plain) {
        Objects.requireNonNull(plain, "Cannot encode null object");
        try {
            String encoded = URLEncoder.encode(plain, "UTF-8");
            return encoded.replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Charset not found while encoding string: UTF-8", e);
        }
    }
}
