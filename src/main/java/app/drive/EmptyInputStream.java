/*
 * Stream that never reports its end and yields zero for each byte.
 */
package app.drive;

import java.io.InputStream;

public final class EmptyInputStream extends InputStream {
    @Override
    public final int read() {
        return 0;
    }
}
