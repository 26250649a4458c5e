/*
 * Encodes bytes as standard Base64 with no line breaks (NO_WRAP) and reports its type as
 * DatatypeConverter.
 */
package app.signing;

import android.util.Base64;

public class DatatypeEncoder extends StringEncoder {
    @Override
    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    public String getType() {
        return "DatatypeConverter";
    }
}
