/*
 * Reads a whole InputStream as UTF-8 text into a String.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Objects;

public class StreamUtils {

    private StreamUtils() {
    }

    public static String getStreamContents(InputStream stream) {
        Objects.requireNonNull(stream, "Cannot get String from a null object");
        try {
            char[] buffer = new char[65536];
            StringBuilder builder = new StringBuilder();
            // try-with-resources closes the reader, and the stream with it, even when reading
            // fails.
            try (Reader reader = new InputStreamReader(stream, "UTF-8")) {
                int read;
                do {
                    read = reader.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        builder.append(buffer, 0, read);
                    }
                } while (read >= 0);
                reader.close();
                return builder.toString();
            }
        } catch (IOException e) {
            // I/O failures, a failed close included, surface as an unchecked IllegalStateException
            // that keeps the cause.
            throw new IllegalStateException("Error while reading response body", e);
        }
    }
}
